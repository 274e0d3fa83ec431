package ui.avalanche;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import app.avalanche.ResultCallback;
import formatting.TextFormatter;

/**
 * A part of a content detail screen: shows what it needs of the detailed content it is bound to, and may
 * report actions through the result callback.
 */
public interface DetailModule {

    void bind(OAX oa, GlideRequests glideRequests, TextFormatter formatter, OoiDetailed detailed);

    default void setResultCallback(ResultCallback callback) {
    }
}
