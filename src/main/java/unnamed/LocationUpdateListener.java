/*
 * Narrows the live fixes for one pending request and ends the request once a fix is good enough.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

/**
 * Takes each fix for the pending request: the most accurate one is kept as bestLocation, and a fix
 * within maxAccuracyM ends the request.
 */
public final class LocationUpdateListener implements LocationListener {
    public final LocationService service;

    public LocationUpdateListener(LocationService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationService service = this.service;
        // Fixes that arrive after the request has finished are ignored and change nothing.
        if (service.finished.get()) {
            return;
        }
        Location best = service.bestLocation;
        // A strictly smaller accuracy radius replaces the kept fix; on a tie the earlier fix
        // stays.
        if (best == null || location.getAccuracy() < best.getAccuracy()) {
            service.bestLocation = location;
        }
        // getAccuracy is a radius in meters, so smaller is better. With maxAccuracyM 50, a fix of
        // 30 ends the request, while a fix of 80 is only kept as a candidate.
        if (location.getAccuracy() <= service.maxAccuracyM) {
            LocationService.finishWith(service, "ok", location, null, 12);
        }
    }
}
