/*
 * Single-method callback reporting which SnippetAction was triggered on an OoiSnippet.
 */
package app.snippets

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

fun interface SnippetActionListener {
    fun onSnippetAction(snippet: OoiSnippet, action: SnippetAction)
}
