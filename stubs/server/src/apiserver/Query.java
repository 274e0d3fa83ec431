// Replacement for the app's API server, which can't be had here: matching of objects against search/filter parameters, and id list answers.
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Query {
    /** Parameters with a fixed meaning; any other parameter filters on the object field of that name. */
    private static final Set<String> RESERVED = Set.of("project", "key", "lang", "display", "count", "startIndex",
            "query", "type", "contentType", "category", "categories", "bbox", "locationBbox", "regions", "lat", "lng",
            "radius", "regionDelta", "suggestType", "onlyTop", "fullyTranslatedLangus", "version", "apiCacheKey",
            "quantityFormat", "qFormat", "editable", "token", "v", "pruned", "_quantityMap", "contentId", "country", "activity");

    /** Object types that the store holds but that are no content of their own. */
    static final Set<String> NOT_CONTENT = Set.of("user", "category", "offlinemap", "config", "weather", "page", "challengeParticipant", "flightVideo");

    /** Content that belongs to other content; found only when its type is asked for. */
    private static final Set<String> ATTACHED = Set.of("image", "document", "comment");

    private Query() {
    }

    /** Latitude and longitude of the object's point (point, location or startingPoint), or null. */
    static double[] point(JsonNode object) {
        for (String field : new String[]{"point", "location", "startingPoint"}) {
            JsonNode p = object.path(field);
            JsonNode lat = p.has("lat") ? p.get("lat") : p.get("latitude");
            JsonNode lng = p.has("lng") ? p.get("lng") : p.has("lon") ? p.get("lon") : p.get("longitude");
            if (lat != null && lng != null && lat.isNumber() && lng.isNumber()) {
                return new double[]{lat.asDouble(), lng.asDouble()};
            }
        }
        return null;
    }

    /** Coordinate lists ([lng, lat, alt?] each) of every GeoJSON LineString/MultiLineString anywhere in the object (e.g. path.segments[].main). */
    static List<JsonNode> lines(JsonNode node) {
        List<JsonNode> lines = new ArrayList<>();
        collectLines(node, lines);
        return lines;
    }

    private static void collectLines(JsonNode node, List<JsonNode> lines) {
        String type = node.path("type").asText("");
        if (type.equals("LineString") && node.path("coordinates").isArray()) lines.add(node.get("coordinates"));
        else if (type.equals("MultiLineString")) node.path("coordinates").forEach(lines::add);
        else if (node.isContainerNode()) node.forEach(child -> collectLines(child, lines));
    }

    /** bbox is "swLng,swLat,neLng,neLat". */
    static boolean inBbox(JsonNode object, String bbox) {
        String[] parts = bbox.split(",");
        if (parts.length != 4) return true;
        double[] p = point(object);
        if (p == null) return false;
        try {
            double swLng = Double.parseDouble(parts[0].trim()), swLat = Double.parseDouble(parts[1].trim());
            double neLng = Double.parseDouble(parts[2].trim()), neLat = Double.parseDouble(parts[3].trim());
            return p[0] >= swLat && p[0] <= neLat && p[1] >= swLng && p[1] <= neLng;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** Distance in metres between two points given as {lat, lng}. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** 0 when some word of the text is missing from the object's name (title); else higher where the name starts with it. */
    static int textScore(JsonNode object, String text) {
        if (text == null || text.isBlank()) return 1;
        String title = object.path("title").asText(object.path("name").asText("")).toLowerCase(Locale.ROOT);
        int score = 0;
        for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (word.isEmpty()) continue;
            if (!title.contains(word)) return 0;
            score += title.startsWith(word) ? 4 : 3;
        }
        return Math.max(score, 1);
    }

    static boolean categoryMatches(JsonNode object, String values) {
        JsonNode category = object.path("category");
        for (String value : values.split(",")) {
            if (value.equals(category.path("id").asText(null)) || value.equalsIgnoreCase(category.path("title").asText(""))
                    || value.equals(category.path("parent").path("id").asText(null))) {
                return true;
            }
        }
        return false;
    }

    /** "a..b" (either side may be empty) for numbers, else a comma list of accepted values. */
    static boolean fieldMatches(JsonNode object, String field, String value) {
        JsonNode node = object.has(field) ? object.get(field) : object.findValue(field);
        if (node == null || node.isNull()) return false;
        if (value.contains("..")) {
            String[] range = value.split("\\.\\.", -1);
            try {
                double v = node.asDouble();
                return (range[0].isEmpty() || v >= Double.parseDouble(range[0]))
                        && (range.length < 2 || range[1].isEmpty() || v <= Double.parseDouble(range[1]));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        for (String accepted : value.split(",")) {
            if (node.isArray()) {
                for (JsonNode item : node) {
                    if (accepted.equalsIgnoreCase(item.isObject() ? item.path("id").asText() : item.asText())) return true;
                }
            } else if (accepted.equalsIgnoreCase(node.isObject() ? node.path("id").asText() : node.asText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Objects that match the search/filter parameters, best text match first. Types come from "type"
     * (comma list), "contentType" or the given fixed type; without one, every content type counts.
     */
    static List<ObjectNode> find(Store store, Map<String, String> params, String fixedType) {
        String types = fixedType != null ? fixedType : params.getOrDefault("type", params.get("contentType"));
        Set<String> typeSet = types == null || types.isBlank() ? null : Set.of(types.split(","));
        String text = params.get("query");
        Map<ObjectNode, Integer> scores = new HashMap<>();
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode o : store.all()) {
            String type = o.path("type").asText("");
            if (typeSet == null ? type.isEmpty() || NOT_CONTENT.contains(type) || ATTACHED.contains(type) : !typeSet.contains(type)) continue;
            String categories = params.getOrDefault("category", params.get("categories"));
            if (categories != null && !categories.isBlank() && !categoryMatches(o, categories)) continue;
            if (params.containsKey("bbox") && !inBbox(o, params.get("bbox"))) continue;
            if (params.containsKey("regions") && !fieldMatches(o, "regions", params.get("regions"))) continue;
            boolean ok = true;
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!RESERVED.contains(e.getKey()) && !fieldMatches(o, e.getKey(), e.getValue())) {
                    ok = false;
                    break;
                }
            }
            int score = ok ? textScore(o, text) : 0;
            if (score > 0) {
                scores.put(o, score);
                result.add(o);
            }
        }
        Comparator<ObjectNode> order = Comparator.comparingInt((ObjectNode o) -> -scores.get(o));
        double[] here = position(params);
        if (here != null) order = order.thenComparingDouble(o -> point(o) == null ? Double.MAX_VALUE : distance(here, point(o)));
        result.sort(order);
        return result;
    }

    /**
     * Filter chips of a text search: one per content type and one per category among the hits of the text without
     * type and category, each with the number of hits it gives and "isActive" where the request already has it
     * (a category named like a type is left out).
     * Searches without text get none.
     */
    static ArrayNode filterSuggestions(Store store, Map<String, String> params) {
        ArrayNode answer = Store.MAPPER.createArrayNode();
        if (params.getOrDefault("query", "").isBlank()) return answer;
        Map<String, String> base = new HashMap<>(params);
        Set<String> types = Set.of(String.valueOf(base.remove("type")).split(","));
        base.remove("contentType");
        String categories = base.getOrDefault("categories", base.getOrDefault("category", ""));
        base.remove("categories");
        base.remove("category");
        Map<String, Integer> typeCounts = new LinkedHashMap<>();
        Map<String, JsonNode> categoryOf = new LinkedHashMap<>();
        Map<String, Integer> categoryCounts = new HashMap<>();
        for (ObjectNode o : find(store, base, null)) {
            typeCounts.merge(o.path("type").asText(), 1, Integer::sum);
            JsonNode category = o.path("category");
            if (!category.hasNonNull("id")) continue;
            categoryOf.putIfAbsent(category.get("id").asText(), category);
            categoryCounts.merge(category.get("id").asText(), 1, Integer::sum);
        }
        typeCounts.forEach((type, count) -> chip(answer, typeName(type), count,
                types.contains(type), "type", type));
        // a category named like a type (a hut's category "Hut") is left to the type's chip
        categoryOf.values().removeIf(category -> typeCounts.keySet().stream().anyMatch(category.path("title").asText()::equalsIgnoreCase));
        categoryOf.forEach((id, category) -> chip(answer, category.path("title").asText(id), categoryCounts.get(id),
                Set.of(categories.split(",")).contains(id), "categories", id));
        return answer;
    }

    /** The readable name of a content type, as a chip or a type list shows it. */
    static String typeName(String type) {
        return TYPE_NAMES.getOrDefault(type, Character.toUpperCase(type.charAt(0)) + type.substring(1));
    }

    private static final Map<String, String> TYPE_NAMES = Map.ofEntries(Map.entry("poi", "Points of interest"),
            Map.entry("tour", "Tours"), Map.entry("hut", "Huts"), Map.entry("avalanchereport", "Avalanche reports"),
            Map.entry("challenge", "Challenges"), Map.entry("track", "Tracks"), Map.entry("basket", "Lists"),
            Map.entry("facility", "Facilities"), Map.entry("organization", "Organisations"),
            Map.entry("knowledgepage", "Knowledge pages"), Map.entry("image", "Images"), Map.entry("comment", "Comments"),
            Map.entry("user", "People"), Map.entry("socialgroup", "Groups"), Map.entry("teamactivity", "Team activities"),
            Map.entry("condition", "Current conditions"), Map.entry("task", "Tasks"));

    private static void chip(ArrayNode answer, String title, int count, boolean active, String name, String value) {
        ObjectNode chip = answer.addObject().put("title", title).put("count", count).put("isActive", active);
        chip.putArray("parameters").addObject().put("name", name).put("value", value).put("type", "singleValue").put("isInvert", false);
    }

    /** {"contents":[id objects], "numFound", "startIndex", "remaining"} for the block that count/startIndex select. */
    static ObjectNode idListAnswer(List<ObjectNode> objects, Map<String, String> params) {
        int total = objects.size();
        int start = Math.min(total, Math.max(0, intParam(params, "startIndex", 0)));
        int count = intParam(params, "count", total);
        int end = count <= 0 ? total : (int) Math.min(total, (long) start + count);
        ObjectNode answer = Store.MAPPER.createObjectNode();
        ArrayNode contents = answer.putArray("contents");
        for (ObjectNode o : objects.subList(start, end)) contents.add(Store.idObject(o));
        answer.putArray("errors");
        answer.put("numFound", total).put("startIndex", start).put("remaining", total - start);
        return answer;
    }

    /** The lat/lng parameters as {lat, lng}, or null. */
    static double[] position(Map<String, String> params) {
        try {
            return params.containsKey("lat") && params.containsKey("lng")
                    ? new double[]{Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lng"))} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int intParam(Map<String, String> params, String name, int fallback) {
        try {
            return params.containsKey(name) ? Integer.parseInt(params.get(name).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
