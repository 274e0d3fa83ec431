package com.zendelix.sdk.modules

import com.zendelix.sdk.modules.community.CommunityModule

/** The community module with the app's extensions. */
public interface CommunityModuleX : CommunityModule {
    public fun incentives(): CommunityIncentivesModule
}
