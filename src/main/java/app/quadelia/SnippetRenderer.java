package app.quadelia;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import formatting.TextFormatter;

/**
 * Implementations draw one snippet item using the SDK, image requests and helper passed in.
 */
public interface SnippetRenderer {
    void render(OAX oaxSdk, GlideRequests glideRequests, TextFormatter textFormatter, OoiSnippet item);
}
