/*
 * Every getter funnels into get or getList, which turn the wanted class into a Jackson JavaType,
 * and then into read, which fetches the stored string and parses it with the mapper from mapper().
 * Every object put, lists included, goes through put(Object) and the same mapper, so writing and
 * reading share one configuration. Queries take a separate path: put(GetQuery) stores the query
 * string and getSuggestQuery rebuilds it with the query builder instead of JSON. Failures differ
 * by direction: a write that fails throws, while a read that fails returns null.
 */
package com.zendelix.sdk.utils;

import android.os.Bundle;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts model objects and lists of them into bundles and reads them back. Objects are stored as
 * their JSON (written and read with the shared object mapper), queries as their query string, so
 * the bundle holds only strings and survives being parcelled.
 * <p>
 * A put with a null value removes the key; a getter returns null for a null bundle, a missing key
 * or text that cannot be read back.
 */
public final class BundleUtils
{
    /**
     * No instances are made; every member is static.
     */
    private BundleUtils()
    { }

    /** Stores the object (or list of objects) under the key and returns the bundle. */
    public static Bundle put(Bundle bundle, String key, Object value)
    {
        // A null bundle is passed back as null, so callers that chain on the result must handle
        // that.
        if (bundle == null)
        {
            return null;
        }
        // The key is removed rather than given JSON null, so a later getter finds no key and
        // returns null that way.
        if (value == null)
        {
            bundle.remove(key);
            return bundle;
        }
        try
        {
            // A list is written as a JSON array of its elements. Reading it back needs the element
            // class again, which is why lists come back through getList.
            bundle.putString(key, mapper().writeValueAsString(value));
        }
        catch (JsonProcessingException e)
        {
            // Unlike reads, a value that cannot be written is not swallowed: the unchecked
            // exception names the value's class and the key.
            throw new IllegalArgumentException("Cannot store " + value.getClass().getName() + " under " + key, e);
        }
        return bundle;
    }

    /** Stores the query as its query string under the key and returns the bundle. */
    public static Bundle put(Bundle bundle, String key, GetQuery query)
    {
        if (bundle == null)
        {
            return null;
        }
        // The null rule matches put(Object): the key is removed, so it does not keep holding an
        // older query.
        if (query == null)
        {
            bundle.remove(key);
        }
        else
        {
            // This is stored as a query string, not as JSON, so the JSON getters do not read it
            // back; getSuggestQuery does.
            bundle.putString(key, query.asQueryString());
        }
        return bundle;
    }

    /**
     * The typed list puts only narrow the parameter type; each one stores JSON exactly as
     * put(Object) does.
     */
    public static Bundle putCategories(Bundle bundle, String key, List<Category> categories)
    {
        return put(bundle, key, categories);
    }

    public static Bundle putPlatformDataObjects(Bundle bundle, String key, List<PlatformDataObject> objects)
    {
        return put(bundle, key, objects);
    }

    public static Bundle putDocuments(Bundle bundle, String key, List<Document> documents)
    {
        return put(bundle, key, documents);
    }

    public static Bundle putRelatedOois(Bundle bundle, String key, List<RelatedOoi> relatedOois)
    {
        return put(bundle, key, relatedOois);
    }

    public static Bundle putCoordinatesItems(Bundle bundle, String key, List<CoordinatesItem> items)
    {
        return put(bundle, key, items);
    }

    public static Bundle putTeamActivityParticipants(Bundle bundle, String key, List<TeamActivityParticipant> participants)
    {
        return put(bundle, key, participants);
    }

    public static ApiLocation getApiLocation(Bundle bundle, String key)
    {
        return get(bundle, key, ApiLocation.class);
    }

    public static BoundingBox getBoundingBox(Bundle bundle, String key)
    {
        return get(bundle, key, BoundingBox.class);
    }

    public static Category getCategory(Bundle bundle, String key)
    {
        return get(bundle, key, Category.class);
    }

    public static List<Category> getCategories(Bundle bundle, String key)
    {
        return getList(bundle, key, Category.class);
    }

