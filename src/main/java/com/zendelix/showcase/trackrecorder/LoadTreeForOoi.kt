/*
 * Turns a detailed ooi into a request that loads the routing category tree for the ooi's type. The
 * request's result then goes through OoiWithTreeMapper, which pairs the ooi with that tree.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform

class LoadTreeForOoi(private val templateLoader: TrackRecorder.TemplateLoader) :
    Function1<OoiDetailed, BaseRequest<Pair<OoiDetailed, CategoryTree>>> {
    override fun invoke(track: OoiDetailed): BaseRequest<Pair<OoiDetailed, CategoryTree>> {
        return templateLoader.oax.routing().loadTree(track.type).transform(OoiWithTreeMapper(track))
    }
}
