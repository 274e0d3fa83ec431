package app.overlay

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The OOIs loaded for a list layer.
 */
class OoiListResult(val oois: List<OoiDetailed>)
