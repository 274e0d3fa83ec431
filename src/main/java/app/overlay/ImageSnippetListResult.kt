package app.overlay

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet

/**
 * The image snippets loaded for the images layer.
 */
class ImageSnippetListResult(val images: List<ImageSnippet>)
