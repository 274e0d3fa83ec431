// Replacement for the app's API server, which can't be had here: plain PNG static maps and share images (the object's line and point on a flat background, no map tiles), weather icons and placeholder pictures of images without one.
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MapImage {
    /** Static map sizes: identifier -> width, height. */
    private static final Map<String, int[]> STATIC_SIZES = Map.of("msquare", new int[]{180, 180}, "lsquare", new int[]{320, 320},
            "xsmall", new int[]{170, 100}, "small", new int[]{320, 181}, "medium", new int[]{420, 237}, "large", new int[]{404, 475},
            "mlarge", new int[]{728, 410}, "xlarge", new int[]{1080, 610}, "full", new int[]{1080, 410}, "locator", new int[]{400, 225});
    /** Share image sizes: identifier -> width, height, footer height ("best" is square). */
    private static final Map<String, int[]> SHARE_SIZES = Map.of("square", new int[]{1080, 1080, 200},
            "portrait", new int[]{1080, 1350, 200}, "landscape", new int[]{1080, 608, 125}, "best", new int[]{1080, 1080, 200});

    private MapImage() {
    }

    /**
     * The weather icon under the forecasts' iconBaseUrl, named code + size (+ density suffix), e.g. "sunny100@2x":
     * a plain disc of that size, yellow for sun, light blue for snow, grey for clouds and rain.
     */
    static byte[] weatherIcon(String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([a-z_]+?)(\\d+)(?:@([\\d.]+)x)?(?:\\.png)?").matcher(name);
        if (!m.matches()) throw new HttpError(404, "err_not_found", "No weather icon " + name);
        int size = (int) (Integer.parseInt(m.group(2)) * (m.group(3) == null ? 1 : Double.parseDouble(m.group(3))));
        String code = m.group(1);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(code.startsWith("sun") && !code.contains("cloud") ? new Color(0xF5B800) : code.contains("snow") ? new Color(0x8CC8F0) : new Color(0x9E9E9E));
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The picture of an image that the data holds without one: a plain rectangle of one colour (picked by the image's
     * id, so that images tell apart) in the size the image path asks ("small" and "medium" square, "large", "max").
     */
    static byte[] placeholder(String id, String size) throws IOException {
        int[] wh = Map.of("small", new int[]{150, 150}, "medium", new int[]{400, 400}, "large", new int[]{800, 533})
                .getOrDefault(size.replaceAll("w$", ""), new int[]{1200, 800});
        BufferedImage image = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(((id.hashCode() * 0x9E3779B1) >>> 24) / 256f, 0.45f, 0.75f)); // ids one apart get hues far apart
        g.fillRect(0, 0, wh[0], wh[1]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] staticMap(Store store, Map<String, String> p) throws IOException {
        int[] size = STATIC_SIZES.getOrDefault(p.getOrDefault("size", "lsquare"), STATIC_SIZES.get("lsquare"));
        return render(object(store, p.get("i")), size[0], size[1], 0, false);
    }

    static byte[] shareImage(Store store, Map<String, String> p) throws IOException {
        int[] size = SHARE_SIZES.getOrDefault(p.getOrDefault("size", "best"), SHARE_SIZES.get("best"));
        return render(object(store, p.get("i")), size[0], size[1], size[2], "defaultNonSI".equals(p.get("_quantityMap")));
    }

    private static ObjectNode object(Store store, String id) {
        ObjectNode o = id == null ? null : store.get(id);
        if (o == null) throw new HttpError(404, "err_not_found", "No object " + id);
        return o;
    }

    /** Points as {lat, lng}: the object's GeoJSON lines, else its point. */
    private static List<double[]> points(ObjectNode o) {
        List<double[]> points = new ArrayList<>();
        for (JsonNode coordinates : Query.lines(o)) {
            for (JsonNode c : coordinates) {
                if (c.isArray() && c.size() >= 2 && c.get(0).isNumber()) points.add(new double[]{c.get(1).asDouble(), c.get(0).asDouble()});
            }
        }
        double[] point = Query.point(o);
        if (points.isEmpty() && point != null) points.add(point);
        return points;
    }

    private static byte[] render(ObjectNode o, int width, int height, int footer, boolean imperial) throws IOException {
        List<double[]> points = points(o);
        if (points.isEmpty()) throw new HttpError(404, "err_no_geometry", "The object has no position");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xE8EFE3));
        g.fillRect(0, 0, width, height);
        int mapHeight = height - footer;
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double spanX = Math.max((maxLng - minLng) * cos, 0.002), spanY = Math.max(maxLat - minLat, 0.002);
        double scale = Math.min(width * 0.8 / spanX, mapHeight * 0.8 / spanY);
        double centerLng = (minLng + maxLng) / 2, centerLat = (minLat + maxLat) / 2;
        int[] xs = new int[points.size()], ys = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xs[i] = (int) Math.round(width / 2.0 + (points.get(i)[1] - centerLng) * cos * scale);
            ys[i] = (int) Math.round(mapHeight / 2.0 - (points.get(i)[0] - centerLat) * scale);
        }
        g.setColor(new Color(0xC0392B));
        g.setStroke(new BasicStroke(Math.max(2f, width / 160f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolyline(xs, ys, points.size());
        int r = Math.max(4, width / 60);
        g.fillOval(xs[0] - r, ys[0] - r, 2 * r, 2 * r);
        if (footer > 0) {
            g.setColor(Color.WHITE);
            g.fillRect(0, mapHeight, width, footer);
            g.setColor(new Color(0x333333));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, footer / 4));
            g.drawString(o.path("title").asText(""), footer / 4, mapHeight + footer / 2);
            JsonNode lengthNode = o.path("metrics").path("length");
            if (lengthNode.isNumber()) {
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, footer / 6));
                double metres = lengthNode.asDouble();
                String length = imperial ? String.format("%.1f mi", metres / 1609.344) : String.format("%.1f km", metres / 1000);
                g.drawString(length, footer / 4, mapHeight + footer * 4 / 5);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
