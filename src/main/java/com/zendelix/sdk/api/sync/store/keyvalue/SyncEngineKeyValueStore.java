package com.zendelix.sdk.api.sync.store.keyvalue;

import java.util.List;

/**
 * String key-values (backend id to last known server timestamp) and timestamped id lists of
 * recently updated and recently locally deleted objects.
 */
public interface SyncEngineKeyValueStore {
    List<KeyValuePair> getKeyValuePairs();

    boolean setKeyValuePairs(List<KeyValuePair> keyValuePairs);

    boolean removeValuesForKeys(List<String> keys);

    boolean addLocalDeletedId(String id);

    boolean addLocalDeletedIds(List<String> ids);

    List<String> recentlyLocalDeletedIds();

    boolean removeRecentlyLocalDeletedId(String id);

    boolean removeRecentlyLocalDeletedIds(List<String> ids);

    boolean removeRecentlyLocalDeletedIds(long olderThanMillis);

    boolean addUpdatedId(String id);

    boolean addUpdatedIds(List<String> ids);

    List<String> recentlyUpdatedIds();

    boolean removeRecentlyUpdatedIds(long olderThanMillis);

    boolean removeRecentlyUpdatedIds(List<String> ids);
}
