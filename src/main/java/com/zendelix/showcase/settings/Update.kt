package com.zendelix.showcase.settings

/** The first start after an update from an older build number. */
class Update(val oldAppVersionCode: Int, val newAppVersionCode: Int) : VersionState() {
    fun previousVersionCode(): Int = oldAppVersionCode

    fun currentVersionCode(): Int = newAppVersionCode
}
