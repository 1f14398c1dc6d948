/*
 * Runs a scripted session rather than checking anything. It prepares the device, sets up
 * MainActivity, then carries out the file's steps one by one. After each step it idles the main
 * looper and runs any services the app asked for, printing replies, notifications and alarms to
 * standard output. Service controllers are kept per class for the whole run, so a later start
 * request reaches the same instance with a startId that keeps rising.
 */
package com.telrovex.mosque_prayer_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: plays the Android host around MainActivity. Not a test (surefire's default includes
 * skip it); run it with -Dtest=Launch -Dcalls=FILE. Each line of FILE is one step:
 * "CHANNEL METHOD JSON-ARGS" sends a call as the Dart UI would and prints the reply when it comes;
 * "fire" delivers the next alarm at its time; "boot" reboots (alarms are lost) and sends
 * BOOT_COMPLETED; "fix LAT LNG ACCURACY" has the GPS report a position; "answer grant" or "answer
 * deny" is the user's answer to the app's permission request; "destroy" has the system destroy
 * MainActivity. The device grants the notification
 * and exact alarm permissions, has gps and network on, and plays any sound for 3 s.
 * Services that the app starts are run by the host after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on its first start and reused, so stop intents
     * reach the running instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Shared across all services and only increases, since each start is numbered.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Each line of the file named by the calls property is one step.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // At most three parts, so JSON args containing spaces stay whole; for example,
            // mosque/adhan scheduleTestAlarm {"delaySeconds": 5} splits into channel, method and
            // the whole JSON object.
            String[] step = line.trim().split("\\s+", 3);
            // A blank line splits into one empty string, so it is skipped here along with lines
            // starting with #.
            if (step[0].isEmpty() || step[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (step[0].equals("fire")) {
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
                if (alarm == null) {
                    System.out.println("no alarm registered");
                    continue;
                }
                // The clock only moves forward: an alarm already due fires at the current time
                // rather than rewinding the clock.
                SystemClock.setCurrentTimeMillis(Math.max(alarm.triggerAtTime, System.currentTimeMillis()));
                // Sending the stored PendingIntent is what AlarmManager would do at the trigger
                // time.
                alarm.operation.send();
                idleAndRunServices();
                printNotifications();
            } else if (step[0].equals("boot")) {
                // Cancelling every registration imitates a reboot, so only what the boot receiver
                // re-registers remains.
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    app.getSystemService(AlarmManager.class).cancel(alarm.operation);
                }
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                idleAndRunServices();
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // A showIntent is present only on alarm-clock registrations, which is how the
                    // two kinds are told apart.
                    System.out.println("alarm " + shadowOf(alarm.operation).getSavedIntent().getAction()
                            + " at " + alarm.triggerAtTime + (alarm.showIntent != null ? " (alarm clock)" : " (inexact)"));
                }
            } else if (step[0].equals("destroy")) {
                // A request still waiting is answered with an error when the activity goes, as
                // LocationChannelTest shows.
                controller.destroy();
                idleAndRunServices();
            } else if (step[0].equals("answer")) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null) {
                    System.out.println("no permission request");
                    continue;
                }
                boolean grant = step[1].equals("grant");
                // New int arrays hold zeros, and 0 is PERMISSION_GRANTED, so a grant needs no
                // fill.
                int[] results = new int[request.requestedPermissions.length];
                if (grant) {
                    // Granting in the shadow too makes later permission checks agree with the
                    // answer.
                    shadowApp.grantPermissions(request.requestedPermissions);
                } else {
                    // After a first denial the system lets the app show its rationale.
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_FINE_LOCATION, true);
                }
                // Delivered as the system would, with the request's own code and permissions.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                idleAndRunServices();
            } else if (step[0].equals("fix")) {
                // Split again without a limit, since the three-part split would leave the
                // longitude and accuracy joined.
                String[] values = line.trim().split("\\s+");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(values[1]));
                fix.setLongitude(Double.parseDouble(values[2]));
                fix.setAccuracy(Float.parseFloat(values[3]));
                // Stamped with the current time so the position is not treated as stale.
                fix.setTime(System.currentTimeMillis());
                shadowOf(locationManager).simulateLocation(fix);
                idleAndRunServices();
            } else {
                String label = step[0] + " " + step[1];
                // A step with no args sends JSON null.
                String args = step.length > 2 ? step[2] : "null";
                // The reply may come during a later step; the label ties it to its call.
                DartUi.send(activity, step[0], step[1], args, reply -> System.out.println(label + " -> " + reply));
                idleAndRunServices();
            }
        }
        // Let waiting replies and timers finish, as two minutes on the clock would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        idleAndRunServices();
    }

    /**
     * Idles first so broadcasts and posted work can ask for services. The loop goes on while
     * starts keep arriving, because a running service may start another.
     */
    private void idleAndRunServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService((Class) type, intent).create();
                services.put(type, controller);
            }
            System.out.println("service started: " + type.getSimpleName());
            controller.withIntent(intent).startCommand(0, ++startId);
            // Lets work the service posted during its start run before the next request is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * One line per posted notification: channel, title, text, then each action's title.
     */
    private void printNotifications() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder line = new StringBuilder("notification [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) {
                for (Notification.Action action : n.actions) {
                    line.append(" [action: ").append(action.title).append("]");
                }
            }
            System.out.println(line);
        }
    }
}
