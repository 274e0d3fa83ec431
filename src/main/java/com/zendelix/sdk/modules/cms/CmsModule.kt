/*
 * Gives access to the community addon, returned as a CmsCommunityAddonModule from the community
 * package.
 */
package com.zendelix.sdk.modules.cms

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule

public interface CmsModule : BaseModule {
    public fun communityAddon(): CmsCommunityAddonModule
}
