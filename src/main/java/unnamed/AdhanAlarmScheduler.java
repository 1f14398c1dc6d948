/*
 * Keeps a list of timed alerts as a JSON array in the private preferences file "adhan_alarms" and
 * registers one broadcast alarm per alert with the system AlarmManager. scheduleAlarms is the main
 * path. It cancels every alarm recorded in the stored list, drops entries whose time has passed
 * and saves the rest. It then registers each one with setAlarmClock when exact alarms are allowed,
 * or with setAndAllowWhileIdle otherwise. Each alert's PendingIntent carries its id as the request
 * code and as an action suffix, so cancelAllAlarms can find it again later. A few thin wrappers
 * for location requests and notification actions sit alongside.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.telrovex.mosque_prayer_app.AdhanFireReceiver;
import com.telrovex.mosque_prayer_app.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.EmptyList;
import kotlin.ranges.RangesKt;

public abstract class AdhanAlarmScheduler {
   /**
    * Before Android 12 (API 31) exact alarms need no permission, so true is returned at once. From
    * then on the answer comes from canScheduleExactAlarms, and a missing AlarmManager or any
    * exception counts as not allowed.
    */
   public static boolean isExactAlarmAllowed(Context context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
         return true;
      }
      // "alarm" is the value of Context.ALARM_SERVICE; the instanceof check turns a null or
      // unexpected service into null.
      Object service = context.getSystemService("alarm");
      AlarmManager alarmManager;
      if (service instanceof AlarmManager) {
         alarmManager = (AlarmManager) service;
      } else {
         alarmManager = null;
      }

      if (alarmManager == null) {
         return false;
      }
      try {
         return alarmManager.canScheduleExactAlarms();
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Cancels only alarms listed in the stored list, not any registered some other way. Each
    * PendingIntent is rebuilt with the same request code and action used when scheduling, so the
    * lookup matches; extras take no part in that match, so the id extra can be left out here.
    */
   public static void cancelAllAlarms(Context context) {
      Object service = context.getSystemService("alarm");
      AlarmManager alarmManager;
      if (service instanceof AlarmManager) {
         alarmManager = (AlarmManager) service;
      } else {
         alarmManager = null;
      }

      for (AdhanAlert alert : (List<AdhanAlert>) loadAlarms(context)) {
         int id = alert.id;
         PendingIntent pendingIntent = null;
         try {
            Intent intent = (new Intent(context, AdhanFireReceiver.class)).setAction("com.telrovex.mosque_prayer_app.ADHAN_FIRE/" + id);
            // Only looks up an already scheduled intent
            pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
         } catch (Exception e) {
         }

         // No matching PendingIntent means the alarm was never registered or was already
         // cancelled, so that entry is skipped.
         if (pendingIntent == null) {
            continue;
         }

         if (alarmManager != null) {
            try {
               alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
            }
         }
         // The PendingIntent itself is cancelled too, so a later FLAG_NO_CREATE lookup returns
         // null; this runs even when no AlarmManager is available.
         pendingIntent.cancel();
      }

      // The store is cleared even when some cancellations failed silently.
      saveAlarms(context, EmptyList.INSTANCE);
   }

   /**
    * Linear scan of the stored list. Returns the first alert with a matching id, or null when none
    * matches or the store is empty or unreadable.
    */
   public static AdhanAlert findAlarmById(Context context, int id) {
      Iterator iterator = loadAlarms(context).iterator();

      Object found;
      do {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }

         found = iterator.next();
         if (((AdhanAlert) found).id == id) {
            break;
         }
      } while (true);

      return (AdhanAlert) found;
   }

   public static boolean isMockLocation(Location location) {
      return location.isMock();
   }

   /**
    * Reads the JSON string under key "items"; a missing or empty value yields the shared empty
    * list. Each element becomes an AdhanAlert from the fields id, at, title, body and sound, using
    * opt defaults: 0 for numbers, an empty string for missing text and true for sound. Any parse
    * error is logged and treated as an empty list, so a corrupt store never throws to callers.
    */
   public static List loadAlarms(Context context) {
      String stored = context.getSharedPreferences("adhan_alarms", Context.MODE_PRIVATE).getString("items", null);
      EmptyList empty = EmptyList.INSTANCE;
      if (stored == null || stored.length() == 0) {
         return empty;
      }

      try {
         JSONArray array = new JSONArray(stored);
         int length = array.length();
         IndexRange indices = length <= Integer.MIN_VALUE ? IndexRange.EMPTY : new IndexRange(0, length - 1, 1);
         ArrayList alarms = new ArrayList();
         Iterator iterator = indices.iterator();

         // Steps the range iterator by hand over every index of the array
         while (((IndexRangeIterator) iterator).hasMore) {
            IndexRangeIterator rangeIterator = (IndexRangeIterator) iterator;
            int index = rangeIterator.nextValue;
            // When the current index equals the final value, the iterator is marked finished;
            // otherwise the next index is advanced by step. The current index is processed in both
            // cases.
            if (index == rangeIterator.finalValue) {
               if (!rangeIterator.hasMore) {
                  throw new NoSuchElementException();
               }
               rangeIterator.hasMore = false;
            } else {
               rangeIterator.nextValue = rangeIterator.step + index;
            }

            // optJSONObject returns null for elements that are not objects, and those are dropped
            // below.
            JSONObject item = array.optJSONObject(index);
            AdhanAlert alert;
            if (item == null) {
               alert = null;
            } else {
               alert = new AdhanAlert(item.optInt("id"), item.optLong("at"), item.optString("title"), item.optString("body"), item.optBoolean("sound", true));
            }

            if (alert != null) {
               alarms.add(alert);
            }
         }

         return alarms;
      } catch (Exception e) {
         Log.w("AdhanAlarms", "读取排程存档失败，按空处理", e);
         return empty;
      }
   }

   /**
    * On Android 12 and later, opens the system screen where the user can grant this package the
    * exact-alarm permission. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
    * Activity. A failure to start, such as no handler for the intent, is logged and ignored.
    */
   public static void openExactAlarmSettings(Context context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
         return;
      }
      try {
         Intent intent = (new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")).setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(intent);
      } catch (Exception e) {
         Log.w("AdhanAlarms", "打开精确闹钟设置失败", e);
      }
   }

   public static void requestLocationUpdates(LocationManager manager, String provider, LocationRequest request, LocationExecutor executor, LocationUpdateListener listener) {
      manager.requestLocationUpdates(provider, request, executor, listener);
   }

   /**
    * Replaces the whole schedule with the given alerts and returns how many were registered.
    * Alerts at or before now are dropped, and the future ones are saved even when no AlarmManager
    * exists and 0 is returned. Example: given alerts at now-1000 and now+60000, only the second is
    * saved and scheduled, returning 1 on success.
    */
   public static int scheduleAlarms(Context context, List alerts) {
      // Cancelling first removes alarms from the previous schedule, including a test alarm, whose
      // ids may be absent from the new list.
      cancelAllAlarms(context);
      long now = System.currentTimeMillis();
      ArrayList upcoming = new ArrayList();
      Iterator iterator = alerts.iterator();

      while (iterator.hasNext()) {
         Object alert = iterator.next();
         if (((AdhanAlert) alert).atMillis > now) {
            upcoming.add(alert);
         }
      }

      saveAlarms(context, upcoming);
      Object service = context.getSystemService("alarm");
      AlarmManager alarmManager = service instanceof AlarmManager ? (AlarmManager) service : null;

      if (alarmManager == null) {
         return 0;
      }

      // Checked once for the whole batch, not per alert.
      boolean exactAllowed = isExactAlarmAllowed(context);
      int size = upcoming.size();
      int index = 0;
      int scheduled = 0;
      while (index < size) {
         AdhanAlert alert = (AdhanAlert) upcoming.get(index);
         index++;
         int id = alert.id;
         long atMillis = alert.atMillis;
         // The request code and the action both carry the id, so each alert gets its own
         // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
         // id.
         Intent fireIntent = (new Intent(context, AdhanFireReceiver.class)).setAction("com.telrovex.mosque_prayer_app.ADHAN_FIRE/" + id).putExtra("id", id);
         PendingIntent broadcast = PendingIntent.getBroadcast(context, id, fireIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         try {
            if (exactAllowed) {
               Intent showIntent = (new Intent(context, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
               // setAlarmClock needs a show intent that the system opens from its alarm-clock
               // display. Every alert shares request code 990911 here, so they reuse one
               // PendingIntent to MainActivity.
               PendingIntent showPendingIntent = PendingIntent.getActivity(context, 990911, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
               alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(atMillis, showPendingIntent), broadcast);
            } else {
               // RTC_WAKEUP: wall-clock time that wakes the device, though the system
               // may defer delivery.
               alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, broadcast);
            }
         } catch (SecurityException e) {
            // A SecurityException from either call falls back to an inexact alarm; if that also
            // fails, the alert is skipped and not counted.
            Log.w("AdhanAlarms", "setAlarmClock 被拒，降级为非精确闹钟", e);

            try {
               alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, broadcast);
            } catch (Exception fallbackError) {
               continue;
            }
         } catch (Exception e) {
            // Any other failure skips the alert without counting it.
            Log.w("AdhanAlarms", "排程失败 id=" + alert.id, e);
            continue;
         }

         // Reached only after one of the scheduling calls succeeded.
         scheduled++;
      }

      return scheduled;
   }

   /**
    * Adds a single test alarm under fixed id 990001, delayed by delaySeconds passed through
    * RangesKt.coerceIn with bounds 5 and 600. It replaces only an earlier test entry and leaves
    * other alarms registered.
    */
   public static boolean scheduleTestAlarm(Context context, int delaySeconds) {
      long now = System.currentTimeMillis();
      // Example: a delaySeconds of 2 is raised to 5, so the alarm fires 5000 ms after now; a value
      // of 1000 becomes 600.
      long atMillis = RangesKt.coerceIn(delaySeconds, 5, 600) * 1000L + now;
      AdhanAlert testAlert = new AdhanAlert(990001, atMillis, "宣礼 · 测试", "这是测试闹钟：息屏也应该响。", true);
      Iterable stored = loadAlarms(context);
      ArrayList others = new ArrayList();

      for (Object alert : stored) {
         if (((AdhanAlert) alert).id != 990001) {
            others.add(alert);
         }
      }

      ArrayList updated = new ArrayList(others.size() + 1);
      updated.addAll(others);
      updated.add(testAlert);
      // Saved before the AlarmManager lookup, so the test entry stays in the store even when false
      // is returned, and a later cancelAllAlarms can still cancel it.
      saveAlarms(context, updated);
      Object service = context.getSystemService("alarm");
      AlarmManager alarmManager;
      if (service instanceof AlarmManager) {
         alarmManager = (AlarmManager) service;
      } else {
         alarmManager = null;
      }

      if (alarmManager == null) {
         return false;
      }

      // Uses the same action and request-code scheme as scheduleAlarms, so cancelAllAlarms finds
      // this alarm by id 990001.
      Intent fireIntent = (new Intent(context, AdhanFireReceiver.class)).setAction("com.telrovex.mosque_prayer_app.ADHAN_FIRE/990001").putExtra("id", 990001);
      PendingIntent broadcast = PendingIntent.getBroadcast(context, 990001, fireIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      try {
         if (isExactAlarmAllowed(context)) {
            Intent showIntent = (new Intent(context, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent showPendingIntent = PendingIntent.getActivity(context, 990911, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(atMillis, showPendingIntent), broadcast);
            return true;
         }
         alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, broadcast);
         return true;
      } catch (Exception e) {
         Log.w("AdhanAlarms", "测试闹钟排程失败", e);
         return false;
      }
   }

   public static void disableAuthenticationRequired(Notification.Action.Builder builder) {
      builder.setAuthenticationRequired(false);
   }

   /**
    * Builds an open-ended request with unlimited duration and update count, and a max update delay
    * of 0 so fixes are not batched. Example: interval 10000 with minIntervalMillis -1 also gives a
    * minimum interval of 10000.
    */
   public static LocationRequest buildLocationRequest(LocationSettings settings) {
      long intervalMillis = settings.intervalMillis;
      LocationRequest.Builder builder = (new LocationRequest.Builder(intervalMillis)).setQuality(settings.quality);
      long minIntervalMillis = settings.minIntervalMillis;
      // -1 means the minimum interval falls back to the regular interval
      return builder.setMinUpdateIntervalMillis(minIntervalMillis != -1L ? minIntervalMillis : intervalMillis).setDurationMillis(Long.MAX_VALUE)
            .setMaxUpdates(Integer.MAX_VALUE).setMinUpdateDistanceMeters(settings.minDistanceMeters).setMaxUpdateDelayMillis(0L).build();
   }

   /**
    * Writes the alerts as a JSON array under "items", replacing any earlier value. apply() writes
    * to disk asynchronously but updates the in-memory preferences at once, so a following
    * loadAlarms already sees the new list. A JSONException from put is rethrown unchecked through
    * sneakyThrow.
    */
   public static void saveAlarms(Context context, List alerts) {
      try {
         JSONArray array = new JSONArray();
         for (AdhanAlert alert : (List<AdhanAlert>) alerts) {
            JSONObject item = new JSONObject();
            item.put("id", alert.id);
            item.put("at", alert.atMillis);
            item.put("title", alert.title);
            item.put("body", alert.body);
            item.put("sound", alert.sound);
            array.put(item);
         }

         context.getSharedPreferences("adhan_alarms", Context.MODE_PRIVATE).edit().putString("items", array.toString()).apply();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions such as JSONException without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable is thrown unchanged and no
      // value is ever returned.
      throw (T) thrown;
   }
}
