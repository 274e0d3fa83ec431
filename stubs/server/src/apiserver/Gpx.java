// Replacement for the app's API server, which can't be had here: GPX export of an object's GeoJSON line and GPX import into a tour.
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

final class Gpx {
    private Gpx() {
    }

    /** [{"data": base64 GPX, "filename"}] with the object's GeoJSON lines as track, or its point as waypoint. */
    static ArrayNode export(ObjectNode object) {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"api-server\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        String title = escape(object.path("title").asText(object.get("id").asText()));
        List<JsonNode> lines = Query.lines(object);
        if (!lines.isEmpty()) {
            gpx.append("<trk><name>").append(title).append("</name>\n");
            for (JsonNode line : lines) {
                gpx.append("<trkseg>\n");
                for (JsonNode c : line) gpx.append(point("trkpt", c.path(1).asDouble(), c.path(0).asDouble(), c.path(2))).append("</trkpt>\n");
                gpx.append("</trkseg>\n");
            }
            gpx.append("</trk>\n");
        } else {
            double[] p = Query.point(object);
            if (p == null) throw new HttpError(404, "err_no_geometry", "The object has no geometry to export");
            gpx.append(point("wpt", p[0], p[1], object.path("point").path("altitude"))).append("<name>").append(title).append("</name></wpt>\n");
        }
        gpx.append("</gpx>\n");
        ObjectNode data = Store.MAPPER.createObjectNode()
                .put("data", Base64.getEncoder().encodeToString(gpx.toString().getBytes(StandardCharsets.UTF_8)))
                .put("filename", object.get("id").asText() + ".gpx");
        return Store.MAPPER.createArrayNode().add(data);
    }

    private static String point(String tag, double lat, double lng, JsonNode elevation) {
        String p = "<" + tag + " lat=\"" + lat + "\" lon=\"" + lng + "\">";
        return elevation.isNumber() ? p + "<ele>" + elevation.asDouble() + "</ele>" : p;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A tour (not stored) from {"gpxData":{"data": base64 GPX, "filename"}}: track points as one path line, route points
     * (a planned route) as one way point each with the line from the previous one; start point, length, ascent/descent;
     * the category of a new plain tour.
     */
    static ArrayNode importTour(JsonNode body) {
        byte[] xml;
        try {
            xml = Base64.getMimeDecoder().decode(body.path("gpxData").path("data").asText(""));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "err_invalid_file", "The GPX data is not Base64");
        }
        NodeList points;
        String name;
        boolean route = false;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            points = document.getElementsByTagNameNS("*", "trkpt");
            if (points.getLength() == 0) {
                points = document.getElementsByTagNameNS("*", "rtept");
                route = true;
            }
            NodeList names = document.getElementsByTagNameNS("*", "name");
            name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : null;
        } catch (Exception e) {
            throw new HttpError(400, "err_invalid_file", "The GPX data can't be read: " + e.getMessage());
        }
        if (points.getLength() < 2) throw new HttpError(400, "err_invalid_file", "The GPX data has no track");
        ObjectNode tour = Store.MAPPER.createObjectNode().put("type", body.path("type").asText("tour"));
        tour.put("title", name != null && !name.isEmpty() ? name : body.path("gpxData").path("filename").asText("Imported track").replaceAll("\\.gpx$", ""));
        // the category a new plain tour gets in the app (ToursRepository.DEFAULT_CATEGORY_ID, untitled); the user picks another in the editor
        tour.putObject("category").put("id", "5143").put("title", "").put("type", "tour");
        ArrayNode segments = tour.putObject("path").putArray("segments");
        ArrayNode coordinates = null;
        ArrayNode previousPosition = null;
        double length = 0, ascent = 0, descent = 0;
        Double lastElevation = null;
        double[] previous = null;
        for (int i = 0; i < points.getLength(); i++) {
            Element p = (Element) points.item(i);
            double[] here = {Double.parseDouble(p.getAttribute("lat")), Double.parseDouble(p.getAttribute("lon"))};
            ArrayNode c = Store.MAPPER.createArrayNode().add(here[1]).add(here[0]);
            if (segments.isEmpty() || route) {
                ObjectNode segment = segments.addObject();
                if (route) segment.putObject("meta").putObject("point").put("latitude", here[0]).put("longitude", here[1]);
                ObjectNode line = segment.putObject("main").put("type", "FeatureCollection").putArray("features").addObject().put("type", "Feature");
                line.putObject("properties");
                if (route && previousPosition == null) {
                    line.putObject("geometry").put("type", "Point").set("coordinates", c);
                } else {
                    coordinates = line.putObject("geometry").put("type", "LineString").putArray("coordinates");
                    if (previousPosition != null) coordinates.add(previousPosition);
                }
            }
            if (coordinates != null) coordinates.add(c);
            previousPosition = c;
            NodeList ele = p.getElementsByTagNameNS("*", "ele");
            if (ele.getLength() > 0) {
                double elevation = Double.parseDouble(ele.item(0).getTextContent().trim());
                c.add(elevation);
                if (lastElevation != null) {
                    ascent += Math.max(0, elevation - lastElevation);
                    descent += Math.max(0, lastElevation - elevation);
                }
                lastElevation = elevation;
            }
            if (previous != null) length += Query.distance(previous, here);
            else tour.putObject("point").put("latitude", here[0]).put("longitude", here[1]);
            previous = here;
        }
        ObjectNode metrics = tour.putObject("metrics").put("length", Math.round(length));
        metrics.putObject("elevation").put("ascent", Math.round(ascent)).put("descent", Math.round(descent));
        return Store.MAPPER.createArrayNode().add(tour);
    }
}
