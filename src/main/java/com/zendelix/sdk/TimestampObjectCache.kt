package com.zendelix.sdk

import java.util.Collections

/**
 * An [ObjectCache] whose entries are valid for one last-modified timestamp per id.
 */
public abstract class TimestampObjectCache : ObjectCache() {

    /** The current last-modified timestamp of each id, as known from the server. */
    public val timestampMapping: MutableMap<String, String?> = Collections.synchronizedMap(HashMap())
}