    public static List<CoordinatesItem> getCoordinatesItems(Bundle bundle, String key)
    {
        return getList(bundle, key, CoordinatesItem.class);
    }

    public static Document getDocument(Bundle bundle, String key)
    {
        return get(bundle, key, Document.class);
    }

    public static List<Document> getDocuments(Bundle bundle, String key)
    {
        return getList(bundle, key, Document.class);
    }

    public static Image getImage(Bundle bundle, String key)
    {
        return get(bundle, key, Image.class);
    }

    public static List<Image> getImages(Bundle bundle, String key)
    {
        return getList(bundle, key, Image.class);
    }

    public static Metrics getMetrics(Bundle bundle, String key)
    {
        return get(bundle, key, Metrics.class);
    }

    /** The snippet of the class its JSON "type" names. */
    public static OoiSnippet getOoiSnippet(Bundle bundle, String key)
    {
        return get(bundle, key, OoiSnippet.class);
    }

    public static PlatformDataObject getPlatformDataObject(Bundle bundle, String key)
    {
        return get(bundle, key, PlatformDataObject.class);
    }

    public static List<PlatformDataObject> getPlatformDataObjects(Bundle bundle, String key)
    {
        return getList(bundle, key, PlatformDataObject.class);
    }

    public static RatingInfo getRatingInfo(Bundle bundle, String key)
    {
        return get(bundle, key, RatingInfo.class);
    }

    public static RatingDetails getRatingDetails(Bundle bundle, String key)
    {
        return get(bundle, key, RatingDetails.class);
    }

    public static RelatedOoi getRelatedOoi(Bundle bundle, String key)
    {
        return get(bundle, key, RelatedOoi.class);
    }

    public static List<RelatedOoi> getRelatedOois(Bundle bundle, String key)
    {
        return getList(bundle, key, RelatedOoi.class);
    }

    /** The query rebuilt from the query string stored under the key. */
    public static SuggestQuery getSuggestQuery(Bundle bundle, String key)
    {
        // A null bundle or a missing key gives null. Otherwise fillFrom parses the stored query
        // string, and no catch here turns a parse failure into null the way read does.
        String text = bundle != null ? bundle.getString(key) : null;
        return text != null ? SuggestQuery.builder().fillFrom(text).build() : null;
    }

    public static List<TeamActivityParticipant> getTeamActivityParticipants(Bundle bundle, String key)
    {
        return getList(bundle, key, TeamActivityParticipant.class);
    }

    public static TourClientEdit getTourClientEdit(Bundle bundle, String key)
    {
        return get(bundle, key, TourClientEdit.class);
    }

    public static TourPathSummary getTourPathSummary(Bundle bundle, String key)
    {
        return get(bundle, key, TourPathSummary.class);
    }

    private static <T> T get(Bundle bundle, String key, Class<T> type)
    {
        return read(bundle, key, mapper().getTypeFactory().constructType(type));
    }

    private static <T> List<T> getList(Bundle bundle, String key, Class<T> elementType)
    {
        // This asks for ArrayList<elementType>, so each array element is converted to the element
        // class; with List.class alone the elements would come back as maps. For example,
        // "[{...},{...}]" read for Category gives an ArrayList of two Category objects.
        return read(bundle, key, mapper().getTypeFactory().constructCollectionType(ArrayList.class, elementType));
    }

    private static <T> T read(Bundle bundle, String key, JavaType type)
    {
        // A null bundle is read the same way as a missing key.
        String json = bundle != null ? bundle.getString(key) : null;
        if (json == null)
        {
            return null;
        }
        try
        {
            // The JavaType carries the generic element type that a plain Class would lose to
            // erasure.
            return mapper().readValue(json, type);
        }
        catch (JsonProcessingException e)
        {
            // Malformed JSON and JSON that does not fit the type both end up here and return null.
            // That is the same result as a missing key, so callers cannot tell the cases apart.
            return null;
        }
    }

    private static ObjectMapper mapper()
    {
        // The mapper is fetched on every call instead of being kept in a field, so puts and reads
        // both use the mapper ObjectMappers returns at that moment.
        return ObjectMappers.getSharedMapper();
    }
}
