/*
 * A contract for list rows that display one detailed item; implementers receive the image loader
 * and text formatter in the same call.
 */
package app.quadelia;

import androidx.annotation.NonNull;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import formatting.TextFormatter;

/**
 * A list row that shows one detailed OOI.
 */
public interface BindableViewHolder {

    void bind(@NonNull OAX oa, @NonNull GlideRequests glideRequests, @NonNull TextFormatter textFormatter, @NonNull OoiDetailed item);
}
