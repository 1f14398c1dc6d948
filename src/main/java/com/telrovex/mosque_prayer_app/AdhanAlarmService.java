/*
 * Plays the adhan sound for one alert as a foreground media-playback service, then shuts itself
 * down. onStartCommand either handles the stop action or looks up the alert by its "id" extra. It
 * then promotes the service with notification 880101, takes a partial wake lock, raises a muted
 * alarm stream and starts a MediaPlayer on the raw adhan resource. Completion, a player error, a
 * start failure, a 5-second delay for silent alerts and a 75-second timeout all lead to stopAdhan.
 * stopAdhan releases the player and wake lock, re-mutes the stream, swaps the notification for one
 * built with false and stops the service.
 */
package com.telrovex.mosque_prayer_app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import unnamed.AdhanAlarmScheduler;
import unnamed.AdhanAlert;
import unnamed.AdhanNotifications;

/**
 * 播放宣礼音频的前台服务，播放结束、出错或超时后自行停止。
 */
public final class AdhanAlarmService extends Service {

    /**
     * Upper bound on one session; it also sets the wake lock length (plus 15 s) and the delay of
     * the fallback stop.
     */
    private static final int AUDIO_TIMEOUT_MS = 75000;

    /**
     * Carries the delayed stop callbacks; clearing all its messages in stopAdhan and onDestroy
     * cancels both the silent-alert stop and the timeout stop.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before start, after a failed start and after stopAdhan.
     */
    public MediaPlayer mediaPlayer;
    public PowerManager.WakeLock wakeLock;
    /**
     * -1 means the volume was left alone; 0 records that the alarm stream was muted before
     * playback and must be muted again on stop.
     */
    public int savedVolumeState = -1;
    /**
     * Kept so stopAdhan can rebuild the notification for the same alert once playback ends.
     */
    public AdhanAlert currentAlarm;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action skips the whole start path; a null intent is treated as having no
        // action.
        if ("com.telrovex.mosque_prayer_app.ADHAN_STOP".equals(intent != null ? intent.getAction() : null)) {
            stopAdhan();
            return START_NOT_STICKY;
        }

