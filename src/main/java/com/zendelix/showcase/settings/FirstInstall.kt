package com.zendelix.showcase.settings

/** The first start after installing: no build number was stored yet. */
class FirstInstall(val appVersionCode: Int) : VersionState()
