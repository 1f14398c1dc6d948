/*
 * Keeps the process running through an ongoing, low-importance foreground notification while
 * reminders are enabled. onCreate registers the silent "keep_alive_channel" channel on Android O
 * and later. onStartCommand stops at once when AdhanController reports reminders disabled;
 * otherwise it enters the foreground with id 880001 and asks to be sticky. onTaskRemoved has
 * AdhanController restart the service after the task is removed. Tapping the notification opens
 * MainActivity.
 */
package com.telrovex.mosque_prayer_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import unnamed.AdhanController;
import unnamed.NotificationBuilders;

/**
 * 以常驻的低优先级前台通知保持进程；提醒服务开启时，任务被移除后会重新拉起。
 */
public final class KeepAliveService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O; older versions rely on the priority set in
        // buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object ns = getSystemService(NOTIFICATION_SERVICE);
            NotificationManager nm = ns instanceof NotificationManager ? (NotificationManager) ns : null;
            if (nm != null) {
                NotificationChannel channel = new NotificationChannel(
                        "keep_alive_channel",
                        "后台提醒服务",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("保持礼拜提醒可靠投递（不会发出提示音）");
                channel.setShowBadge(false);
                channel.enableVibration(false);
                // No sound and no vibration keep this permanent notification from alerting when it
                // is posted or updated.
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked on every start, so a sticky restart after reminders were turned off ends without
        // entering the foreground.
        if (!AdhanController.isEnabled(this)) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        try {
            // From Android 14 the special-use foreground type is passed explicitly; older versions
            // use the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(880001,
                        buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(880001,
                        buildNotification());
            }
        } catch (Exception e) {
            // 无法进入前台时停止服务。
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // START_STICKY lets the system recreate the service after the process is killed; the
        // enabled check above then decides whether it stays.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts only while enabled, so removing the task does not revive reminders the user
        // turned off.
        if (AdhanController.isEnabled(this)) {
            AdhanController.restartKeepAlive(this);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Notification buildNotification() {
        Intent launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across rebuilds;
        // Android 12 and later require an explicit mutability flag.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Before O there is no channel, so low priority takes the place of the channel importance.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationBuilders.createBuilder(this)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        // Ongoing blocks swipe-dismissal, and alerting only once keeps repeated posts quiet.
        return builder
                .setContentTitle("礼拜通 · 提醒服务运行中")
                .setContentText("清理后台后仍会准时提醒，点此可关闭")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
