/*
 * Tests the mosque/location channel against a shadow LocationManager. It covers permission and
 * provider state, the cached answer, live updates with the accuracy threshold, timeouts and the
 * degraded flag, the one-request-at-a-time rule, the permission dialog, and teardown when the
 * activity is destroyed. Each reply is a one-element JSON array holding a result object with a
 * status and, when ok, the position fields. Location reports and time both pass through the main
 * looper, so tests advance it to move a request along.
 */
package com.telrovex.mosque_prayer_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // Only the GPS provider is turned on here, so service state follows it alone.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private MainActivity start(boolean granted) {
        if (granted) {
            // Granted before the activity is built, so the activity sees the permission from its
            // first call.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Location fix(float accuracy, long ageMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(21.42);
        location.setLongitude(39.83);
        location.setAccuracy(accuracy);
        // Wall time and elapsed realtime are both set back by ageMs; for example 60,000 gives a
        // location one minute old on both clocks.
        location.setTime(System.currentTimeMillis() - ageMs);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
        return location;
    }

    private static JSONObject reply(List<String> replies) throws Exception {
        // Exactly one reply is required, which also proves a request is never answered twice.
        assertEquals(1, replies.size());
        return new JSONArray(replies.get(0)).getJSONObject(0);
    }

    // Updates are asked for at most every 800 ms, so each fix is followed by a second.
    private void report(Location location) {
        locations.simulateLocation(location);
        advance(1_000L);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void permissionAndServiceStateAreReported() {
        MainActivity activity = start(true);
        // hasPermission and isServiceEnabled follow the granted permission and the GPS provider's
        // switch.
        assertEquals("[true]", DartUi.call(activity, "mosque/location", "hasPermission", "null").get(0));
        assertEquals("[true]", DartUi.call(activity, "mosque/location", "isServiceEnabled", "null").get(0));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("[false]", DartUi.call(activity, "mosque/location", "isServiceEnabled", "null").get(0));
    }

    @Test
    public void freshCachedFixAnswersAtOnce() throws Exception {
        // A cached GPS location one minute old and 40 m accurate.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40f, 60_000L));
        JSONObject answer = reply(DartUi.call(start(true), "mosque/location", "getCurrentLocation", "{}"));
        // Answered within the call's single idle, before any update is asked for, and reported as
        // not degraded.
        assertEquals("ok", answer.getString("status"));
        assertEquals(21.42, answer.getDouble("lat"), 1e-9);
        assertEquals("gps", answer.getString("provider"));
        assertEquals(false, answer.getBoolean("degraded"));
    }

    @Test
    public void updatesKeepTheBestFixAndEndOnAnAccurateOne() throws Exception {
        MainActivity activity = start(true);
        List<String> replies = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{\"maxAccuracyM\": 50}");
        report(fix(300f, 0L));
        report(fix(800f, 0L));
        // A smaller accuracy value is better, so the 800 m report does not replace the 300 m one.
        assertEquals(300f, activity.locationTracker.bestLocation.getAccuracy(), 0f);
        // Neither report meets the 50 m threshold, so the request keeps waiting.
        assertTrue(replies.isEmpty());
        // 20 m meets the threshold and ends the request with that location.
        report(fix(20f, 0L));
        JSONObject answer = reply(replies);
        assertEquals("ok", answer.getString("status"));
        assertEquals(20.0, answer.getDouble("accuracy"), 0);
        assertEquals(false, answer.getBoolean("degraded"));
    }

    @Test
    public void timeoutAnswersWithTheBestFixDegradedOrTimeout() throws Exception {
        MainActivity activity = start(true);
        // timeoutMs 120000 is clamped to 90000.
        List<String> replies = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{\"timeoutMs\": 120000}");
        advance(89_000L);
        assertTrue(replies.isEmpty());
        // After 90 s with no location at all, the answer is timeout.
        advance(1_000L);
        assertEquals("timeout", reply(replies).getString("status"));

        replies = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{\"timeoutMs\": 500, \"maxAccuracyM\": 0}");
        // maxAccuracyM 0 falls back to 150 m: a 200 m fix does not end the request.
        report(fix(200f, 0L));
        // timeoutMs 500 is clamped to 3000.
        advance(1_900L);
        assertTrue(replies.isEmpty());
        advance(100L);
        JSONObject answer = reply(replies);
        assertEquals("ok", answer.getString("status"));
        // At the timeout the best location, 200 m, is returned as ok but degraded.
        assertEquals(true, answer.getBoolean("degraded"));
    }

    @Test
    public void secondCallWhileWaitingIsBusyAndReplyIsSentOnce() throws Exception {
        MainActivity activity = start(true);
        List<String> first = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}");
        // A second call while one is waiting is answered busy at once.
        assertEquals("busy", reply(DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}")).getString("status"));
        // The 10 m report ends the first request. The 5 m report and 30 s more must not produce a
        // second reply, which reply() checks.
        report(fix(10f, 0L));
        report(fix(5f, 0L));
        advance(30_000L);
        assertEquals("ok", reply(first).getString("status"));
    }

    @Test
    public void fixOver500MetresIsAlwaysDegraded() throws Exception {
        MainActivity activity = start(true);
        List<String> replies = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{\"maxAccuracyM\": 1000}");
        // 600 m is within the 1,000 m threshold, so the request ends at once, but beyond 500 m the
        // result is marked degraded anyway.
        report(fix(600f, 0L));
        JSONObject answer = reply(replies);
        assertEquals("ok", answer.getString("status"));
        assertEquals(true, answer.getBoolean("degraded"));
    }

    @Test
    public void serviceOffAnswersCachedFixDegradedOrServiceOff() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start(true);
        // With GPS off and nothing cached, the answer is service_off.
        assertEquals("service_off", reply(DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}")).getString("status"));
        // A cached location ten minutes old and 400 m accurate is returned as ok but degraded
        // while the service is off.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(400f, 10 * 60_000L));
        JSONObject answer = reply(DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}"));
        assertEquals("ok", answer.getString("status"));
        assertEquals(true, answer.getBoolean("degraded"));
    }

    @Test
    public void noLocationManagerIsUnsupported() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).removeSystemService(Context.LOCATION_SERVICE);
        MainActivity activity = controller.setup().get();
        assertEquals("unsupported", reply(DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}")).getString("status"));
    }

    @Test
    public void withoutPermissionTheRequestWaitsForTheUsersAnswer() throws Exception {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // An activity has one permission request at a time, so each answer gets its own.
        MainActivity activity = start(false);
        List<String> replies = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}");
        // The call triggers a permission request with code 7451 and leaves the reply pending.
        assertEquals(7451, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(replies.isEmpty());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
        // Empty arrays stand for a dismissed dialog; with the rationale still allowed, the answer
        // is denied.
        activity.onRequestPermissionsResult(7451, new String[0], new int[0]);
        assertEquals("denied", reply(replies).getString("status"));

        activity = start(false);
        replies = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}");
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine, false);
        // -1 is PERMISSION_DENIED; once no rationale may be shown, the answer is denied_forever.
        activity.onRequestPermissionsResult(7451, new String[]{fine}, new int[]{-1});
        assertEquals("denied_forever", reply(replies).getString("status"));

        activity = start(false);
        replies = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}");
        shadowOf(app).grantPermissions(fine);
        // 0 is PERMISSION_GRANTED. After the grant, updates start and the 30 m report answers ok.
        activity.onRequestPermissionsResult(7451, new String[]{fine}, new int[]{0});
        report(fix(30f, 0L));
        assertEquals("ok", reply(replies).getString("status"));
    }

    @Test
    public void unansweredPermissionRequestTimesOutAfter30Seconds() throws Exception {
        // Even with a 90 s timeout, the wait for the user's answer ends at 30 s.
        List<String> replies = DartUi.call(start(false), "mosque/location", "getCurrentLocation", "{\"timeoutMs\": 90000}");
        advance(29_000L);
        assertTrue(replies.isEmpty());
        advance(1_000L);
        assertEquals("timeout", reply(replies).getString("status"));
    }

    @Test
    public void clearScheduledNotificationsEmptiesThePreferences() {
        app.getSharedPreferences("scheduled_notifications", 0).edit().putString("fajr", "x").commit();
        // The call replies true and empties the scheduled_notifications preferences.
        assertEquals("[true]", DartUi.call(start(true), "mosque/location", "clearScheduledNotifications", "null").get(0));
        assertTrue(app.getSharedPreferences("scheduled_notifications", 0).getAll().isEmpty());
    }

    @Test
    public void unknownMethodAndDestroyedActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = controller.setup().get();
        // An unknown method gets a null reply, shown as not implemented.
        assertEquals("not implemented", DartUi.call(activity, "mosque/location", "nope", "null").get(0));
        List<String> waiting = DartUi.call(activity, "mosque/location", "getCurrentLocation", "{}");
        // Destroying the activity answers the waiting request with an error status and the message
        // activity destroyed.
        controller.destroy();
        JSONObject answer = reply(waiting);
        assertEquals("error", answer.getString("status"));
        assertEquals("activity destroyed", answer.getString("message"));
        // After destroy, all three channels reply not implemented. Since isEnabled is a keep_alive
        // method, this shows the handlers were removed.
        for (String channel : new String[]{"mosque/location", "mosque/adhan", "mosque/keep_alive"}) {
            assertEquals("not implemented", DartUi.call(activity, channel, "isEnabled", "null").get(0));
        }
    }
}
