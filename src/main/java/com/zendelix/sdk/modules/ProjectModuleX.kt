/*
 * Declares the extended project API on top of ProjectModule. Project settings and portal page
 * content come back as BaseRequest values, and each has a twin overload that takes a nullable
 * CachingOptions. Inquiry, portal page and UGC report URLs come back as plain Strings with no
 * request wrapper. The nested DataSource contract repeats the flight 3D URL and flight video
 * creation signatures, adding a nullable defaultDataSource of its own type as the first parameter.
 * The PortalPage enum selects which page portalPage and portalPageUrl address.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import java.io.InputStream

/** Public interface of the Project module. */
public interface ProjectModuleX : ProjectModule {
    public fun cmsProjectSettings(): BaseRequest<CmsProjectSettings>

    public fun cmsProjectSettings(cachingOptions: CachingOptions?): BaseRequest<CmsProjectSettings>

    public fun flight3DUrl(ooiId: String, virtualReality: Boolean): BaseRequest<String>

    public fun inquireUrl(snippet: OoiSnippet): String

    public fun portalPage(portalPage: PortalPage): BaseRequest<InputStream>

    public fun portalPage(portalPage: PortalPage, cachingOptions: CachingOptions?): BaseRequest<InputStream>

    public fun portalPageUrl(portalPage: PortalPage): String

    /**
     * Yields a list of FlightVideoCreationResponse rather than a single value; audio is the only
     * nullable argument, and the three Booleans are independent flags.
     */
    public fun requestFlightVideoCreation(
        ooiId: String,
        ooiType: String,
        audio: String?,
        oneMinuteVideo: Boolean,
        publishToYouTube: Boolean,
        directDownload: Boolean,
    ): BaseRequest<List<FlightVideoCreationResponse>>

    public fun ugcReportUrl(ooiId: String): String

    /** Public interface of the Project module datasource. */
    public interface DataSource {
        public fun flight3DUrl(
            defaultDataSource: ProjectModuleX.DataSource?,
            ooiId: String,
            virtualReality: Boolean,
        ): BaseRequest<String>

        public fun requestFlightVideoCreation(
            defaultDataSource: ProjectModuleX.DataSource?,
            ooiId: String,
            ooiType: String,
            audio: String?,
            oneMinuteVideo: Boolean,
            publishToYouTube: Boolean,
            directDownload: Boolean,
        ): BaseRequest<List<FlightVideoCreationResponse>>
    }

    public enum class PortalPage {
        IMPRINT,
        PRIVACY,
        TERMS_AND_CONDITIONS,
        IMAGE_HANDLING,
        MAP_COPYRIGHT,
        CUSTOMER_INFORMATION,
        RIGHT_OF_REVOCATION,
        PRO,
        PRO_BENEFITS,
        COMMUNITY,
    }
}
