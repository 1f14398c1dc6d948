/*
 * Restores adhan alarms after the device boots or the app is updated: every stored alarm is loaded
 * and rescheduled through AdhanAlarmScheduler, and the keep-alive service is restarted when
 * AdhanController reports reminders as enabled. The standard boot action, package replacement and
 * two quick-boot actions are handled alike; any other action is ignored.
 */
package com.telrovex.mosque_prayer_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.AdhanAlarmScheduler;
import unnamed.AdhanController;

/**
 * 开机 / 升级后重新排程宣礼闹钟，并在提醒服务开启时重新拉起保活服务。
 * 兼容快速开机广播。
 */
public final class AdhanBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
                // The count returned by scheduleAlarms is only logged.
                int restored = AdhanAlarmScheduler.scheduleAlarms(
                        context, AdhanAlarmScheduler.loadAlarms(context));
                Log.i("AdhanBootReceiver", "开机/升级后重排宣礼闹钟 " + restored + " 条");
                if (AdhanController.isEnabled(context)) {
                    AdhanController.restartKeepAlive(context);
                }
                break;
            default:
                break;
        }
    }
}
