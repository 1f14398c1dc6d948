/*
 * Runs the adhan alarm feature end to end under Robolectric. Calls arrive on the mosque/adhan and
 * mosque/keep_alive channels through DartUi. Alarms land in the shadow AlarmManager, and firing
 * goes through AdhanFireReceiver into AdhanAlarmService. The tests then read back registered
 * alarms, the stored alert list, foreground notifications, the media player and the alarm stream
 * volume. Helpers stand in for the system's part, such as running a service the app asked to
 * start, and the clock moves only when a test idles or advances the main looper.
 */
package com.telrovex.mosque_prayer_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.AdhanAlarmScheduler;
import unnamed.AdhanAlert;
import unnamed.AdhanNotifications;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Exact alarms are allowed by default, so scheduling takes the alarm-clock path unless a
        // test turns this off.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every sound reports 200 s, longer than the 75 s cap, so playback ends early only where a
        // test swaps in a shorter length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        // Calls go through this activity's messenger, so it must be set up before any test sends
        // one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns only the first reply. The call idles the looper once, so a reply that comes later is
     * missing and get(0) throws IndexOutOfBoundsException.
     */
    private String adhan(String method, String args) {
        return DartUi.call(activity, "mosque/adhan", method, args).get(0);
    }

    /**
     * One alert entry with a fixed body text; id and at go in as JSON numbers, title as a string,
     * and no sound key is sent.
     */
    private static String alarmJson(int id, long at, String title) {
        return "{\"id\": " + id + ", \"at\": " + at + ", \"title\": \"" + title + "\", \"body\": \"到点了\"}";
    }

    private List<String> registered() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The greedy pattern strips everything up to the last slash, so an action ending in /3
            // becomes 3.
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction().replaceAll(".*/", ""));
        }
        // Sorting makes the comparison independent of registration order.
        actions.sort(null);
        return actions;
    }

    private void idle() {
        // Runs only what is due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the app last asked to start, as the system would. */
    private <T extends Service> ServiceController<T> runStartedService(Class<T> type) {
        // Takes, and so consumes, the next start request. Asserting its class catches the app
        // starting the wrong service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // startId 1 suits a first start; a later start on the same controller must pass a higher
        // one, as the stop path does with 2.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private AdhanAlarmService fire(AdhanAlert alert) {
        // Bypasses AlarmManager: the alert is stored and the receiver is called directly with its
        // id, so lateness depends only on the alert's time against now.
        AdhanAlarmScheduler.saveAlarms(app, Arrays.asList(alert));
        new AdhanFireReceiver().onReceive(app, new Intent().putExtra("id", alert.id));
        return runStartedService(AdhanAlarmService.class).get();
    }

    @Test
    public void schedulingRegistersUpcomingAlarmsAndReplacesTheSchedule() {
        long now = System.currentTimeMillis();
        // Two alarms go in but the reply is [1]: the one already in the past is dropped before
        // registration and storage.
        assertEquals("[1]", adhan("scheduleAlarms", "{\"alarms\": [" + alarmJson(1, now + 60_000, "晡礼") + ", "
                + alarmJson(2, now - 1_000, "过去") + "]}"));
        assertEquals(Arrays.asList("1"), registered());
        assertEquals(1, AdhanAlarmScheduler.loadAlarms(app).size());
        // No sound key was sent, yet the stored alert has sound on, which is the default.
        assertTrue(((AdhanAlert) AdhanAlarmScheduler.loadAlarms(app).get(0)).sound);

        // A second scheduleAlarms replaces the whole schedule, so alarm 1 is unregistered and only
        // 3 remains.
        assertEquals("[1]", adhan("scheduleAlarms", "{\"alarms\": [" + alarmJson(3, now + 60_000, "昏礼") + "]}"));
        assertEquals(Arrays.asList("3"), registered());
        // Both replies are true; the out-of-range 9999 s is accepted rather than refused.
        assertEquals("[true]", adhan("scheduleTestAlarm", "{\"delaySeconds\": 1}"));
        assertEquals("[true]", adhan("scheduleTestAlarm", "{\"delaySeconds\": 9999}"));
        // The test alarm registers under 990001 next to the prayer alarm, and both are stored.
        assertEquals(Arrays.asList("3", "990001"), registered());
        assertEquals(2, AdhanAlarmScheduler.loadAlarms(app).size());
        // The delay is clamped to 5..600 s; the second test alarm replaced the first.
        long at = AdhanAlarmScheduler.findAlarmById(app, 990001).atMillis;
        // With the delay clamped to 600 s the offset is 600,000 ms; the upper bound leaves room
        // for time the test spends after reading now.
        assertTrue(at - now >= 600_000L && at - now < 610_000L);

        // cancelAlarms takes null args and clears both the AlarmManager entries and the stored
        // list, test alarm included.
        assertEquals("[true]", adhan("cancelAlarms", "null"));
        assertTrue(registered().isEmpty());
        assertTrue(AdhanAlarmScheduler.loadAlarms(app).isEmpty());
    }

    @Test
    public void exactAlarmsUseTheAlarmClockElseInexactAlarms() {
        long now = System.currentTimeMillis();
        assertEquals("[true]", adhan("canScheduleExactAlarms", "null"));
        adhan("scheduleAlarms", "{\"alarms\": [" + alarmJson(1, now + 60_000, "晡礼") + "]}");
        // With exact alarms allowed, the alarm is registered as an alarm clock, which carries
        // AlarmClockInfo.
        assertNotNull(alarms.getScheduledAlarms().get(0).getAlarmClockInfo());

        // Once exact alarms are refused, rescheduling gives an inexact alarm with no
        // AlarmClockInfo but the same trigger time.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("[false]", adhan("canScheduleExactAlarms", "null"));
        adhan("scheduleAlarms", "{\"alarms\": [" + alarmJson(1, now + 60_000, "晡礼") + "]}");
        assertNull(alarms.getScheduledAlarms().get(0).getAlarmClockInfo());
        assertEquals(now + 60_000, alarms.getScheduledAlarms().get(0).triggerAtTime);

        // The method replies null and opens the system page for granting exact alarms.
        assertEquals("[null]", adhan("openExactAlarmSettings", "null"));
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(app).getNextStartedActivity().getAction());
        // An unknown method gets a null reply, which DartUi reports as not implemented.
        assertEquals("not implemented", adhan("nope", "null"));
    }

    @Test
    public void alarmOnTimePlaysTheAdhanInTheForegroundUntilStopped() throws Exception {
        long now = System.currentTimeMillis();
        // Due one second from now, so sending it at once counts as on time.
        adhan("scheduleAlarms", "{\"alarms\": [" + alarmJson(7, now + 1_000, "晡礼") + "]}");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting at volume 0 makes both the raise and the later restore visible.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // Sending the registered PendingIntent stands in for the alarm going off; idling lets the
        // receiver run and ask for the service.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        ServiceController<AdhanAlarmService> controller = runStartedService(AdhanAlarmService.class);
        AdhanAlarmService service = controller.get();

        // While the media player makes the sound, the foreground notification uses the silent
        // channel. It shows the alert's title and body and is ongoing, with one stop action.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(880101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("adhan_alarm_silent_v1", shown.getChannelId());
        assertEquals("晡礼", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("到点了", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("停止宣礼", shown.actions[0].title.toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        MediaPlayer player = service.mediaPlayer;
        assertTrue(shadowOf(player).isReallyPlaying());
        assertEquals(R.raw.adhan, 2131558400);
        // The raised volume is 70 % of the maximum, truncated; for example a maximum of 7 gives
        // (int) 4.9 = 4.
        assertEquals((int) (max * 0.7f), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // The stop action, as the notification's button sends it.
        shown.actions[0].actionIntent.send();
        idle();
        // The stop intent goes to the same service instance, with startId 2 after the first start.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Stopping releases the player, returns the alarm volume to the 0 it had, and stops the
        // service.
        assertNull(service.mediaPlayer);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The notification keeps its id but is no longer ongoing and has lost the stop action.
        Notification finished = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(880101);
        assertEquals(0, finished.flags & Notification.FLAG_ONGOING_EVENT);
        assertNull(finished.actions);
    }

    @Test
    public void playbackEndsOnCompletionOnErrorOrAfter75Seconds() {
        long now = System.currentTimeMillis();
        // A 3 s sound, so the completion listener fires once the clock has moved 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_000, 0));
        AdhanAlarmService service = fire(new AdhanAlert(1, now, "宣礼", "b", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Completion releases the player and stops the service.
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());

        service = fire(new AdhanAlert(2, now, "宣礼", "b", true));
        // An error from the player also releases it.
        shadowOf(service.mediaPlayer).invokeErrorListener(1, 0);
        assertNull(service.mediaPlayer);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        service = fire(new AdhanAlert(3, now, "宣礼", "b", true));
        // The two idleFor calls add up: still playing at 74 s, released once the clock reaches 75
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74));
        assertNotNull(service.mediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(service.mediaPlayer);
    }

    @Test
    public void alertWithoutSoundStopsAfterFiveSeconds() {
        AdhanAlarmService service = fire(new AdhanAlert(4, System.currentTimeMillis(), "", "b", false));
        // An alert without sound creates no player, and its notification goes to the notify
        // channel.
        assertNull(service.mediaPlayer);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("adhan_alarm_notify_v1", shown.getChannelId());
        // An empty title falls back to "宣礼".
        assertEquals("宣礼", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 4.9 s is not yet enough; the next 0.1 s reaches the 5 s stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_900));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void lateOrUnknownAlarmsDoNotPlay() {
        // Granted so the late alert can be shown as a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis();
        // Alarm 5 is six minutes late, past the bound; 6 is four minutes late.
        AdhanAlarmScheduler.saveAlarms(app, Arrays.asList(
                new AdhanAlert(5, now - 6 * 60_000L, "晡礼", "b", true),
                new AdhanAlert(6, now - 4 * 60_000L, "昏礼", "b", true)));
        new AdhanFireReceiver().onReceive(app, new Intent().putExtra("id", 5));
        new AdhanFireReceiver().onReceive(app, new Intent().putExtra("id", 99));
        // Neither the late alarm 5 nor the unknown id 99 starts a service.
        assertNull(shadowOf(app).getNextStartedService());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Only one notification exists: alarm 5 is shown under its own id, and 99 leaves no trace.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("adhan_alarm_notify_v1", shadowOf(notifications).getNotification(5).getChannelId());

        // Four minutes late is within the 5-minute bound and still plays.
        new AdhanFireReceiver().onReceive(app, new Intent().putExtra("id", 6));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void postNotificationNeedsThePermission() {
        AdhanAlert alert = new AdhanAlert(8, System.currentTimeMillis(), "晡礼", "b", true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        AdhanNotifications.postNotification(app, alert);
        // Without POST_NOTIFICATIONS nothing is posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AdhanNotifications.postNotification(app, alert);
        // With it, an alert with sound is posted on the sound channel under its alert id.
        assertEquals("adhan_alarm_sound_v1", shadowOf(notifications).getNotification(8).getChannelId());
    }

    @Test
    public void bootRegistersStoredAlarmsAgainAndRestartsKeepAliveWhenEnabled() {
        long now = System.currentTimeMillis();
        adhan("scheduleAlarms", "{\"alarms\": [" + alarmJson(1, now + 60_000, "晡礼") + ", "
                + alarmJson(2, now + 120_000, "昏礼") + "]}");
        // Cancelling every registration imitates a reboot: AlarmManager forgets the alarms while
        // the stored list survives.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        // BOOT_COMPLETED re-registers both alarms from storage. Keep-alive is off, so no service
        // starts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Arrays.asList("1", "2"), registered());
        assertNull(shadowOf(app).getNextStartedService());

        // Turning keep-alive on starts the service at once. Clearing the start list keeps that
        // start from passing for the one after boot.
        DartUi.call(activity, "mosque/keep_alive", "setEnabled", "{\"enabled\": true}");
        shadowOf(app).clearStartedServices();
        // QUICKBOOT_POWERON is handled like a boot. The alarms were not cancelled this time, yet
        // each id appears once, so re-registering replaces rather than adds.
        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        idle();
        assertEquals(Arrays.asList("1", "2"), registered());
        runStartedService(KeepAliveService.class);
    }

    @Test
    public void keepAliveChannelStoresTheFlagAndStartsOrStopsTheService() {
        // The flag is off until set.
        assertEquals("[false]", DartUi.call(activity, "mosque/keep_alive", "isEnabled", "null").get(0));
        // setEnabled stores the flag, replies true and starts the service.
        assertEquals("[true]", DartUi.call(activity, "mosque/keep_alive", "setEnabled", "{\"enabled\": true}").get(0));
        assertEquals("[true]", DartUi.call(activity, "mosque/keep_alive", "isEnabled", "null").get(0));
        ServiceController<KeepAliveService> controller = runStartedService(KeepAliveService.class);
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("keep_alive_channel", shown.getChannelId());
        assertEquals("礼拜通 · 提醒服务运行中", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While enabled, a start returns START_STICKY, so the system restarts the service after
        // killing it.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));

        // Removing the task starts the service again while enabled.
        controller.get().onTaskRemoved(null);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Disabling stops the service. After that onStartCommand returns START_NOT_STICKY and
        // stops itself, and removing the task starts nothing.
        DartUi.call(activity, "mosque/keep_alive", "setEnabled", "{\"enabled\": false}");
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 3));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.get().onTaskRemoved(null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("not implemented", DartUi.call(activity, "mosque/keep_alive", "nope", "null").get(0));
    }

    @Test
    public void storedAlarmsMissingOrBrokenReadAsEmpty() {
        // Nothing stored reads as an empty list.
        assertTrue(AdhanAlarmScheduler.loadAlarms(app).isEmpty());
        // Truncated JSON is discarded whole, not read in part.
        app.getSharedPreferences("adhan_alarms", 0).edit().putString("items", "[{\"id\": 1").commit();
        assertTrue(AdhanAlarmScheduler.loadAlarms(app).isEmpty());
        // Entries that are not objects are skipped. An object with only id and at gets an empty
        // title and sound on.
        app.getSharedPreferences("adhan_alarms", 0).edit().putString("items", "[3, {\"id\": 4, \"at\": 9}]").commit();
        List<?> loaded = AdhanAlarmScheduler.loadAlarms(app);
        assertEquals(1, loaded.size());
        AdhanAlert alert = (AdhanAlert) loaded.get(0);
        assertEquals(4, alert.id);
        assertEquals("", alert.title);
        assertTrue(alert.sound);
    }
}
