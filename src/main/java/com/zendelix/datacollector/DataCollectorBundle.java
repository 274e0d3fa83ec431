package com.zendelix.datacollector;

/**
 * One snapshot of the tracking statistics: distances and heights in metres, speeds in metres per second, times in milliseconds.
 */
public class DataCollectorBundle {

    private double totalAscent;
    private double totalDescent;
    private double totalDistance;
    private double movedDistance;
    private double minAltitude;
    private double maxAltitude;
    private double currentAltitude;
    private double currentSpeed;
    private double maxSpeed;
    private double averageSpeed;
    private double totalAverageSpeed;
    private double acceleration;
    private double minutesPerMeter;
    private double averageMinutesPerMeter;
    private double metersPerMinute;
    private double averageMetersPerMinute;
    private double climbRate;
    private float bearing;
    private long trackedMilliseconds;
    private long recordedMilliseconds;
    private long movedMilliseconds;
    private long pausedMilliseconds;
    private long pausedSinceMilliseconds;
    private float gpsAccuracy;
    private int gpsSignalStrength;
    private double averageHeartRate = Double.NaN;
    private double maxHeartRate = Double.NaN;
    private double latitude;
    private double longitude;
    private boolean lowSpeed;
    private boolean moving;

    public double getTotalAscent() {
        return totalAscent;
    }

    public void setTotalAscent(double totalAscent) {
        this.totalAscent = totalAscent;
    }

    public double getTotalDescent() {
        return totalDescent;
    }

    public void setTotalDescent(double totalDescent) {
        this.totalDescent = totalDescent;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public double getMovedDistance() {
        return movedDistance;
    }

    public void setMovedDistance(double movedDistance) {
        this.movedDistance = movedDistance;
    }

    public double getMinAltitude() {
        return minAltitude;
    }

    public void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public double getCurrentAltitude() {
        return currentAltitude;
    }

    public void setCurrentAltitude(double currentAltitude) {
        this.currentAltitude = currentAltitude;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public double getTotalAverageSpeed() {
        return totalAverageSpeed;
    }

    public void setTotalAverageSpeed(double totalAverageSpeed) {
        this.totalAverageSpeed = totalAverageSpeed;
    }

    public double getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(double acceleration) {
        this.acceleration = acceleration;
    }

    public double getMinutesPerMeter() {
        return minutesPerMeter;
    }

    public void setMinutesPerMeter(double minutesPerMeter) {
        this.minutesPerMeter = minutesPerMeter;
    }

    public double getAverageMinutesPerMeter() {
        return averageMinutesPerMeter;
    }

    public void setAverageMinutesPerMeter(double averageMinutesPerMeter) {
        this.averageMinutesPerMeter = averageMinutesPerMeter;
    }

    public double getMetersPerMinute() {
        return metersPerMinute;
    }

    public void setMetersPerMinute(double metersPerMinute) {
        this.metersPerMinute = metersPerMinute;
    }

    public double getAverageMetersPerMinute() {
        return averageMetersPerMinute;
    }

    public void setAverageMetersPerMinute(double averageMetersPerMinute) {
        this.averageMetersPerMinute = averageMetersPerMinute;
    }

    public double getClimbRate() {
        return climbRate;
    }

    public void setClimbRate(double climbRate) {
        this.climbRate = climbRate;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public long getTrackedMilliseconds() {
        return trackedMilliseconds;
    }

    public void setTrackedMilliseconds(long trackedMilliseconds) {
        this.trackedMilliseconds = trackedMilliseconds;
    }

    public long getRecordedMilliseconds() {
        return recordedMilliseconds;
    }

    public void setRecordedMilliseconds(long recordedMilliseconds) {
        this.recordedMilliseconds = recordedMilliseconds;
    }

    public long getMovedMilliseconds() {
        return movedMilliseconds;
    }

    public void setMovedMilliseconds(long movedMilliseconds) {
        this.movedMilliseconds = movedMilliseconds;
    }

    public long getPausedMilliseconds() {
        return pausedMilliseconds;
    }

    public void setPausedMilliseconds(long pausedMilliseconds) {
        this.pausedMilliseconds = pausedMilliseconds;
    }

    public long getPausedSinceMilliseconds() {
        return pausedSinceMilliseconds;
    }

    public void setPausedSinceMilliseconds(long pausedSinceMilliseconds) {
        this.pausedSinceMilliseconds = pausedSinceMilliseconds;
    }

    public float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public int getGpsSignalStrength() {
        return gpsSignalStrength;
    }

    public void setGpsSignalStrength(int gpsSignalStrength) {
        this.gpsSignalStrength = gpsSignalStrength;
    }

    public double getAverageHeartRate() {
        return averageHeartRate;
    }

    public void setAverageHeartRate(double averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    public double getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(double maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isLowSpeed() {
        return lowSpeed;
    }

    public void setLowSpeed(boolean lowSpeed) {
        this.lowSpeed = lowSpeed;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }
}
