/*
 * Immutable value holding four request parameters. Nothing here validates them or replaces the -1
 * minimum interval; the distance is in meters.
 */
package unnamed;

/**
 * What buildLocationRequest turns into a LocationRequest. A minIntervalMillis of -1 means the
 * interval itself.
 */
public final class LocationSettings {
    public final long intervalMillis;
    public final int quality;
    public final long minIntervalMillis;
    public final float minDistanceMeters;

    public LocationSettings(long intervalMillis, int quality, long minIntervalMillis, float minDistanceMeters) {
        this.intervalMillis = intervalMillis;
        this.quality = quality;
        this.minIntervalMillis = minIntervalMillis;
        this.minDistanceMeters = minDistanceMeters;
    }
}
