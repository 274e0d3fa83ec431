/*
 * Sealed root of the states VersionInfo derives from the saved build number.
 */
package com.zendelix.showcase.settings

sealed class VersionState
