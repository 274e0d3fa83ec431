package com.zendelix.sdk.api.sync.diff;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The merge the sync engine runs on an object changed both locally and on the server since the last sync. */
public class ThreeWayMergeTest {

    private static ObjectNode hut(String title, String note, int rating, String... labels) {
        ObjectNode json = new ObjectMapper().createObjectNode().put("title", title).put("note", note).put("rating", rating);
        com.fasterxml.jackson.databind.node.ArrayNode array = json.putArray("labels");
        for (String label : labels) {
            array.add(label);
        }
        return json;
    }

    @Test
    public void keepsBothSidesChangesAndNewestWinsAConflict() {
        Map<String, MergeStrategy> strategies = Collections.singletonMap("labels", MergeStrategy.SET_MERGE);
        ObjectNode baseJson = hut("Hut", "old", 3, "a");
        JsonWithTimestamp base = new JsonWithTimestamp(baseJson, "2024-01-01T00:00:00Z");
        // server changed note, rating and labels first; the local edit of title, rating and labels is newer
        JsonWithTimestamp server = new JsonWithTimestamp(hut("Hut", "from server", 5, "a", "c"), "2024-01-02T00:00:00Z");
        JsonWithTimestamp local = new JsonWithTimestamp(hut("Hut (local)", "old", 4, "a", "b"), "2024-01-03T00:00:00Z");

        MergeResult<ObjectNode> merged = JsonDiffTool.threeWayMerge(local, base, server, strategies);

        ObjectNode json = merged.getJson();
        assertEquals("Hut (local)", json.path("title").asText());      // local-only change kept
        assertEquals("from server", json.path("note").asText());       // server-only change kept
        assertEquals(4, json.path("rating").asInt());                  // both changed: TAKE_NEWEST, local is newer
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), texts(json.path("labels"))); // SET_MERGE keeps both additions
        assertEquals(3, json.path("labels").size());
        assertEquals("2024-01-03T00:00:00Z", merged.getTimestamp());
        assertEquals(hut("Hut", "old", 3, "a"), baseJson);             // the stored base is not touched

        // the same edits with the server newer: the server's rating wins, the other changes stay
        JsonWithTimestamp newerServer = new JsonWithTimestamp(server.getJson(), "2024-01-04T00:00:00Z");
        ObjectNode reverse = JsonDiffTool.threeWayMerge(local, base, newerServer, strategies).getJson();
        assertEquals(5, reverse.path("rating").asInt());
        assertEquals("Hut (local)", reverse.path("title").asText());
        assertEquals("from server", reverse.path("note").asText());
    }

    private static Set<String> texts(JsonNode array) {
        Set<String> result = new HashSet<>();
        array.forEach(item -> result.add(item.asText()));
        return result;
    }
}
