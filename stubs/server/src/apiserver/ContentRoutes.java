// Replacement for the app's API server, which can't be had here: the public content endpoints (contents, search, filter, suggest, lists, nearby, categories, settings).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ContentRoutes {
    private final Store store;
    private final CommunityRoutes community;

    ContentRoutes(Store store, CommunityRoutes community) {
        this.store = store;
        this.community = community;
    }

    /** The answer for the call, or null when no content endpoint has its path. */
    JsonNode handle(Call c) {
        Map<String, String> p = c.params;
        // answers that the SDK reads as a list of answers are sent as a one-element array
        if (c.is("GET", "contents")) return one(Query.idListAnswer(Query.find(store, p, null), p));
        if (c.is("GET", "contents", "*", "related") && p.getOrDefault("type", "").startsWith("follow")) return one(Query.idListAnswer(community.social(community.userById(c.var(0)), p.get("type")), p));
        if (c.is("GET", "contents", "*", "related") && "reviews".equals(p.get("type"))) return one(Query.idListAnswer(related(object(c.var(0))).stream().filter(o -> o.path("assessment").asInt() > 0).toList(), p));
        if (c.is("GET", "contents", "*", "related") && "questions".equals(p.get("type"))) return one(Query.idListAnswer(related(object(c.var(0))).stream().filter(o -> o.path("labels").toString().contains("\"question\"")).toList(), p));
        if (c.is("GET", "contents", "*", "related")) return one(Query.idListAnswer(related(object(c.var(0))), p));
        if (c.is("GET", "contents", "*", "*", "availability")) return list(object(c.var(1)).path("availability"));
        boolean snippets = "snippet".equals(p.get("display"));
        if (c.is("GET", "contents", "*")) return contents(c.idsVar(0), null, community.userOrNull(c), snippets);
        if (c.is("GET", "contents", "*", "*")) return contents(c.idsVar(1), c.var(0), community.userOrNull(c), snippets);
        if (c.is("GET", "search")) return one(Query.idListAnswer(Query.find(store, p, null), p).set("filterSuggestions", Query.filterSuggestions(store, p)));
        if (c.is("GET", "filter", "*")) return one(Query.idListAnswer(Query.find(store, p, c.var(0)), p).set("filterSuggestions", Query.filterSuggestions(store, p)));
        if (c.is("GET", "suggest")) return suggest(p);
        if (c.is("GET", "geosearch", "regions")) return regions(p);
        if (c.is("GET", "reverse")) return reverse(p);
        if (c.is("GET", "category", "tree")) return categoryTree(p);
        if (c.is("GET", "category", "tree", "routing")) return routingTree(p);
        if (c.is("GET", "lists", "*")) return one(Query.idListAnswer(lists(c.var(0), p), p));
        if (c.is("GET", "*", "*", "nearby", "*") || c.is("GET", "*", "*", "nearby")) return Query.idListAnswer(nearby(c), p);
        if (c.is("GET", "*", "*", "content")) return Query.idListAnswer(ownedBy(c.var(1), p.get("type")), p);
        if (c.is("GET", "weather", "location")) return weather(c, coordinates(p));
        if (c.is("GET", "weather", "*")) return weather(c, object(c.var(0)));
        if (c.is("GET", "link", "share", "*")) return shareLink(c, object(c.var(0)));
        if (c.is("POST", "tracing", "aspect")) return track(c.body());
        if (c.is("GET", "reach", "*")) return reachReport(object(c.var(0)));
        if (c.is("GET", "tour", "*", "occupancy")) return list(object(c.var(0)).path("occupancy"));
        if (c.is("GET", "avalanche", "regions")) return Query.idListAnswer(Query.find(store, p, p.getOrDefault("type", "avalanchereport")), p);
        if (c.is("GET", "adscampaign", "placement")) return Query.idListAnswer(Query.find(store, p, "adscampaign"), p);
        if (c.is("GET", "carousel", "paywall")) return carousel(p);
        if (c.is("GET", "platform", "knowledgepage")) return Store.MAPPER.valueToTree(store.ofType("knowledgepage").stream().filter(o -> o.path("name").asText().equals(p.get("name"))).map(o -> teaser(Store.publicView(o))).toList());
        if (c.is("GET", "map", "*")) return Query.idListAnswer(mapItems(c.var(0), p), p);
        if (c.is("POST", "map", "*", "navigation")) return navigation(p.containsKey("id") ? object(p.get("id")) : c.body(), "true".equals(p.get("reverse")));
        if (c.is("GET", "osm", "route") || c.is("GET", "oac", "route") || c.is("GET", "oac", "wrapper")) return route(p);
        if (c.is("GET", "elevation")) return elevation(p);
        if (c.is("GET", "contentTypes") && setting("contentTypes").isEmpty()) return contentTypes();
        if (c.is("GET", "page") && p.containsKey("type")) return page(p.get("type"));
        if (c.method.equals("GET")) return setting(String.join("/", c.path));
        return null;
    }

    /** Detail-only fields, left out of snippets. */
    private static final List<String> DETAIL_FIELDS = List.of("path", "geoJson", "waypoints", "texts", "images", "properties", "clientEdit", "answers");

    /** The view with its short text as teaser text, where it has none, as snippets and help pages show it. */
    private static ObjectNode teaser(ObjectNode view) {
        if (!view.has("teaserText") && view.path("texts").path("short").isTextual()) view.set("teaserText", view.path("texts").get("short"));
        return view;
    }

    /** The snippet of an object: without its detail fields, with the short text as teaser and the first image as primary. */
    static ObjectNode snippet(ObjectNode view) {
        teaser(view);
        if (!view.has("primaryImage") && view.path("images").size() > 0) view.set("primaryImage", view.path("images").get(0));
        view.remove(DETAIL_FIELDS);
        return view;
    }

    /** Content types of the map's item kinds (map/<kind>); "elements", the overlays' items, are all content, "audioguides" the content with audio. */
    private static final Map<String, String> MAP_KINDS = Map.of("webcams", "webcam", "images", "image", "alerts", "alert");

    /** The items of one kind inside bbox, for the map's layers; the overlay named by "layer" does not narrow them. */
    private List<ObjectNode> mapItems(String kind, Map<String, String> p) {
        Map<String, String> params = new HashMap<>(p);
        params.remove("layer");
        if (kind.equals("audioguides")) return Query.find(store, params, null).stream().filter(o -> !o.findValues("audioInfo").isEmpty()).toList();
        return Query.find(store, params, MAP_KINDS.get(kind));
    }

    static ArrayNode one(JsonNode answer) {
        return Store.MAPPER.createArrayNode().add(answer);
    }

    private ObjectNode object(String id) {
        ObjectNode o = store.get(id);
        if (o == null || Query.NOT_CONTENT.contains(o.path("type").asText())) throw new HttpError(404, "err_not_found", "No object " + id);
        return o;
    }

    /**
     * {"contents":[objects in the order of ids], "errors":[]}, as snippets for display=snippet; unknown
     * ids and objects of another type are left out. With a session, fields that depend on the asking
     * user are filled in.
     */
    private ObjectNode contents(List<String> ids, String type, ObjectNode asker, boolean snippets) {
        ObjectNode answer = Store.MAPPER.createObjectNode();
        ArrayNode contents = answer.putArray("contents");
        for (String id : ids) {
            ObjectNode o = store.get(id);
            boolean user = o != null && "user".equals(o.path("type").asText());
            if (o != null && (user || !Query.NOT_CONTENT.contains(o.path("type").asText()))
                    && (type == null || type.equals(o.path("type").asText()))) {
                ObjectNode view = user ? Store.publicUser(o) : Store.publicView(o);
                community.addUserFields(view, asker);
                contents.add(snippets ? snippet(view) : view);
            }
        }
        answer.putArray("errors");
        return answer;
    }

    private static ArrayNode list(JsonNode node) {
        ArrayNode array = Store.MAPPER.createArrayNode();
        if (node.isArray()) array.addAll((ArrayNode) node);
        return array;
    }

    /** Objects the given one refers to by id in its JSON (outside "meta"), then objects that refer to it so. */
    private List<ObjectNode> related(ObjectNode origin) {
        String id = origin.get("id").asText();
        Set<String> ids = new LinkedHashSet<>();
        origin.fields().forEachRemaining(field -> {
            if (!field.getKey().equals("meta")) field.getValue().findValues("id").forEach(ref -> ids.add(ref.asText()));
        });
        List<ObjectNode> result = new ArrayList<>();
        for (String ref : ids) {
            ObjectNode o = store.get(ref);
            if (o != null && !ref.equals(id) && !Query.NOT_CONTENT.contains(o.path("type").asText())) result.add(o);
        }
        for (ObjectNode o : store.all()) {
            if (Query.NOT_CONTENT.contains(o.path("type").asText()) || result.contains(o) || o == origin) continue;
            for (JsonNode ref : o.findValues("id")) {
                if (ref.asText().equals(id) && ref != o.get("id") && !o.path("meta").findValues("id").contains(ref)) {
                    result.add(o);
                    break;
                }
            }
        }
        return result;
    }

    /** Content types that a suggestion names as an object (id, point, bbox); other hits are suggested as a text search. */
    private static final Set<String> SUGGESTED_TYPES = Set.of("tour", "poi", "hut", "lodging", "skiresort", "region");

    /** Titles that contain the text (categories too when suggestType=category), best first, nearest first for equal ones. */
    private ArrayNode suggest(Map<String, String> p) {
        String text = p.getOrDefault("query", "");
        boolean categories = "category".equals(p.get("suggestType"));
        Map<String, String> filter = new HashMap<>();
        if (p.containsKey("type")) filter.put("type", p.get("type"));
        if (p.containsKey("locationBbox")) filter.put("bbox", p.get("locationBbox"));
        List<ObjectNode> found = categories ? store.ofType("category") : Query.find(store, filter, null);
        double[] here = Query.position(p);
        List<ObjectNode> hits = new ArrayList<>();
        Map<ObjectNode, Integer> scores = new HashMap<>();
        for (ObjectNode o : found) {
            String title = o.path("title").asText("").toLowerCase();
            if (!title.contains(text.toLowerCase())) continue;
            scores.put(o, title.startsWith(text.toLowerCase()) ? 2 : 1);
            hits.add(o);
        }
        Comparator<ObjectNode> order = Comparator.comparingInt(o -> -scores.get(o));
        if (here != null) order = order.thenComparingDouble(o -> {
            double[] point = Query.point(o);
            return point == null ? Double.MAX_VALUE : Query.distance(here, point);
        });
        hits.sort(order);
        ArrayNode answer = Store.MAPPER.createArrayNode();
        int count = Query.intParam(p, "count", 10);
        for (ObjectNode o : hits.subList(0, Math.min(count, hits.size()))) {
            String kind = o.path("type").asText();
            boolean object = !categories && SUGGESTED_TYPES.contains(kind);
            ObjectNode s = answer.addObject().put("type", object ? kind : "search").put("title", o.path("title").asText());
            s.put("subtitle", Query.typeName(categories ? "category" : kind)); // the type's name, as the search chips read it
            if (!object) continue;
            s.put("id", o.get("id").asText());
            if (o.has("point")) s.set("point", o.get("point"));
            if (o.has("bbox")) s.set("bbox", o.get("bbox"));
        }
        return answer;
    }

    private ArrayNode regions(Map<String, String> p) {
        List<ObjectNode> regions = new ArrayList<>();
        for (ObjectNode o : store.ofType("region")) {
            if (!p.containsKey("bbox") || Query.inBbox(o, p.get("bbox"))) regions.add(o);
        }
        ArrayNode answer = Store.MAPPER.createArrayNode();
        regions.stream().limit(Query.intParam(p, "count", regions.size())).forEach(o -> answer.add(Store.publicView(o)));
        return answer;
    }

    /**
     * Reverse geocoding in the form the app's geocoder reads (its manifest setting points it here): the named region
     * whose bbox holds lat/lon (the nearest centre of several) as the town, with its country; elsewhere the
     * geocoding service's error answer.
     */
    private ObjectNode reverse(Map<String, String> p) {
        double[] at = {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon"))};
        ObjectNode nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ObjectNode region : store.ofType("region")) {
            JsonNode sw = region.path("bbox").path("southWest"), ne = region.path("bbox").path("northEast");
            if (!region.hasNonNull("title") || at[0] < sw.path("latitude").asDouble() || at[0] > ne.path("latitude").asDouble()
                    || at[1] < sw.path("longitude").asDouble() || at[1] > ne.path("longitude").asDouble()) continue;
            double distance = Query.distance(at, new double[]{(sw.path("latitude").asDouble() + ne.path("latitude").asDouble()) / 2,
                    (sw.path("longitude").asDouble() + ne.path("longitude").asDouble()) / 2});
            if (distance < nearestDistance) {
                nearest = region;
                nearestDistance = distance;
            }
        }
        if (nearest == null) return Store.MAPPER.createObjectNode().put("error", "Unable to geocode");
        String town = nearest.get("title").asText(), country = nearest.path("country").asText("");
        ObjectNode answer = Store.MAPPER.createObjectNode().put("lat", at[0]).put("lon", at[1]).put("display_name", town + ", " + country);
        answer.putObject("address").put("town", town).put("country", country);
        return answer;
    }

    /**
     * One tree per type asked for: {"type", "categories":[root categories]}, each category with its
     * children under "categories" (a category names its parent as "parent":{"id"} or "parentId", and
     * may limit itself to "contentTypes"). pruned=true keeps only categories that content of the type
     * uses, and their ancestors.
     */
    private ArrayNode categoryTree(Map<String, String> p) {
        ArrayNode trees = Store.MAPPER.createArrayNode();
        String types = p.get("type");
        for (String type : types == null || types.isBlank() ? new String[]{null} : types.split(",")) {
            ObjectNode tree = trees.addObject();
            if (type != null) tree.put("type", type);
            tree.set("categories", categoryRoots(type, "true".equals(p.get("pruned"))));
        }
        return trees;
    }

    private ArrayNode categoryRoots(String type, boolean pruned) {
        List<ObjectNode> categories = new ArrayList<>();
        for (ObjectNode category : store.ofType("category")) {
            JsonNode limit = category.path("contentTypes");
            if (type == null || !limit.isArray() || limit.toString().contains("\"" + type + "\"")) categories.add(category);
        }
        Map<String, ObjectNode> nodes = new HashMap<>();
        for (ObjectNode category : categories) {
            // in the tree a category's "type" is the content type it sorts, not the store's "category"
            ObjectNode node = Store.publicView(category);
            if (type != null) node.put("type", type);
            else node.remove("type");
            nodes.put(category.get("id").asText(), node);
        }
        Set<String> keep = null;
        if (pruned) {
            keep = new HashSet<>();
            Map<String, String> filter = new HashMap<>();
            if (type != null) filter.put("type", type);
            for (ObjectNode o : Query.find(store, filter, null)) {
                String id = o.path("category").path("id").asText(null);
                while (id != null && keep.add(id) && nodes.containsKey(id)) id = parentId(nodes.get(id));
            }
        }
        ArrayNode roots = Store.MAPPER.createArrayNode();
        for (ObjectNode category : categories) {
            String id = category.get("id").asText();
            if (keep != null && !keep.contains(id)) continue;
            ObjectNode node = nodes.get(id);
            String parent = parentId(category);
            if (parent != null && nodes.containsKey(parent)) {
                ObjectNode parentNode = nodes.get(parent);
                (parentNode.has("categories") ? (ArrayNode) parentNode.get("categories") : parentNode.putArray("categories")).add(node);
            } else {
                roots.add(node);
            }
        }
        return roots;
    }

    /** The type's tree of used categories that carry "routing" settings (with their ancestors): [{"type", "categories"}]. */
    private ArrayNode routingTree(Map<String, String> p) {
        String type = p.get("type");
        ArrayNode roots = categoryRoots(type, true);
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (!keepRouting((ObjectNode) roots.get(i))) roots.remove(i);
        }
        ObjectNode tree = Store.MAPPER.createObjectNode();
        if (type != null) tree.put("type", type);
        tree.set("categories", roots);
        return Store.MAPPER.createArrayNode().add(tree);
    }

    /** Drops the children without routing settings below them; true when the node has some itself or below. */
    private static boolean keepRouting(ObjectNode node) {
        boolean any = node.has("routing");
        if (node.get("categories") instanceof ArrayNode children) {
            for (int i = children.size() - 1; i >= 0; i--) {
                if (keepRouting((ObjectNode) children.get(i))) any = true;
                else children.remove(i);
            }
        }
        return any;
    }

    private static String parentId(JsonNode category) {
        String parent = category.path("parent").path("id").asText(null);
        return parent != null ? parent : category.path("parentId").asText(null);
    }

    /** Baskets of the selection: top = most starred, trending = latest changed, recommended = marked "recommended". */
    private List<ObjectNode> lists(String selection, Map<String, String> p) {
        List<ObjectNode> baskets = new ArrayList<>(store.ofType(p.getOrDefault("type", "basket")));
        switch (selection) {
            case "top" -> baskets.sort(Comparator.comparingInt(b -> -community.starCount(b.get("id").asText())));
            case "trending" -> baskets.sort(Comparator.comparing((ObjectNode b) -> String.valueOf(Store.lastModifiedAt(b))).reversed());
            case "recommended" -> baskets.removeIf(b -> !b.path("recommended").asBoolean(false));
            default -> throw new HttpError(404, "err_not_found", "No list selection " + selection);
        }
        return baskets;
    }

    /** Content of the categories given (all when none) ordered by distance from the object, within bbox when given. */
    private List<ObjectNode> nearby(Call c) {
        ObjectNode origin = object(c.var(1));
        double[] here = Query.point(origin);
        if (here == null) return List.of();
        Map<String, String> filter = new HashMap<>();
        if (c.path.size() == 4 && !c.var(2).isBlank()) filter.put("category", c.var(2));
        if (c.params.containsKey("bbox")) filter.put("bbox", c.params.get("bbox"));
        List<ObjectNode> found = new ArrayList<>(Query.find(store, filter, null));
        found.removeIf(o -> o == origin || Query.point(o) == null);
        found.sort(Comparator.comparingDouble(o -> Query.distance(here, Query.point(o))));
        return found;
    }

    private List<ObjectNode> ownedBy(String ownerId, String type) {
        List<ObjectNode> result = new ArrayList<>(community.ownerContent(ownerId));
        if (type != null) result.removeIf(o -> !type.equals(o.path("type").asText()));
        return result;
    }

    private ObjectNode coordinates(Map<String, String> p) {
        double[] here = Query.position(p);
        if (here == null) throw new HttpError(400, "err_invalid_parameter", "lat and lng are needed");
        ObjectNode point = Store.MAPPER.createObjectNode();
        point.putObject("point").put("latitude", here[0]).put("longitude", here[1]);
        return point;
    }

    /** The forecast object (type "weather") for the object's id, else the one nearest to its point; its icons are under this host. */
    private ObjectNode weather(Call c, ObjectNode place) {
        return weather(place).put("iconBaseUrl", "http://" + c.exchange.getRequestHeaders().getFirst("Host") + "/weather/icons/");
    }

    private ObjectNode weather(ObjectNode place) {
        String id = place.path("id").asText(null);
        double[] here = Query.point(place);
        ObjectNode best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ObjectNode forecast : store.ofType("weather")) {
            if (id != null && id.equals(forecast.path("ooiId").asText(null))) return Store.publicView(forecast);
            double[] point = Query.point(forecast);
            if (here != null && point != null && Query.distance(here, point) < bestDistance) {
                best = forecast;
                bestDistance = Query.distance(here, point);
            }
        }
        if (best == null) throw new HttpError(404, "err_not_found", "No forecast for this place");
        return Store.publicView(best);
    }

    private ObjectNode shareLink(Call c, ObjectNode o) {
        String url = "http://" + c.exchange.getRequestHeaders().getFirst("Host") + "/" + o.path("type").asText() + "/" + o.get("id").asText();
        return Store.MAPPER.createObjectNode().put("id", o.get("id").asText()).put("url", url).put("shortUrl", url);
    }

    /**
     * Counts content reach aspects ({name, count, id}) per object into "_reaches" (names like
     * teaser/detail/action/download); the answer holds one empty entry, which the SDK reads as done.
     */
    private ObjectNode track(JsonNode aspects) {
        for (JsonNode aspect : aspects.isArray() ? aspects : List.of(aspects)) {
            ObjectNode o = store.get(aspect.path("id").asText(""));
            String name = aspect.path("name").asText("");
            if (o == null || name.isEmpty()) continue;
            String key = reachKey(name);
            ObjectNode reaches = o.has("_reaches") ? (ObjectNode) o.get("_reaches") : o.putObject("_reaches");
            reaches.put(key, reaches.path(key).asLong(0) + Math.max(1, aspect.path("count").asLong(1)));
        }
        store.save();
        ObjectNode answer = Store.MAPPER.createObjectNode();
        answer.putArray("contents").addObject();
        answer.putArray("errors");
        return answer;
    }

    private static String reachKey(String name) {
        String lower = name.toLowerCase();
        for (String key : new String[]{"teasers", "details", "actions", "downloads"}) {
            if (lower.startsWith(key.substring(0, key.length() - 1))) return key;
        }
        return name;
    }

    private ObjectNode reachReport(ObjectNode o) {
        ObjectNode answer = Store.MAPPER.createObjectNode();
        ObjectNode report = answer.putArray("contents").addObject().put("id", o.get("id").asText());
        ObjectNode reaches = report.putObject("reaches");
        for (String key : new String[]{"teasers", "details", "actions", "downloads"}) reaches.put(key, o.path("_reaches").path(key).asLong(0));
        answer.putArray("errors");
        return answer;
    }

    /** The "carousel/paywall" setting with only the panels asked for (by id or name) and offers only when eligibleOffers is sent. */
    private JsonNode carousel(Map<String, String> p) {
        JsonNode value = setting("carousel/paywall");
        if (value == null || !value.isObject()) throw new HttpError(404, "err_not_found", "No paywall carousel in the data");
        ObjectNode carousel = value.deepCopy();
        if (p.containsKey("panels") && carousel.has("panels")) {
            Set<String> wanted = Set.of(p.get("panels").split(","));
            ArrayNode panels = carousel.putArray("panels");
            value.path("panels").forEach(panel -> {
                if (wanted.contains(panel.path("id").asText()) || wanted.contains(panel.path("name").asText())) panels.add(panel);
            });
        }
        if (!p.containsKey("eligibleOffers")) carousel.remove("offers");
        return carousel;
    }

    /**
     * A plain stand-in for the navigation service (reached through the app's navigation host
     * rewrite): the object's (or posted GeoJSON's) lines joined into one line, reversed on request,
     * as [FeatureCollection]: the line's stretches in order, with a crossing Point between two where
     * the line turns by 30 degrees or more ("announcement": sign code and text, speech before and at
     * the crossing); the collection's "length" is the whole line's.
     */
    private ArrayNode navigation(JsonNode source, boolean reverse) {
        List<JsonNode> points = new ArrayList<>();
        for (JsonNode line : Query.lines(source)) line.forEach(points::add);
        if (points.size() < 2) throw new HttpError(404, "err_no_geometry", "Nothing to navigate along");
        if (reverse) Collections.reverse(points);
        ObjectNode collection = Store.MAPPER.createObjectNode().put("type", "FeatureCollection");
        ArrayNode features = collection.putArray("features");
        ObjectNode first = features.addObject().put("type", "Feature");
        first.putObject("properties");
        ArrayNode coordinates = first.putObject("geometry").put("type", "LineString").putArray("coordinates");
        double length = 0;
        for (int i = 0; i < points.size(); i++) {
            coordinates.add(points.get(i));
            if (i > 0) length += Query.distance(latLng(points.get(i - 1)), latLng(points.get(i)));
            double turn = i > 0 && i < points.size() - 1 ? turn(points.get(i - 1), points.get(i), points.get(i + 1)) : 0;
            if (Math.abs(turn) >= 30) {
                String side = turn < 0 ? "left" : "right", code = Math.abs(turn) < 60 ? "slight" + Character.toUpperCase(side.charAt(0)) + side.substring(1)
                        : Math.abs(turn) < 150 ? side : "sharp" + Character.toUpperCase(side.charAt(0)) + side.substring(1);
                String text = (Math.abs(turn) < 60 ? "Bear " : Math.abs(turn) < 150 ? "Turn " : "Turn sharp ") + side;
                ObjectNode crossing = features.addObject().put("type", "Feature");
                crossing.putObject("geometry").put("type", "Point").set("coordinates", points.get(i));
                ObjectNode announcement = crossing.putObject("properties").putObject("announcement");
                announcement.putObject("sign").put("code", code).put("text", text);
                announcement.putObject("speech").put("beforeCrossing", "In {distance}, " + text.toLowerCase()).put("atCrossing", text);
                ObjectNode next = features.addObject().put("type", "Feature"); // the next stretch starts at the crossing
                next.putObject("properties");
                coordinates = next.putObject("geometry").put("type", "LineString").putArray("coordinates").add(points.get(i));
            }
        }
        collection.putObject("properties").put("length", Math.round(length));
        return one(collection);
    }

    /**
     * A plain stand-in for the routing service (the static routing host, reached through the app's navigation host
     * rewrite): the line through the points asked for ("points": "lat,lng|lat,lng"), each at the height the data knows
     * near it, with the statistics the app's segments carry ("meta": length in m, duration in s at the routing
     * category's speed in km/h, the "speed" asked for or that of the stored category named by "category"; ascent,
     * descent, lowest and highest altitude); the same route for each source asked for, as [{"routes"}]. No ways are
     * known, so "ignore" and "profile" change nothing.
     */
    private ArrayNode route(Map<String, String> p) {
        List<double[]> points = locations(p.get("points"));
        if (points.size() < 2) throw new HttpError(400, "err_invalid_parameter", "Two points or more are needed");
        double speed = p.containsKey("speed") ? Double.parseDouble(p.get("speed")) : store.ofType("category").stream()
                .filter(c -> c.path("routing").path("categoryName").asText().equals(p.get("category"))).findFirst()
                .map(c -> c.path("routing").path("speed").path("default").asDouble())
                .orElseThrow(() -> new HttpError(400, "err_invalid_parameter", "No routing category " + p.get("category")));
        ObjectNode route = Store.MAPPER.createObjectNode().put("type", "FeatureCollection");
        ObjectNode line = route.putArray("features").addObject().put("type", "Feature");
        line.putObject("properties");
        ArrayNode coordinates = line.putObject("geometry").put("type", "LineString").putArray("coordinates");
        double length = 0, ascent = 0, descent = 0, low = Double.MAX_VALUE, high = -Double.MAX_VALUE, before = 0;
        for (int i = 0; i < points.size(); i++) {
            double height = height(points.get(i));
            coordinates.addArray().add(points.get(i)[1]).add(points.get(i)[0]).add(height);
            if (i > 0) {
                length += Query.distance(points.get(i - 1), points.get(i));
                ascent += Math.max(0, height - before);
                descent += Math.max(0, before - height);
            }
            low = Math.min(low, height);
            high = Math.max(high, height);
            before = height;
        }
        route.putObject("meta").put("length", length).put("duration", length / 1000 / speed * 3600).put("ascent", ascent)
                .put("descent", descent).put("minAltitude", low).put("maxAltitude", high);
        ObjectNode answer = Store.MAPPER.createObjectNode();
        ArrayNode routes = answer.putArray("routes");
        for (String source : p.getOrDefault("sources", "osm").split(",")) routes.add(route);
        return one(answer);
    }

    /** A plain stand-in for the elevation service: each location asked for ("lat,lng|lat,lng") as a Point at the height the data knows near it, as [FeatureCollection]. */
    private ArrayNode elevation(Map<String, String> p) {
        ObjectNode collection = Store.MAPPER.createObjectNode().put("type", "FeatureCollection");
        ArrayNode features = collection.putArray("features");
        for (double[] at : locations(p.get("locations"))) {
            ObjectNode point = features.addObject().put("type", "Feature");
            point.putObject("properties");
            point.putObject("geometry").put("type", "Point").putArray("coordinates").add(at[1]).add(at[0]).add(height(at));
        }
        return one(collection);
    }

    /** The points of "lat,lng|lat,lng" as {lat, lng}. */
    private static List<double[]> locations(String text) {
        List<double[]> points = new ArrayList<>();
        for (String pair : text == null ? new String[0] : text.split("\\|")) {
            String[] parts = pair.split(",");
            if (parts.length == 2) points.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
        }
        return points;
    }

    /** The height in m the data knows nearest to the point within 500 m (an object's point altitude or a line's third coordinate), else 0. */
    private double height(double[] at) {
        double nearest = 500, height = 0;
        for (ObjectNode o : store.all()) {
            double[] point = Query.point(o);
            if (point != null && o.path("point").path("altitude").isNumber() && Query.distance(at, point) < nearest) {
                nearest = Query.distance(at, point);
                height = o.path("point").path("altitude").asDouble();
            }
            for (JsonNode line : Query.lines(o)) {
                for (JsonNode position : line) {
                    if (position.size() > 2 && Query.distance(at, latLng(position)) < nearest) {
                        nearest = Query.distance(at, latLng(position));
                        height = position.get(2).asDouble();
                    }
                }
            }
        }
        return height;
    }

    private static double[] latLng(JsonNode point) {
        return new double[]{point.path(1).asDouble(), point.path(0).asDouble()};
    }

    /** The change of heading (degrees, negative to the left) at b on the way a, b, c. */
    private static double turn(JsonNode a, JsonNode b, JsonNode c) {
        double turn = bearing(b, c) - bearing(a, b);
        return turn > 180 ? turn - 360 : turn < -180 ? turn + 360 : turn;
    }

    private static double bearing(JsonNode from, JsonNode to) {
        double lat1 = Math.toRadians(from.path(1).asDouble()), lat2 = Math.toRadians(to.path(1).asDouble());
        double dLng = Math.toRadians(to.path(0).asDouble() - from.path(0).asDouble());
        return Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
    }

    /** Each content type the store holds, once: [{"type", "title"}]. */
    private ArrayNode contentTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (ObjectNode o : Query.find(store, Map.of(), null)) types.add(o.path("type").asText());
        ArrayNode answer = Store.MAPPER.createArrayNode();
        for (String type : types) answer.addObject().put("type", type).put("title", Query.typeName(type));
        return answer;
    }

    /** The page objects (store type "page") whose "pageType" is the type asked for, as pages of that type. */
    private ArrayNode page(String type) {
        ArrayNode answer = Store.MAPPER.createArrayNode();
        for (ObjectNode page : store.ofType("page")) {
            if (type.equals(page.path("pageType").asText())) answer.add(Store.publicView(page).put("type", type));
        }
        if (answer.isEmpty()) throw new HttpError(404, "err_not_found", "No page of type " + type);
        return answer;
    }

    /**
     * Settings that the data folder holds as {"type":"config","name":"<path>","value":...}, e.g. name
     * "search/params" or "filter/tour/params". Parameter lists that the data does not set are empty.
     */
    private JsonNode setting(String path) {
        if (path.isEmpty()) return null;
        for (ObjectNode config : store.ofType("config")) {
            if (path.equals(config.path("name").asText())) return config.path("value");
        }
        if (path.endsWith("params") || path.equals("menu") || path.equals("contentTypes")) return Store.MAPPER.createArrayNode();
        return null;
    }
}
