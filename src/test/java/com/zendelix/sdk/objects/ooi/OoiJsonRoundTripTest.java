/*
 * Builds a detailed tour in code, checks the JSON field names it is written with, and reads it
 * back through the base type OoiDetailed. The result must be a Tour with the same values that
 * writes the identical tree again. Dropping the extra localId property through the builder leaves
 * the tour equal. A second test reads a mixed snippet list in which each type value picks the
 * snippet class, an unknown type falls back to OtherSnippet, and the known entries write back
 * unchanged.
 */
package com.zendelix.sdk.objects.ooi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** JSON round trips of the OOI model through the shared mapper, with OoiSnippetMixin added as OAApplication adds it. */
public class OoiJsonRoundTripTest {
    /**
     * Jackson's addMixIn registers the mixin on the shared mapper itself and returns it, so later
     * users of that mapper in the same run see the mixin too.
     */
    private final ObjectMapper mapper = ObjectMappers.getSharedMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);

    @Test
    public void detailedTourRoundTrip() throws Exception {
        // The image is marked primary through its relation set and also added to the image list,
        // which is where the read-back tour is checked.
        Image image = Image.builder().id("img1").title("Summit")
                .relations(Collections.singleton(ImageSnippet.Relation.IS_PRIMARY)).build();
        Tour tour = Tour.builder()
                .id("t1")
                .title("Ridge walk")
                .point(new ApiLocation(47.5, 10.2, 1200))
                .labels(Arrays.asList(Label.PLAN, Label.TOP))
                .meta(Meta.builder()
                        .workflow(Meta.WorkflowState.PUBLISHED)
                        .timestamp(Timestamp.builder().createdAt("2024-05-01T10:00:00Z").build())
                        .build())
                .metrics(Metrics.builder().length(12500).elevation(Elevation.builder().ascent(800).build()).build())
                .texts(Texts.builder().longText("Long text").shortText("Short").build())
                .primaryImage(image)
                .addImage(image, true)
                .set("localId", "tours:abc")
                .build();

        String json = mapper.writeValueAsString(tour);
        JsonNode tree = mapper.readTree(json);
        // The written names differ from the builder's: the type is "tour", the workflow state is
        // lowercase and the long text sits under "long".
        assertEquals("tour", tree.path("type").asText());
        assertEquals("published", tree.path("meta").path("workflow").asText());
        assertEquals("Long text", tree.path("texts").path("long").asText());

        // Reading through the base class works because the type field decides the concrete class.
        OoiDetailed read = mapper.readValue(json, OoiDetailed.class);
        assertTrue(read instanceof Tour);
        Tour readTour = (Tour) read;
        assertEquals(OoiType.TOUR, readTour.getType());
        assertEquals("Ridge walk", readTour.getTitle());
        assertTrue(readTour.hasLabel(Label.PLAN));
        assertEquals(12500, readTour.getMetrics().getLength(), 0);
        assertEquals(1200, readTour.getPoint().getAltitude(), 0);
        // The extra "localId" set through the builder is written as a property and read back with
        // the rest.
        assertEquals("tours:abc", readTour.get("localId"));
        assertTrue(readTour.getImages().get(0).hasRelation(ImageSnippet.Relation.IS_PRIMARY));
        // Writing the read tour must give the same tree as the first write, so nothing is lost in
        // a full round trip.
        assertEquals(tree, mapper.readTree(mapper.writeValueAsString(readTour)));

        Tour withoutLocalId = readTour.newBuilder().set("localId", null).build();
        assertNull(withoutLocalId.get("localId"));
        // The two tours stay equal with localId removed, so equality does not compare that extra
        // property.
        assertEquals(readTour, withoutLocalId);
    }

    @Test
    public void snippetListRoundTrip() throws Exception {
        // The four entries are a tour, a poi, an "other" with waypoint data, and a type the model
        // has no class for.
        String json = "[{\"id\":\"t1\",\"type\":\"tour\",\"title\":\"Ridge walk\",\"metrics\":{\"length\":12500}},"
                + "{\"id\":\"p1\",\"type\":\"poi\",\"title\":\"Hut view\",\"openState\":\"closed\"},"
                + "{\"id\":\"o1\",\"type\":\"other\",\"title\":\"Waypoint\",\"data\":{\"kind\":\"waypoint\",\"waypoint\":{\"title\":\"W\"}}},"
                + "{\"id\":\"x1\",\"type\":\"somethingNew\",\"title\":\"Unknown\"}]";
        List<OoiSnippet> snippets = mapper.readValue(json, new TypeReference<List<OoiSnippet>>() { });

        assertEquals(4, snippets.size());
        assertTrue(snippets.get(0) instanceof TourSnippet);
        assertEquals(12500, ((TourSnippet) snippets.get(0)).getMetrics().getLength(), 0);
        assertEquals(OpenState.CLOSED, ((PoiSnippet) snippets.get(1)).getOpenState());
        assertEquals(OoiType.POI, snippets.get(1).getType());
        OtherSnippet other = (OtherSnippet) snippets.get(2);
        assertEquals(OtherSnippetData.Type.WAYPOINT, other.getData().getType());
        assertEquals("W", ((WaypointSnippetData) other.getData()).getWaypoint().getTitle());
        // "somethingNew" has no class of its own, so it is read as OtherSnippet.
        assertTrue(snippets.get(3) instanceof OtherSnippet);

        // writerFor with the list's type reference is needed because the element type is erased at
        // runtime. Without it, the items would not be written as the declared OoiSnippet with its
        // type field.
        JsonNode written = mapper.readTree(mapper.writerFor(new TypeReference<List<OoiSnippet>>() { }).writeValueAsString(snippets));
        JsonNode original = mapper.readTree(json);
        // Only the first three entries are compared exactly, because the unknown one writes back
        // with type "other" instead of its original value.
        for (int i = 0; i < 3; i++) assertEquals(original.get(i), written.get(i));
        assertEquals("other", written.get(3).path("type").asText());
    }
}
