/*
 * Supplies navigation GeoJSON for an id, first from an offline blob saved under the "navigation"
 * key and otherwise from the default data source. The outer request loads the blob. The chained
 * step then either parses the blob's data, when the routing sources stored with it fit the query,
 * or maps the id to a backend id and chains into the default source with it. setOA has to be
 * called first: with no OAX, every request resolves to a NoResultException.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.modules.NavigationModule;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class LocalNavigationDataSource implements NavigationModule.DataSource {
    private OAX mOA;

    @NonNull
    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(@NonNull NavigationModule.DataSource defaultDataSource, @NonNull String id, @Nullable NavigationQuery query,
            @Nullable CachingOptions cachingOptions) {
        if (mOA != null) {
            // The blob is looked up by the requested id under the "navigation" category; a missing
            // blob reaches the chained step as null.
            final BaseRequest<SyncBlob> blobRequest = RepositoryManager.instance(mOA.getContext()).getOffline().getBlob(id, "navigation");
            return new ChainedOptionalRequest<SyncBlob, GeoJsonFeatureCollection>(blobRequest) {
                @NonNull
                @Override
                public BaseRequest<GeoJsonFeatureCollection> with(@Nullable SyncBlob blob) {
                    // A null query never uses saved data, even when a blob exists, and always goes
                    // to the server fallback below.
                    if (blob != null && query != null) {
                        // check if query matches a saved navigation
                        ObjectNode metadata = blob.getMetadata();
                        Uri uri = (blob.getDataUri() != null) ? Uri.parse(blob.getDataUri()) : null;

                        if (uri != null && metadata != null && metadata.has("sources")) {
                            Set<RoutingModule.RoutingSource> sources = ObjectMappers.getSharedValidatingMapper()
                                    .convertValue(metadata.path("sources"), new TypeReference<Set<RoutingModule.RoutingSource>>() {
                                    });
                            // A query with null or empty sources accepts any saved blob that has
                            // "sources" metadata; otherwise the stored set must equal the query's
                            // set exactly, so stored {A, B} with query {A} falls back to the
                            // server.
                            if (query.getSources() == null || query.getSources().isEmpty() || (sources != null && sources.equals(query.getSources()))) {
                                // if yes, then load the data and return it
                                InputStream stream = StreamUtils.getStreamFromUri(mOA.getContext(), Uri.parse(blob.getDataUri()));
                                if (stream != null) {
                                    try {
                                        GeoJsonFeatureCollection featureCollection = ObjectMappers.getSharedValidatingMapper().readValue(stream, GeoJsonFeatureCollection.class);
                                        if (featureCollection != null) {
                                            return RequestFactory.createResultRequest(featureCollection);
                                        }
                                    } catch (IOException e) {
                                        // A read or parse failure is only logged; control falls
                                        // through to the server fallback.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // if no, then try to load server data
                    BaseRequest<String> mapLocalIdRequest = mOA.util().block(() -> {
                        // Runs inside util().block, so the id mapping does not happen on the
                        // caller's thread; the result is null unless the mapping returns exactly
                        // one backend id.
                        List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                        return (backendIds != null && backendIds.size() == 1) ? backendIds.get(0) : null;
                    });

                    return new ChainedRequest<String, GeoJsonFeatureCollection>(mapLocalIdRequest) {
                        @NonNull
                        @Override
                        public BaseRequest<GeoJsonFeatureCollection> with(@Nullable String backendId) {
                            // The mapped id, which may be null, goes to the default source, and
                            // null is passed as that source's own default.
                            return defaultDataSource.loadNavigationGeoJson(null, backendId, query, cachingOptions);
                        }
                    };
                }
            };
        } else {
            // Without an OAX there is no context for the offline store, so the request carries a
            // NoResultException instead of data.
            return RequestFactory.createResultRequest(new NoResultException("LocalNavigationDataSource has no result for this request"));
        }
    }

    public OAX getOA() {
        return mOA;
    }

    public void setOA(OAX OA) {
        mOA = OA;
    }
}
