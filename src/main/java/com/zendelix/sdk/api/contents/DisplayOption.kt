package com.zendelix.sdk.api.contents

/** How much of a content object to load: its snippet or all of it. */
enum class DisplayOption(val rawValue: String) {
    SNIPPET("snippet"),
    VERBOSE("verbose"),
}
