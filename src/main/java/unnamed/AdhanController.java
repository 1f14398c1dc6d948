/*
 * Decodes method calls from the Dart UI and turns them into alarm-scheduler calls, preference
 * writes and service starts. onMethodCall picks a branch from the channel name the controller was
 * built with. For the adhan channel, each alarm map becomes an AdhanAlert before the whole list
 * goes to AdhanAlarmScheduler. For the keep-alive channel, the flag is written to preferences
 * first, and the service is then started or stopped to match it. The static helpers are callable
 * without a controller, so other components can read the flag or start the services with only a
 * Context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telrovex.mosque_prayer_app.AdhanAlarmService;
import com.telrovex.mosque_prayer_app.KeepAliveService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves the "mosque/adhan" and "mosque/keep_alive" channels, and starts the adhan and keep-alive
 * services. The keep-alive flag lives in SharedPreferences "keep_alive" under "enabled".
 */
public final class AdhanController implements MethodCallHandler {
    public final Context context;
    /**
     * Fixed at construction; every call to this instance is routed by this name alone.
     */
    public final String channelName;

    public AdhanController(Context context, String channelName) {
        this.context = context;
        this.channelName = channelName;
    }

    /**
     * A flag that was never written reads as false, so keep-alive is off until setEnabled turns it
     * on.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("keep_alive", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    public static void restartKeepAlive(Context context) {
        startService(context, new Intent(context, KeepAliveService.class));
    }

    public static void playAdhan(Context context, AdhanAlert alert) {
        // Only the alert's id travels in the intent, so the service sees no title, body, time or
        // sound flag from this call.
        startService(context, new Intent(context, AdhanAlarmService.class).putExtra("id", alert.id));
    }

    // From O on, a service started from the background must enter the foreground itself.
    private static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Any name other than "mosque/adhan" goes to the keep-alive branch, so a controller must
        // only be registered on one of these two channels.
        if (channelName.equals("mosque/adhan")) {
            onAdhanCall(call, result);
        } else {
            onKeepAliveCall(call, result);
        }
    }

    private void onAdhanCall(MethodCall call, MethodResult result) {
        switch (call.method) {
            case "scheduleAlarms":
                List<AdhanAlert> alerts = new ArrayList<>();
                // A missing "alarms" argument leaves the list empty, and the scheduler is still
                // called with that empty list.
                List<?> items = (List<?>) call.argument("alarms");
                if (items != null) {
                    for (Object item : items) {
                        // Each item must be a map whose "id" and "at" are numbers, otherwise the
                        // cast or the unboxing throws. For example {"id": 3, "at": 1700000000000}
                        // gives id 3, an empty title and body, and sound on.
                        Map<?, ?> alarm = (Map<?, ?>) item;
                        Object title = alarm.get("title");
                        Object body = alarm.get("body");
                        Object sound = alarm.get("sound");
                        alerts.add(new AdhanAlert(
                                ((Number) alarm.get("id")).intValue(),
                                ((Number) alarm.get("at")).longValue(),
                                title == null ? "" : title.toString(),
                                body == null ? "" : body.toString(),
                                sound == null || (Boolean) sound));
                    }
                }
                result.success(AdhanAlarmScheduler.scheduleAlarms(context, alerts));
                return;
            case "scheduleTestAlarm":
                Number delay = (Number) call.argument("delaySeconds");
                // A missing delay becomes 0 seconds.
                result.success(AdhanAlarmScheduler.scheduleTestAlarm(context, delay == null ? 0 : delay.intValue()));
                return;
            case "cancelAlarms":
                AdhanAlarmScheduler.cancelAllAlarms(context);
                result.success(true);
                return;
            case "canScheduleExactAlarms":
                result.success(AdhanAlarmScheduler.isExactAlarmAllowed(context));
                return;
            case "openExactAlarmSettings":
                AdhanAlarmScheduler.openExactAlarmSettings(context);
                // Replies with null because opening the settings screen gives no value back.
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    private void onKeepAliveCall(MethodCall call, MethodResult result) {
        switch (call.method) {
            case "setEnabled":
                // Only a real Boolean true enables; null, a missing key or any other type counts
                // as false.
                boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
                // The preference is queued with apply, which writes to disk asynchronously, before
                // the service is touched, so isEnabled already reads the new value when the
                // service starts.
                context.getSharedPreferences("keep_alive", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
                if (enabled) {
                    restartKeepAlive(context);
                } else {
                    // Disabling stops the service directly instead of waiting for it to read the
                    // flag.
                    context.stopService(new Intent(context, KeepAliveService.class));
                }
                result.success(true);
                return;
            case "isEnabled":
                result.success(isEnabled(context));
                return;
            default:
                result.notImplemented();
        }
    }
}
