/*
 * Turns image ids into image URLs for the image module. getImageUrl returns null for a null id and
 * returns the input unchanged unless it consists only of digits. Numeric ids go through
 * getImgUriBuilder, which picks the host via ApiImageServer from the configured api server and
 * appends img2, the id, a size segment and a variant file name. Missing options fall back to a
 * medium square image. Default caching allows stale entries for 28 days.
 */
package com.zendelix.sdk.api.image;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.utils.UriBuilder;

public class ImgOAStatic extends BaseApi implements ImageModule {

    public ImgOAStatic(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    private UriBuilder getImgUriBuilder(String oaImageId, BaseImageOptions options) {
        // The image host is derived from the configured api server, and the scheme comes from an
        // ApiServer built from that host value.
        ApiImageServer apiImageServer = ApiImageServer.from(getConfiguration().getApiServer());
        UriBuilder builder = new UriBuilder()
                .scheme(Configuration.ApiServer.other(apiImageServer.value()).getScheme())
                .authority(apiImageServer.value())
                .appendPath("img2")
                .appendPath(oaImageId);

        // A null options argument means a medium square image with the builder's other defaults.
        if (options == null) {
            options = ImageOptions.builder().mediumSquare().build();
        }

        String sizeValue = options.mSize.value();
        // A watermark adds "w" to the size segment; with id "123", size value S, watermark and
        // alpha on, the path is img2/123/Sw/variant.png.
        builder.appendPath(options.mWatermark ? sizeValue + "w" : sizeValue);
        return builder.appendPath(options.mEnableAlpha ? "variant.png" : "variant.jpg");
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // 60 * 60 * 24 * 28 = 2,419,200, the number of seconds in 28 days.
        return CachingOptions.builder().maxStale(60 * 60 * 24 * 28).build();
    }

    @Override
    public String getImageUrl(String oaImageId) {
        // Passes null options, so the default medium square size is used.
        return getImageUrl(oaImageId, null);
    }

    @Override
    public String getImageUrl(String oaImageId, BaseImageOptions options) {
        if (oaImageId == null) {
            System.err.println("OASDK - " + getClass().getName() + "oaImageId parameter was null");
            return null;
        }
        // Only all-digit ids are turned into URLs; any other string, such as an already complete
        // URL, is returned as given.
        return oaImageId.matches("[0-9]+") ?
                getImgUriBuilder(oaImageId, options).build().toString() : oaImageId;
    }

    /**
     * Wraps the host name used for image URLs; the private constructor means instances come only
     * from the static factories.
     */
    public static class ApiImageServer {

        private final String mApiServer;

        private ApiImageServer(String apiServer) {
            mApiServer = apiServer;
        }

        /**
         * Returns the value of the api image server.
         */
        public String value() {
            return mApiServer;
        }

        public static ApiImageServer approval() {
            return other("approval.imagehost.example");
        }

        public static ApiImageServer development() {
            return other("testing.imagehost.example");
        }

        public static ApiImageServer from(Configuration.ApiServer apiServer) {
            // Checks run in order production, approval, development, and the first match wins; any
            // other server passes its own value through as the host.
            if (apiServer.isProduction()) {
                return production();
            }
            if (apiServer.isApproval()) {
                return approval();
            }
            if (apiServer.isDevelopment()) {
                return development();
            }

            return other(apiServer.getValue());
        }

        /**
         * Allows construction of the server with a custom string.
         *
         * @param apiServer The server string.
         */
        public static ApiImageServer other(String apiServer) {
            return new ApiImageServer(apiServer);
        }

        public static ApiImageServer production() {
            return other("imagehost.example");
        }

    }

}
