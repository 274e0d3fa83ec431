/*
 * Exercises CouchbaseStore on a named local database. It adds objects under local ids and queries
 * them with filters, ordering and paging. It also maps a backend id onto a local id, tracks local
 * changes, and soft-deletes and restores objects. Finally it reads the data back through a second
 * store opened on the same name. One test runs all the steps in order, because each relies on the
 * state the previous ones left.
 */
package com.zendelix.sdk.api.sync.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync layer's local store: objects are kept, found by query, soft-deleted and restored, and survive a reopen. */
@RunWith(RobolectricTestRunner.class)
public class CouchbaseStoreTest {

    /**
     * The labels array holds "plan" for kind plan and "done" for any other kind, so a label query
     * can pick out plans.
     */
    private static ObjectNode tour(String title, String kind) {
        ObjectNode json = new ObjectMapper().createObjectNode().put("title", title).put("kind", kind);
        json.putArray("labels").add(kind.equals("plan") ? "plan" : "done");
        return json;
    }

    @Test
    public void storesQueriesDeletesAndRestores() {
        CouchbaseStore store = new CouchbaseStore(RuntimeEnvironment.getApplication(), "test_tours");
        assertTrue(store.addObject("tours:1", "tours:1", null, tour("beta", "hike"), null, "2024-01-01T00:00:00Z"));
        assertTrue(store.addObject("tours:2", "tours:2", null, tour("Alpha", "hike"), null, "2024-01-02T00:00:00Z"));
        assertTrue(store.addObject("tours:3", "tours:3", null, tour("Gamma", "plan"), null, "2024-01-03T00:00:00Z"));
        // Adding under a local id that is already stored returns false.
        assertFalse(store.addObject("tours:1", "tours:1", null, tour("again", "hike"), null, "2024-01-04T00:00:00Z"));

        // hikes by title, case-insensitive, paged: one of two
        SyncEngineObjectStoreQuery hikes = SyncEngineObjectStoreQuery.builder()
                .equalStringProperties(Collections.singletonMap("json.kind", "hike"))
                .orderingProperty("json.title").orderingLowercase(true)
                .count(1).startIndex(0)
                .build();
        // Lowercase ordering puts "Alpha" before "beta", so count 1 from index 0 yields tours:2.
        // The total is 2 because tours:3 is a plan, not a hike.
        IdListResponse page = store.queryLocalIds(hikes);
        assertEquals(Collections.singletonList("tours:2"), page.getIds());
        assertEquals(2, page.getTotalCount());

        // the server gives tours:1 its backend id; it is synced, then changed locally
        assertTrue(store.setSyncObject("42", "tours:1", tour("beta", "hike"), tour("beta", "hike"), "t1", tour("beta", "hike"), "t1"));
        assertEquals("tours:1", store.getMappedLocalIds(Collections.singletonList("42")).get("42"));
        // After this local update, the sync object found under "42" reports UPDATED.
        assertTrue(store.updateObject("tours:1", tour("Beta 2", "hike"), null, "t2"));
        assertEquals(SyncObject.State.UPDATED, store.getSyncObject("42").getState());
        // tours:1 is unsynced again after its update, and tours:2 and tours:3 were never synced.
        // Sorting the ids makes the check independent of the store's order.
        assertEquals(Arrays.asList("tours:1", "tours:2", "tours:3"), sorted(store.getUnsyncedObjectIds()));

        // a first delete keeps a DELETED tombstone, restore brings it back
        assertTrue(store.deleteObjectsAndRelatedMediaByLocalIds(Collections.singletonList("tours:3")));
        // The deleted tour drops out of getLocalIds but stays reachable as a DELETED tombstone,
        // which restoreObjects then brings back.
        assertEquals(Arrays.asList("tours:1", "tours:2"), sorted(store.getLocalIds()));
        assertEquals(SyncObject.State.DELETED, store.getDeletedSyncObject("tours:3").getState());
        assertTrue(store.restoreObjects(Collections.singletonList("tours:3")));

        // plans only, by label, in a store opened anew on the same database
        CouchbaseStore reopened = new CouchbaseStore(RuntimeEnvironment.getApplication(), "test_tours");
        // With the pair's first element null and the set holding "plan", the query matches tours
        // whose labels contain plan. Only tours:3 does, so finding it also shows the restore
        // persisted across the reopen.
        SyncEngineObjectStoreQuery plans = SyncEngineObjectStoreQuery.builder()
                .containedInStringProperties(Collections.singletonMap("json.labels",
                        new androidx.core.util.Pair<String, java.util.Set<String>>(null, Collections.singleton("plan"))))
                .build();
        assertEquals(Collections.singletonList("tours:3"), reopened.queryLocalIds(plans).getIds());
        // The title read back is the locally updated one, not the synced value.
        assertEquals("Beta 2", reopened.getObjectsByLocalIds(Collections.singletonList("tours:1"), false).get(0).getJson().path("title").asText());
        // An id that was never stored gives null rather than an exception.
        assertNull(reopened.getSyncObject("tours:404"));
    }

    /**
     * Sorts a copy so ids can be compared regardless of the order in which the store returns them.
     */
    private static java.util.List<String> sorted(java.util.List<String> ids) {
        java.util.List<String> copy = new java.util.ArrayList<>(ids);
        Collections.sort(copy);
        return copy;
    }
}
