/*
 * Handles an exact alarm firing for one stored alert. The alert is looked up by its "id" extra and
 * the broadcast is dropped if none is found. If delivery is more than five minutes late, only a
 * notification is posted. Otherwise the screen is woken briefly and playback is passed to
 * AdhanController.playAdhan.
 */
package com.telrovex.mosque_prayer_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import unnamed.AdhanAlert;
import unnamed.AdhanAlarmScheduler;
import unnamed.AdhanController;
import unnamed.AdhanNotifications;

/**
 * 精确闹钟触发时的接收器：投递延迟过久时只补通知，否则点亮屏幕并开始播放宣礼。
 */
public final class AdhanFireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", Integer.MIN_VALUE);
        AdhanAlert alarm = AdhanAlarmScheduler.findAlarmById(context, id);
        if (alarm == null) {
            Log.w("AdhanFireReceiver", "闹钟 id=" + id + " 找不到存档，忽略（可能是升级前的残留闹钟）");
            return;
        }

        long lateMillis = System.currentTimeMillis() - alarm.atMillis;
        // Limit is 5 * 60 * 1000 = 300000 ms: a delivery 301 s late only posts the notification,
        // one 299 s late plays. Early delivery gives negative lateness and also plays.
        boolean playSound = lateMillis <= 5 * 60 * 1000L;
        if (!playSound) {
            Log.w("AdhanFireReceiver", "闹钟延迟 " + (lateMillis / 1000) + "s 才投递，只补通知不响铃");
            // A copy of the alert with its final flag set to false is posted in place of playback.
            AdhanNotifications.postNotification(context, new AdhanAlert(alarm.id, alarm.atMillis, alarm.title, alarm.body, false));
            return;
        }

        try {
            Object pm = context.getSystemService(Context.POWER_SERVICE);
            PowerManager powerManager = pm instanceof PowerManager ? (PowerManager) pm : null;
            if (powerManager != null) {
                // ACQUIRE_CAUSES_WAKEUP turns the display on, the 8-second timeout releases the
                // lock on its own, and ON_AFTER_RELEASE keeps the screen lit briefly after that.
                powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "adhan:screen"
                ).acquire(8000L);
            }
        } catch (Exception e) {
            // A failure here is only logged; playback below still starts.
            Log.w("AdhanFireReceiver", "点亮屏幕失败（不影响出声）", e);
        }

        AdhanController.playAdhan(context, alarm);
    }
}
