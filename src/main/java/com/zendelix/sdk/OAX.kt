/*
 * Extends the base SDK instance with accessors for the app's extended modules. Each accessor first
 * asks the configuration for a mock registered under the module interface. If there is none, it
 * builds a new API object from this instance and the configuration. Tests can therefore swap a
 * module without changing callers, and every call without a mock returns a fresh module object.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.filter.FilterApi
import com.zendelix.sdk.api.iap.InAppPurchasesApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.pelvanix.PelvaNixApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.modules.CommunityModuleX
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.InAppPurchasesModule
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.PelvaNixModule
import com.zendelix.sdk.modules.PlatformDataModuleX
import com.zendelix.sdk.modules.ProjectModuleX

/**
 * The SDK instance with the app's extended modules.
 */
public open class OAX(context: Context, configuration: Configuration) : OA(context, configuration) {

    /**
     * Takes its configuration from defaultConfiguration for the given context.
     */
    public constructor(context: Context) : this(context, defaultConfiguration(context))

    /**
     * The configuration is read at each call, so a changed configuration reaches only modules
     * obtained afterwards; modules handed out earlier keep the one they were built with.
     */
    public fun communityX(): CommunityModuleX =
        configuration.getModuleMock(CommunityModuleX::class.java) ?: CommunityApiX(this, configuration)

    public fun projectX(): ProjectModuleX =
        configuration.getModuleMock(ProjectModuleX::class.java) ?: ProjectApiX(this, configuration)

    public fun filterX(): FilterModule =
        configuration.getModuleMock(FilterModule::class.java) ?: FilterApi(this, configuration)

    public fun platformDataX(): PlatformDataModuleX =
        configuration.getModuleMock(PlatformDataModuleX::class.java) ?: PlatformDataApiX(this, configuration)

    public fun pelvaNix(): PelvaNixModule =
        configuration.getModuleMock(PelvaNixModule::class.java) ?: PelvaNixApi(this, configuration)

    public fun navigation(): NavigationModule =
        configuration.getModuleMock(NavigationModule::class.java) ?: NavigationApi(this, configuration)

    public fun inAppPurchases(): InAppPurchasesModule =
        configuration.getModuleMock(InAppPurchasesModule::class.java) ?: InAppPurchasesApi(this, configuration)
}
