/*
 * Singleton state for a saved build number that is not older than this build.
 */
package com.zendelix.showcase.settings

object UpToDate : VersionState()
