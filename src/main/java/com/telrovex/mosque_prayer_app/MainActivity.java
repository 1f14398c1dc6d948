/*
 * Connects two method channels, "mosque/adhan" and "mosque/keep_alive", each to its own
 * AdhanController, and creates a LocationService on the same messenger. On destroy it answers any
 * waiting location request with an error, stops location updates and detaches every channel
 * handler. Permission results with request code 7451 go to the waiting location request, which
 * then ends with a denial status or starts location updates.
 */
package com.telrovex.mosque_prayer_app;

import android.Manifest;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import unnamed.AdhanController;
import unnamed.BaseActivity;
import unnamed.LocationService;
import unnamed.MethodChannel;
import unnamed.MethodResultWrapper;
import unnamed.PermissionRequester;
import unnamed.PluginRegistration;

public final class MainActivity extends BaseActivity {
    /**
     * Kept so onDestroy can detach their handlers.
     */
    public PluginRegistration adhanRegistration;
    public PluginRegistration keepAliveRegistration;
    public LocationService locationTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationTracker = new LocationService(this, messenger);
        adhanRegistration = new MethodChannel(messenger, "mosque/adhan")
                .setMethodCallHandler(new AdhanController(this, "mosque/adhan"));
        keepAliveRegistration = new MethodChannel(messenger, "mosque/keep_alive")
                .setMethodCallHandler(new AdhanController(this, "mosque/keep_alive"));
    }

    @Override
    public void onDestroy() {
        // 页面销毁时结束未完成的定位请求，并释放定位资源。
        LocationService pending = locationTracker;
        if (pending != null) {
            // A caller still waiting for a location gets status "error" with message "activity
            // destroyed"; clearing the field ensures it is answered only once.
            MethodResultWrapper result = pending.pendingResult;
            if (result != null) {
                Pair[] pairs = {new Pair("status", "error"), new Pair("message", "activity destroyed")};
                // LinkedHashMap keeps insertion order, so "status" comes before "message" in the
                // reply.
                Map<Object, Object> response = new LinkedHashMap<>(MapsKt.mapCapacity(2));
                for (int i = 0; i < 2; i++) {
                    Pair pair = pairs[i];
                    response.put(pair.getFirst(), pair.getSecond());
                }
                result.success(response);
                pending.pendingResult = null;
            }
            // The finished flag is set even when no result was waiting.
            pending.finished.set(true);
            ArrayList<?> activeProviders = pending.activeProviders;
            LocationManager locationManager = pending.locationManager;
            // removeUpdates runs only when providers were registered; clearing the list means
            // updates are not removed a second time.
            if (locationManager != null && !activeProviders.isEmpty()) {
                try {
                    locationManager.removeUpdates(pending.locationListener);
                } catch (Exception ignored) {
                }
                activeProviders.clear();
            }
            // Drops every message still queued on the tracker's handler.
            pending.handler.removeCallbacksAndMessages(null);
            try {
                pending.channel.setMethodCallHandler(null);
            } catch (Exception ignored) {
            }
        }
        locationTracker = null;
        if (adhanRegistration != null) {
            adhanRegistration.channel.setMethodCallHandler(null);
        }
        adhanRegistration = null;
        if (keepAliveRegistration != null) {
            keepAliveRegistration.channel.setMethodCallHandler(null);
        }
        keepAliveRegistration = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Objects.requireNonNull(permissions);
        Objects.requireNonNull(grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        LocationService pendingTracker = locationTracker;
        // Ignores other request codes and the case where no location request is waiting.
        if (pendingTracker == null || requestCode != 7451 || pendingTracker.pendingResult == null) {
            return;
        }

        // An empty grant array, which Android delivers when the request is interrupted, or a
        // still-missing permission counts as a denial. It is reported as "denied" when a rationale
        // would still be shown, and as "denied_forever" otherwise.
        if (grantResults.length == 0 || !pendingTracker.hasLocationPermission()) {
            String status = PermissionRequester.shouldShowRationale(pendingTracker.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    ? "denied"
                    : "denied_forever";
            LocationService.finishWith(pendingTracker, status, null, null, 14);
            return;
        }

        // With the permission granted, the waiting request moves on to live location updates.
        pendingTracker.startLocationUpdates();
    }
}
