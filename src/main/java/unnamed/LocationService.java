/*
 * Serves the "mosque/location" method channel: it reports location permission and service state,
 * clears a preferences file, and answers one current-location request at a time. A request stores
 * its result in pendingResult and sets finished to false. It is then answered at once (no location
 * manager, a good cached fix, service off), or it asks for permission, or it registers the
 * listener on several providers and posts a timeout task to the main-thread handler. finishWith is
 * the single exit: its compare-and-set on finished lets only the first completion reply, and it
 * unregisters the listener, drops posted callbacks and builds the reply map.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.telrovex.mosque_prayer_app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationService implements MethodCallHandler {
   public final Activity activity;
   public final MethodChannel channel;
   public final Handler handler;
   public final LocationManager locationManager;

   /**
    * Most accurate cached fix seen since the current request began; updateLastKnownLocation only
    * ever replaces it with a smaller accuracy radius.
    */
   public Location bestLocation;
   public final LocationUpdateListener locationListener;
   public Location lastKnownLocation;

   /**
    * Defaults only; each getCurrentLocation call overwrites both fields with clamped or fallback
    * values.
    */
   public long timeoutMs;
   public float maxAccuracyM;
   /**
    * Providers the listener is actually registered on; finishWith calls removeUpdates only when
    * this list is non-empty.
    */
   public final ArrayList activeProviders;
   /**
    * True means no request is open. It starts true, so a completion that arrives before any
    * request returns without replying.
    */
   public final AtomicBoolean finished;

   public MethodResultWrapper pendingResult;

   public LocationService(MainActivity mainActivity, BinaryMessenger binaryMessenger) {
      this.activity = mainActivity;
      MethodChannel methodChannel = new MethodChannel(binaryMessenger, "mosque/location");
      methodChannel.setMethodCallHandler(this);
      this.channel = methodChannel;

      Object object = mainActivity.getSystemService("location");
      this.locationManager = (LocationManager)(object instanceof LocationManager ? object : null);

      this.handler = new Handler(Looper.getMainLooper());
      this.timeoutMs = 25_000L;
      this.maxAccuracyM = 150f;
      this.activeProviders = new ArrayList();
      this.finished = new AtomicBoolean(true);
      this.locationListener = new LocationUpdateListener(this);
   }

   // Completes the pending request at most once. Bits of defaultsMask:
   // 2 = no location, 4 = not degraded, 8 = no message.
   public static void finishWith(LocationService service, String status, Location location, String message, int defaultsMask) {
      // Examples: mask 14 drops the location and message and leaves deg false; mask 12 keeps the
      // location with deg false; mask 8 keeps the location with deg true; mask 6 keeps the message
      // but drops the location.
      Location loc = (defaultsMask & 2) != 0 ? null : location;
      boolean deg = (defaultsMask & 4) == 0;
      if ((defaultsMask & 8) != 0) message = null;
      // A timeout, a listener update or a permission path may each try to finish; after the first,
      // finished is already true and later calls stop here.
      if (!service.finished.compareAndSet(false, true)) return;

      ArrayList activeProviders = service.activeProviders;
      LocationManager locationManager = service.locationManager;
      if (locationManager != null && !activeProviders.isEmpty()) {
         try {
            locationManager.removeUpdates(service.locationListener);
         } catch (Exception ignore) {}
         activeProviders.clear();
      }
      // Passing null removes every pending runnable on this handler, so neither timeout task can
      // fire after completion.
      service.handler.removeCallbacksAndMessages(null);

      MethodResultWrapper result = service.pendingResult;
      // Cleared before replying so the next getCurrentLocation is not answered "busy".
      service.pendingResult = null;

      HashMap map = new HashMap();
      map.put("status", status);
      // A fix with an accuracy radius over 500 m is flagged degraded even when the mask says
      // otherwise.
      boolean isDegraded = deg || (loc != null && loc.getAccuracy() > 500f);
      map.put("degraded", isDegraded);
      if (message != null) map.put("message", message);

      if (loc != null) {
         map.put("lat", loc.getLatitude());
         map.put("lng", loc.getLongitude());
         map.put("accuracy", (double)loc.getAccuracy());
         String provider = loc.getProvider();
         map.put("provider", provider == null ? "" : provider);
         // ageMs is milliseconds since the fix was taken, sent as a double.
         map.put("ageMs", (double)(System.currentTimeMillis() - loc.getTime()));
         map.put("mocked", loc.isFromMockProvider());
      }

      if (result != null) {
         result.success(map);
      }
   }

   public final void startLocationUpdates() {
      LocationManager lm = locationManager;
      if (lm == null) {
         finishWith(this, "unsupported", null, null, 14);
         return;
      }
      updateLastKnownLocation();

      Location last = lastKnownLocation;
      long now = System.currentTimeMillis();
      // Fast path: for example, a 40 m fix taken 90 s ago with the default 150 m limit passes both
      // checks (at most maxAccuracyM and at most 120,000 ms old) and is returned as "ok" without
      // registering any updates.
      if (last != null && last.getAccuracy() <= maxAccuracyM && now - last.getTime() <= 120_000L) {
         finishWith(this, "ok", last, null, 12);
         return;
      }

      // passive is always added last; if isProviderEnabled throws, the list keeps only the
      // providers added before the failure.
      ArrayList<String> providers = new ArrayList<>();
      try {
         if (lm.isProviderEnabled("gps")) providers.add("gps");
         if (lm.isProviderEnabled("network")) providers.add("network");
         providers.add("passive");
      } catch (Exception ignore) {}

      for (String provider : providers) {
         try {
            // Asks for updates at least every 800 ms with no minimum distance, delivered on the
            // main looper.
            lm.requestLocationUpdates(provider, 800L, 0f, locationListener, Looper.getMainLooper());
            activeProviders.add(provider);
         } catch (Exception ignore) {}
      }

      // Posts a LocationTimeoutTask with code 0 that runs after timeoutMs unless finishWith
      // removes it first.
      handler.postDelayed(new LocationTimeoutTask(this, 0), timeoutMs);
   }

   public final boolean hasLocationPermission() {
      boolean fine = PermissionRequester.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
      boolean coarse = PermissionRequester.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
      // Either the fine or the coarse grant is enough.
      return fine || coarse;
   }

   public final void updateLastKnownLocation() {
      LocationManager lm = locationManager;
      if (lm == null) return;
      long now = System.currentTimeMillis();
      Location best = null;

      for (String provider : lm.getAllProviders()) {
         Location loc = null;
         try { loc = lm.getLastKnownLocation(provider); } catch (Exception ignore) {}
         // Skips missing fixes and fixes more than 30 minutes (1,800,000 ms) old.
         if (loc == null || now - loc.getTime() > 30L * 60_000L) continue;
         // Keeps the smallest accuracy radius; when two are equal, the newer fix wins.
         if (best == null || loc.getAccuracy() < best.getAccuracy() || (loc.getAccuracy() == best.getAccuracy() && loc.getTime() > best.getTime())) {
            best = loc;
         }
      }
      // lastKnownLocation is overwritten, possibly with null, while bestLocation below is only
      // improved.
      lastKnownLocation = best;
      if (best != null && (bestLocation == null || best.getAccuracy() < bestLocation.getAccuracy())) {
         bestLocation = best;
      }
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodResult result) {
      switch (call.method) {
         case "hasPermission":
            result.success(hasLocationPermission());
            return;
         case "isServiceEnabled":
            boolean enabled = false;
            LocationManager lm = locationManager;
            if (lm != null) {
               try {
                  // Exceptions from the provider check leave the answer false.
                  enabled = lm.isProviderEnabled("gps") || lm.isProviderEnabled("network");
               } catch (Exception ignore) {}
            }
            result.success(enabled);
            return;
         case "getCurrentLocation":
            Number timeoutArg = (Number)call.argument("timeoutMs");
            long timeout = timeoutArg != null ? timeoutArg.longValue() : 25_000L;
            Number accuracyArg = (Number)call.argument("maxAccuracyM");
            float maxAcc = accuracyArg != null ? accuracyArg.floatValue() : 150f;

            // A second request while one is pending gets "busy" and leaves the active one
            // untouched.
            if (pendingResult != null) {
               Map busy = Collections.singletonMap("status", "busy");
               result.success(busy);
               return;
            }
            pendingResult = (MethodResultWrapper)result;
            // Clamps the timeout to 3,000–90,000 ms: 1,000 becomes 3,000 and 120,000 becomes
            // 90,000.
            if (timeout < 3000L) {
               timeout = 3000L;
            } else if (timeout > 90000L) {
               timeout = 90000L;
            }
            this.timeoutMs = timeout;
            // A zero or negative limit falls back to 150 m.
            this.maxAccuracyM = maxAcc > 0f ? maxAcc : 150f;
            this.bestLocation = null;
            this.lastKnownLocation = null;
            // Opens the one-shot completion; any finishWith before this line would have been
            // ignored.
            finished.set(false);

            LocationManager lm2 = locationManager;
            if (lm2 == null) { finishWith(this, "unsupported", null, null, 14); return; }
            if (!hasLocationPermission()) {
               try {
                  // Asks for both permissions with request code 7451, then posts a
                  // LocationTimeoutTask with code 1 that runs after 30,000 ms.
                  PermissionRequester.requestPermissions(activity,
                     new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 7451);
                  handler.postDelayed(new LocationTimeoutTask(this, 1), 30_000L);
               } catch (Exception e) {
                  finishWith(this, "denied", null, e.getMessage(), 6);
               }
               return;
            }
            boolean serviceOn;
            try {
               serviceOn = lm2.isProviderEnabled("gps") || lm2.isProviderEnabled("network");
            } catch (Exception ignore) {
               serviceOn = false;
            }
            if (serviceOn) {
               startLocationUpdates();
               return;
            }
            // With location services off, it falls back to any cached fix under 30 minutes old
            // whatever its accuracy; mask 8 reports it as degraded.
            updateLastKnownLocation();
            Location cached = lastKnownLocation;
            if (cached != null) finishWith(this, "ok", cached, null, 8);
            else finishWith(this, "service_off", null, null, 14);
            return;
         case "clearScheduledNotifications":
            try {
               // Removes every entry in the "scheduled_notifications" preferences; if anything
               // throws, it replies false instead.
               activity.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE).edit().clear().apply();
               result.success(true);
            } catch (Exception e) {
               result.success(false);
            }
            return;
         default:
            result.notImplemented();
      }
   }
}
