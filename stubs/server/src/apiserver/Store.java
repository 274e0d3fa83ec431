// Replacement for the app's API server, which can't be had here: the object store (JSON objects by id, loaded from a folder, kept in memory, optionally written back).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Store {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    private final Map<String, ObjectNode> objects = new LinkedHashMap<>();
    private final Path saveFile;
    private long nextId = 100000;

    Store(Path dataDir, Path saveFile) throws IOException {
        this.saveFile = saveFile;
        if (dataDir != null) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dataDir)) {
                files = walk.filter(p -> p.toString().endsWith(".json")).sorted().toList();
            }
            for (Path file : files) {
                if (saveFile == null || !file.toAbsolutePath().equals(saveFile.toAbsolutePath())) load(file);
            }
        }
        if (saveFile != null && Files.exists(saveFile)) load(saveFile);
    }

    private void load(Path file) throws IOException {
        JsonNode node = MAPPER.readTree(file.toFile());
        Iterable<JsonNode> items = node.isArray() ? node : List.of(node);
        for (JsonNode item : items) {
            if (item.isObject() && item.hasNonNull("id")) put((ObjectNode) item);
        }
    }

    static String now() {
        return iso(Instant.now());
    }

    static String iso(Instant instant) {
        return ISO.format(instant);
    }

    synchronized ObjectNode get(String id) {
        return objects.get(id);
    }

    synchronized List<ObjectNode> all() {
        return new ArrayList<>(objects.values());
    }

    synchronized List<ObjectNode> ofType(String type) {
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode o : objects.values()) {
            if (type == null || type.equals(o.path("type").asText(null))) result.add(o);
        }
        return result;
    }

    synchronized void put(ObjectNode object) {
        String id = object.get("id").asText();
        if (!object.hasNonNull("bbox") && !Query.NOT_CONTENT.contains(object.path("type").asText())) bbox(object);
        objects.put(id, object);
        try {
            nextId = Math.max(nextId, Long.parseLong(id) + 1);
        } catch (NumberFormatException ignored) {
            // non-numeric ids (users, sample keys) do not take part in the numbering
        }
    }

    /**
     * Gives content its area as the data's tours carry it: the box around its lines and point; a point's (or a box
     * without width or height) grown by 0.01 degrees on each side, so that the area saved offline is not empty.
     */
    private static void bbox(ObjectNode object) {
        List<double[]> points = new ArrayList<>(); // {lat, lng}
        for (JsonNode line : Query.lines(object)) line.forEach(c -> points.add(new double[]{c.path(1).asDouble(), c.path(0).asDouble()}));
        double[] point = Query.point(object);
        if (point != null) points.add(point);
        if (points.isEmpty()) return;
        double s = 90, w = 180, n = -90, e = -180;
        for (double[] p : points) {
            s = Math.min(s, p[0]); n = Math.max(n, p[0]); w = Math.min(w, p[1]); e = Math.max(e, p[1]);
        }
        double pad = s == n || w == e ? 0.01 : 0;
        ObjectNode bbox = object.putObject("bbox");
        bbox.putObject("southWest").put("latitude", s - pad).put("longitude", w - pad);
        bbox.putObject("northEast").put("latitude", n + pad).put("longitude", e + pad);
    }

    synchronized String newId() {
        return Long.toString(nextId++);
    }

    synchronized ObjectNode remove(String id) {
        return objects.remove(id);
    }

    /** Writes the whole store to the save file, if one was given. */
    synchronized void save() {
        if (saveFile == null) return;
        ArrayNode array = MAPPER.createArrayNode();
        objects.values().forEach(array::add);
        try {
            Path tmp = saveFile.resolveSibling(saveFile.getFileName() + ".tmp");
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), array);
            Files.move(tmp, saveFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("could not save " + saveFile + ": " + e);
        }
    }

    /** Sets meta.timestamp.createdAt (when absent) and lastModifiedAt, and meta.author when given. */
    static void stamp(ObjectNode object, ObjectNode author) {
        ObjectNode meta = object.has("meta") && object.get("meta").isObject() ? (ObjectNode) object.get("meta") : object.putObject("meta");
        ObjectNode timestamp = meta.has("timestamp") && meta.get("timestamp").isObject()
                ? (ObjectNode) meta.get("timestamp") : meta.putObject("timestamp");
        String now = now();
        if (!timestamp.hasNonNull("createdAt")) timestamp.put("createdAt", now);
        timestamp.put("lastModifiedAt", now);
        if (author != null) {
            meta.putObject("author").put("id", author.path("id").asText()).put("name", author.path("username").asText());
        }
    }

    static String lastModifiedAt(JsonNode object) {
        return object.path("meta").path("timestamp").path("lastModifiedAt").asText(null);
    }

    static String authorId(JsonNode object) {
        return object.path("meta").path("author").path("id").asText(null);
    }

    /** The object as clients see it: without the password and without server-private "_" fields. */
    static ObjectNode publicView(ObjectNode object) {
        ObjectNode copy = object.deepCopy();
        copy.remove("password");
        Iterator<String> names = copy.fieldNames();
        while (names.hasNext()) {
            if (names.next().startsWith("_")) names.remove();
        }
        return copy;
    }

    /** A user as other clients see it: also without e-mail, activation state and organisations. */
    static ObjectNode publicUser(ObjectNode user) {
        ObjectNode copy = publicView(user);
        copy.remove(List.of("email", "activated", "organizations", "connectedAccounts", "purchases"));
        if (!copy.has("title")) {
            String name = (user.path("firstName").asText("") + " " + user.path("lastName").asText("")).trim();
            copy.put("title", name.isEmpty() ? user.path("username").asText() : name);
        }
        return copy;
    }

    /** An id list entry: id, type and meta.timestamp of the object. */
    static ObjectNode idObject(ObjectNode object) {
        ObjectNode entry = MAPPER.createObjectNode();
        entry.set("id", object.get("id"));
        if (object.has("type")) entry.set("type", object.get("type"));
        JsonNode timestamp = object.path("meta").path("timestamp");
        if (timestamp.isObject()) entry.putObject("meta").set("timestamp", timestamp.deepCopy());
        return entry;
    }
}
