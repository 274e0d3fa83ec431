package app.overlay

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * One loaded page of OOIs and whether further pages follow.
 */
class PagedResult(val oois: List<OoiDetailed>, val hasMorePages: Boolean)