        // Integer.MIN_VALUE is the sentinel when the extra or the whole intent is missing.
        int id = intent != null ? intent.getIntExtra("id", Integer.MIN_VALUE) : Integer.MIN_VALUE;
        AdhanAlert alarm = AdhanAlarmScheduler.findAlarmById(this, id);
        // An unknown id still sounds: a default alert with the current time and a true final flag
        // is built, so playback does not depend on a stored entry.
        if (alarm == null) {
            alarm = new AdhanAlert(id, System.currentTimeMillis(), "宣礼", "礼拜到点了。", true);
        }
        currentAlarm = alarm;
        try {
            // Built here with true; stopAdhan builds it with false and posts it under the same id
            // 880101, replacing this one.
            Notification notification = AdhanNotifications.buildNotificationForService(this, alarm, true);
            // Android Q added the startForeground overload that takes a service type; media
            // playback matches the MediaPlayer work below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(
                        880101,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                );
            } else {
                startForeground(880101, notification);
            }
        } catch (Exception e) {
            // 无法进入前台时改发一条普通通知。
            Log.w("AdhanAlarmService", "前台通知创建失败，改用带声音的通知", e);
            // If the service cannot enter the foreground, the alert is posted as a plain
            // notification and the service stops without playing audio.
            AdhanNotifications.postNotification(this, alarm);
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            Object pm = getSystemService(POWER_SERVICE);
            PowerManager powerManager = pm instanceof PowerManager ? (PowerManager) pm : null;
            if (powerManager != null) {
                // A partial wake lock keeps the CPU running with the screen off, so playback and
                // the timeout callbacks still run.
                PowerManager.WakeLock lock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "adhan:playback");
                // Not reference-counted, so the single release in stopAdhan or onDestroy drops it.
                lock.setReferenceCounted(false);
                // 75000 + 15000 = 90000 ms, so the lock outlasts the timeout and expires on its
                // own if neither stop path runs.
                lock.acquire(AUDIO_TIMEOUT_MS + 15000L);
                wakeLock = lock;
            }
        } catch (Exception e) {
            Log.w("AdhanAlarmService", "获取唤醒锁失败", e);
        }

        if (alarm.sound) {
            try {
                Object as = getSystemService(AUDIO_SERVICE);
                AudioManager audioManager = as instanceof AudioManager ? (AudioManager) as : null;
                int streamType = AudioManager.STREAM_ALARM;
                if (audioManager != null) {
                    int currentVolume = audioManager.getStreamVolume(streamType);
                    int maxVolume = audioManager.getStreamMaxVolume(streamType);
                    // Only a fully muted stream is raised; any nonzero volume the user chose is
                    // left as it is.
                    if (currentVolume == 0 && maxVolume > 0) {
                        savedVolumeState = 0;
                        // 70% of max, rounded down and at least 1: max 7 gives 4.9, truncated to
                        // 4; max 1 gives 0, which is bumped to 1.
                        int targetVolume = (int) (maxVolume * 0.7f);
                        if (targetVolume < 1) {
                            targetVolume = 1;
                        }
                        audioManager.setStreamVolume(streamType, targetVolume, 0);
                    }
                }

                // The descriptor only supplies the file, offset and length to setDataSource, so it
                // is closed right after.
                AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.adhan);
                MediaPlayer player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                player.setLooping(false);
                // Synchronous prepare of a bundled resource; both listeners are attached before
                // start, so an early completion or error still reaches stopAdhan.
                player.prepare();
                player.setOnCompletionListener(mp -> stopAdhan());
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                player.setOnErrorListener((mp, what, extra) -> {
                    stopAdhan();
                    return true;
                });
                player.start();
                mediaPlayer = player;
            } catch (Exception e) {
                Log.w("AdhanAlarmService", "播放宣礼失败", e);
                // Any failure while setting the volume, loading or preparing ends the session at
                // once, which also re-mutes a stream raised before the failure.
                stopAdhan();
            }
        } else {
            // Silent alerts keep the foreground notification for 5 seconds and then stop.
            handler.postDelayed(() -> stopAdhan(), 5000L);
        }

        // Safety net for a player that runs past 75 seconds or never reports completion.
        handler.postDelayed(() -> stopAdhan(), AUDIO_TIMEOUT_MS);
        return START_NOT_STICKY;
    }

    /**
     * Each resource is checked, released and nulled in turn, so a second call finds nothing left
     * to free; each step swallows its own exception so the later steps still run.
     */
    public void stopAdhan() {
        handler.removeCallbacksAndMessages(null);
        try {
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
        } catch (Exception ignored) {
        }
        mediaPlayer = null;

        try {
            PowerManager.WakeLock wl = wakeLock;
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;

        // Re-mutes only when onStartCommand raised the stream from 0; resetting the flag makes
        // this happen once.
        if (savedVolumeState == 0) {
            try {
                Object as = getSystemService(AUDIO_SERVICE);
                AudioManager audioManager = as instanceof AudioManager ? (AudioManager) as : null;
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                }
            } catch (Exception ignored) {
            }
            savedVolumeState = -1;
        }

        AdhanAlert finishedAlarm = currentAlarm;
        if (finishedAlarm != null) {
            try {
                // 用同一 id 的通知替换前台通知。
                Object ns = getSystemService(NOTIFICATION_SERVICE);
                NotificationManager notificationManager = ns instanceof NotificationManager ? (NotificationManager) ns : null;
                if (notificationManager != null) {
                    // Same id as the foreground notification, so this replaces the ongoing one
                    // rather than adding a second.
                    notificationManager.notify(
                            880101,
                            AdhanNotifications.buildNotificationForService(this, finishedAlarm, false)
                    );
                }
            } catch (Exception ignored) {
            }
        }

        try {
            // DETACH leaves the replacement notification showing after the service leaves the
            // foreground instead of removing it.
            stopForeground(STOP_FOREGROUND_DETACH);
        } catch (Exception ignored) {
        }
        stopSelf();
    }

    /**
     * Final cleanup of timers, player and wake lock when the service is destroyed, including after
     * stopAdhan has already nulled them.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        try {
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                player.release();
            }
        } catch (Exception ignored) {
        }
        mediaPlayer = null;
        try {
            PowerManager.WakeLock wl = wakeLock;
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;
        super.onDestroy();
    }
}
