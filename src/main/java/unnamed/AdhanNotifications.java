/*
 * Sets up three notification channels and builds or posts the alarm notifications that use them.
 * createChannels registers a vibrate-only alarm channel, a reminder channel with the default
 * sound, and a fallback alarm channel whose sound is the bundled adhan audio. The other methods
 * call it first so the channels exist before use. buildNotification assembles the notification
 * with a tap-to-open intent and, in foreground mode, a stop action aimed at the alarm service.
 * buildNotificationForService and postNotification differ in which channel a sounding alert uses,
 * and postNotification also posts the result under the alert's id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.telrovex.mosque_prayer_app.AdhanAlarmService;
import com.telrovex.mosque_prayer_app.MainActivity;
import com.telrovex.mosque_prayer_app.R;

public final class AdhanNotifications {
    public static void createChannels(Context context) {
        // Channels exist only from API 26; below that this does nothing, and notifications rely on
        // the builder's priority and flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object systemService = context.getSystemService("notification");
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            // Returns without creating anything when the notification service is not available.
            if (notificationManager == null) {
                return;
            }

            // Alarm channel without its own sound; only vibrates.
            NotificationChannel silent = new NotificationChannel(
                "adhan_alarm_silent_v1",
                "宣礼闹钟",
                NotificationManager.IMPORTANCE_MAX
            );
            silent.setDescription("礼拜到点宣礼（声音走闹钟音量，锁屏也能听到）");
            silent.setShowBadge(false);
            // A null sound keeps this channel silent, since the audio is played elsewhere and the
            // channel only vibrates.
            silent.setSound(null, null);
            silent.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds: start at once, buzz
            // 400, pause 300, buzz 400, 1100 ms in all.
            silent.setVibrationPattern(new long[]{0, 400, 300, 400});
            silent.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Once a channel with this id exists, later calls keep its sound and importance, so
            // changing those settings needs a new channel id.
            notificationManager.createNotificationChannel(silent);

            // Reminder channel using the default system sound.
            NotificationChannel notify = new NotificationChannel(
                "adhan_alarm_notify_v1",
                "礼拜提醒",
                NotificationManager.IMPORTANCE_HIGH
            );
            notify.setDescription("提前 30 分钟 / 5 分钟的温和提醒（系统提示音）");
            notify.setShowBadge(true);
            notify.enableVibration(true);
            notify.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notify);

            // Fallback channel where the system plays the bundled adhan audio itself.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.adhan);
            NotificationChannel fallback = new NotificationChannel(
                "adhan_alarm_sound_v1",
                "宣礼闹钟（备用）",
                NotificationManager.IMPORTANCE_MAX
            );
            fallback.setDescription("备用通道：直接由系统播放宣礼音频");
            fallback.setShowBadge(false);
            // USAGE_ALARM plays the sound on the alarm stream rather than the notification stream.
            fallback.setSound(soundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            fallback.enableVibration(true);
            fallback.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(fallback);
        }
    }

    public static Notification buildNotificationForService(
        AdhanAlarmService service,
        AdhanAlert alert,
        boolean foreground
    ) {
        // Alerts with sound from the service use the vibrate-only channel, since the service plays
        // the audio itself, while postNotification sends them to the channel whose system sound is
        // the adhan.
        String channelId = alert.sound ? "adhan_alarm_silent_v1" : "adhan_alarm_notify_v1";
        return buildNotification(service, alert, channelId, foreground);
    }

    public static void postNotification(Context context, AdhanAlert alert) {
        // Any failure, from channel creation through posting, is swallowed, so the caller just
        // sees nothing posted.
        try {
            createChannels(context);
            Object systemService = context.getSystemService("notification");
            NotificationManager notificationManager = systemService instanceof NotificationManager
                ? (NotificationManager) systemService
                : null;
            if (notificationManager == null) {
                return;
            }
            // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; without it the
            // alert is dropped silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            String channelId = alert.sound ? "adhan_alarm_sound_v1" : "adhan_alarm_notify_v1";
            // Using alert.id as the notification id means a later alert with the same id replaces
            // this one instead of stacking.
            notificationManager.notify(alert.id, buildNotification(context, alert, channelId, false));
        } catch (Exception ignored) {
        }
    }

    public static Notification buildNotification(
        Context context,
        AdhanAlert alert,
        String channelId,
        boolean foreground
    ) {
        // Ensures the chosen channel exists even when this is the first notification built.
        createChannels(context);

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above; FLAG_UPDATE_CURRENT
        // refreshes a matching existing PendingIntent.
        int immutableFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        Intent openIntent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, immutableFlags);

        // The stop action sends the ADHAN_STOP action to the alarm service.
        Intent stopIntent = new Intent(context, AdhanAlarmService.class)
            .setAction("com.telrovex.mosque_prayer_app.ADHAN_STOP");
        PendingIntent stopPending = PendingIntent.getService(
            context,
            1,
            stopIntent,
            immutableFlags
        );

        NotificationBuilder builder = new NotificationBuilder(context, channelId);
        builder.notification.icon = android.R.drawable.ic_lock_idle_alarm;
        // An empty title falls back to a default label, and both texts pass through the builder's
        // length limit.
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(alert.title.length() == 0 ? "宣礼" : alert.title);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(alert.body);
        builder.category = "alarm";
        builder.priority = Notification.PRIORITY_MAX;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        builder.contentIntent = contentIntent;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // Only-alert-once keeps a re-post under the same id from sounding or vibrating again.
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.notification.when = alert.atMillis;
        // The alert time is stored in when but hidden from the notification.
        builder.showWhen = false;
        // Foreground notifications are ongoing and gain the stop action below; either way the
        // notification auto-cancels on tap.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, foreground);

        if (foreground) {
            builder.addAction(0, "停止宣礼", stopPending);
        }
        return builder.build();
    }
}
