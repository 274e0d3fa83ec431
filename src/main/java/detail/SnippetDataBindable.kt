package detail

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A view that can show an item from its id and snippet data alone, before the detailed item has
 * been loaded.
 */
interface SnippetDataBindable {
    fun bind(
        glideRequests: GlideRequests,
        ooiId: String,
        changedByClientAt: String?,
        type: OoiType,
        imageId: String?,
        point: ApiLocation?
    )
}
