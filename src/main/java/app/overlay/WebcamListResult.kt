package app.overlay

import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet

/**
 * The webcam snippets loaded for the webcams layer.
 */
class WebcamListResult(val webcams: List<WebcamSnippet>)
