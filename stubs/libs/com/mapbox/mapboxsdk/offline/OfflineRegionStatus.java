// Stand-in for the map renderer's download status of an offline region (see OfflineRegion).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public boolean isComplete() { return completedResourceCount >= requiredResourceCount; }
}
