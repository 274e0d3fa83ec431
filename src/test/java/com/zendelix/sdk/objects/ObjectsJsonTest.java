/*
 * Checks model types against the SDK's shared ObjectMapper and Android parcels. Suggestion lists
 * read back as the subclass each type field names and write back to the same JSON tree. A tour
 * path built from two copies of one recorded segment sums their lengths and ascents and joins
 * their timestamps. A category tree keeps its child and its type through a parcel.
 */
package com.zendelix.sdk.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.parcelable.ooi.CategoryWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObjectsJsonTest {
    /**
     * Using the SDK's shared instance means these tests see whatever modules and settings that
     * mapper carries.
     */
    private final ObjectMapper mapper = ObjectMappers.getSharedMapper();

    @Test
    public void suggestionsReadBackAsTheirKinds() throws Exception {
        // The "search" entry becomes a SearchSuggestion, while the "hut" entry becomes an
        // OoiSuggestion carrying id 7.
        String json = "[{\"type\":\"search\",\"title\":\"Hut\"},{\"type\":\"hut\",\"id\":\"7\",\"title\":\"Alm\"}]";
        List<Suggestion> suggestions = mapper.readValue(json, new TypeReference<List<Suggestion>>() {});
        assertTrue(suggestions.get(0) instanceof SearchSuggestion);
        assertEquals(Suggestion.Type.HUT, suggestions.get(1).getType());
        assertEquals("7", ((OoiSuggestion) suggestions.get(1)).getId());
        // Comparing parsed trees rather than strings ignores key order and spacing but still
        // requires every field to survive the round trip.
        assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(suggestions)));
    }

    @Test
    public void recordedSegmentsAddUpToThePathSummary() throws Exception {
        // One segment has meta length 1200 and ascent 80, plus a single line of two points with
        // two times.
        String segment = "{\"type\":\"FeatureCollection\",\"meta\":{\"length\":1200,\"ascent\":80,\"duration\":900},"
            + "\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\","
            + "\"coordinates\":[[11.0,47.0,600],[11.01,47.0,680]]},\"properties\":{\"times\":[1,2]}}]}";
        GeoJsonFeatureCollection main = (GeoJsonFeatureCollection) mapper.readValue(segment, GeoJson.class);
        // Two copies give length 1200 + 1200 = 2400, ascent 80 + 80 = 160, and 2 + 2 = 4 joined
        // timestamps.
        TourPath path = TourPath.builder().segments(Collections.nCopies(2, Segment.builder().from(main).build())).build();
        assertEquals(2400, path.getMeta().getSummary().getLength(), 0.001);
        assertEquals(160, path.getMeta().getSummary().getAscent(), 0.001);
        assertEquals(4, path.asGeoJson().joinedTimestamps().size());

        String json = mapper.writeValueAsString(path);
        // Writing, reading back and writing again must give the identical string, so no field is
        // lost or reordered.
        assertEquals(json, mapper.writeValueAsString(mapper.readValue(json, TourPath.class)));
    }

    @Test
    public void categoryTreeSurvivesAParcel() {
        CategoryTree tree = CategoryTree.builder().id("1").title("Hiking").ooiType(OoiType.TOUR)
            .categories(Collections.singletonList(CategoryTree.builder().id("2").title("Alpine").build())).build();
        Parcel parcel = Parcel.obtain();
        new CategoryWrapper(tree).writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or CREATOR would start reading
        // after the written data.
        parcel.setDataPosition(0);
        CategoryTree read = (CategoryTree) CategoryWrapper.CREATOR.createFromParcel(parcel).value();
        assertEquals("Alpine", read.getCategories().get(0).getTitle());
        // SearchType.from maps the stored OoiType.TOUR to SearchType.TOUR.
        assertEquals(SearchType.TOUR, SearchType.from(read.getOoiType()));
    }
}
