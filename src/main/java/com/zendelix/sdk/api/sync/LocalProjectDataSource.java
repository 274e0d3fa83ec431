/*
 * Forwards project requests for locally created projects to the default project data source, after
 * mapping the local project id to its backend id. Each method maps the id on the calling thread
 * and returns a NoResultException request when the id is not local, no default source is given, or
 * the mapping does not give exactly one backend id. setOA must have been called first, because the
 * mapping reads the context through getOA().
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalProjectDataSource implements ProjectModuleX.DataSource {
    private OAX mOA;

    @NonNull
    @Override
    public BaseRequest<String> flight3DUrl(ProjectModuleX.DataSource defaultDataSource, @NonNull String projectId, boolean preview) {
        if (SyncUtils.isLocalId(projectId) && defaultDataSource != null) {
            // The local-to-backend mapping runs synchronously here, before any request is built.
            List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(projectId));
            if (backendIds != null && backendIds.size() == 1) {
                // The backend id replaces the local one, and null is passed as the delegate's own
                // default source.
                return defaultDataSource.flight3DUrl(null, backendIds.get(0), preview);
            }
        }

        return RequestFactory.createResultRequest(new NoResultException("LocalProjectDataSource has no result for this request"));
    }

    @NonNull
    @Override
    public BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(ProjectModuleX.DataSource defaultDataSource, @NonNull String projectId,
            @NonNull String snippetURL, @NonNull String flightName, boolean isRecordedTrack, boolean use48k25p, boolean singleVideo) {
        if (SyncUtils.isLocalId(projectId) && defaultDataSource != null) {
            List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(projectId));
            if (backendIds != null && backendIds.size() == 1) {
                // All other arguments are forwarded unchanged; only the project id is swapped for
                // its backend id.
                return defaultDataSource.requestFlightVideoCreation(null, backendIds.get(0), snippetURL, flightName, isRecordedTrack, use48k25p, singleVideo);
            }
        }

        return RequestFactory.createResultRequest(new NoResultException("LocalProjectDataSource has no result for this request"));
    }

    public OAX getOA() {
        return mOA;
    }

    public void setOA(OAX OA) {
        mOA = OA;
    }
}
