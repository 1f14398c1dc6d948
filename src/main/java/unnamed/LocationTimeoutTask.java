/*
 * Scheduled fallback that ends a pending location or permission wait through
 * LocationService.finishWith.
 */
package unnamed;

import android.location.Location;

/**
 * Kind 0 ends a location request after timeoutMs with the best fix so far, marked degraded, or
 * with "timeout" when there is none. Any other kind ends an unanswered permission request with
 * "timeout".
 */
public final class LocationTimeoutTask implements Runnable {
    /**
     * Read only when run fires, so it sees whatever fixes arrived before the timeout.
     */
    public final LocationService service;
    public final int kind;

    public LocationTimeoutTask(LocationService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // A fix from live updates wins over the last known one, even if the last known fix
                // was more accurate.
                Location best = service.bestLocation != null ? service.bestLocation : service.lastKnownLocation;
                if (best != null) {
                    LocationService.finishWith(service, "ok", best, null, 8);
                } else {
                    LocationService.finishWith(service, "timeout", null, null, 14);
                }
                return;
            default:
                LocationService.finishWith(service, "timeout", null, null, 14);
        }
    }
}
