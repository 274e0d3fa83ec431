// Stand-in for the map renderer's download status of an offline region (see OfflineRegion).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public int getDownloadState() { return downloadState; }

    public long getCompletedResourceCount() { return completedResourceCount; }

    public long getRequiredResourceCount() { return requiredResourceCount; }

    public boolean isComplete() { return completedResourceCount >= requiredResourceCount; }
}
