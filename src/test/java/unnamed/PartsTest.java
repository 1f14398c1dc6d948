/*
 * Robolectric tests that drive several of the app's helper classes directly, each building its own
 * objects so that no test depends on another's state. The location test builds MainActivity and
 * feeds a simulated GPS fix through the shadow LocationManager into the activity's
 * LocationService. The coroutine tests pass hand-built continuations so that suspending calls can
 * be run and checked from plain Java. The looper-based tests must idle the right looper before
 * asserting, because results arrive only when queued messages run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.telrovex.mosque_prayer_app.MainActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * Robolectric's application for the current test, used as the Context for the location
     * manager, the preferences file and the themed context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A completion that records what it is resumed with. */
    private static final class Recorder implements Continuation<Object> {
        /**
         * Each resumeWith call appends its argument here, so a test can check both what the callee
         * resumed with and that it resumed exactly once.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }

    /**
     * A ChannelFlow whose producer sends 1, 2 and 3 in that order, built with the given context
     * and capacity and the SUSPEND overflow strategy.
     */
    private static final class Numbers extends ChannelFlow {
        Numbers(CoroutineContext context, int capacity) {
            super(context, capacity, BufferOverflow.SUSPEND);
        }

        @Override
        public Object produce(ProducerScope scope, Continuation continuation) {
            for (int i = 1; i <= 3; i++) {
                // When send suspends it returns the COROUTINE_SUSPENDED marker, and produce must
                // hand that marker straight back instead of sending the next number; otherwise it
                // reports completion with Unit after the third value.
                Object sent = scope.send(i, continuation);
                if (sent == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return sent;
                }
            }
            return Unit.INSTANCE;
        }
    }

    @Test
    public void schedulerApiHelpers() {
        Location location = new Location("gps");
        location.setMock(true);
        assertTrue(AdhanAlarmScheduler.isMockLocation(location));

        // With -1 as the third LocationSettings value, the built request's minimum update interval
        // is expected to equal the first value, 1000 ms, while the 400 on the next request is used
        // as given.
        LocationRequest request = AdhanAlarmScheduler.buildLocationRequest(new LocationSettings(1000L, LocationRequest.QUALITY_HIGH_ACCURACY, -1L, 5f));
        assertEquals(1000L, request.getMinUpdateIntervalMillis());
        assertEquals(5f, request.getMinUpdateDistanceMeters(), 0f);
        assertEquals(400L, AdhanAlarmScheduler.buildLocationRequest(new LocationSettings(1000L, 100, 400L, 0f)).getMinUpdateIntervalMillis());

        // The action has no icon or intent; the test only checks that authentication-required is
        // false after the helper has run on the builder.
        Notification.Action.Builder action = new Notification.Action.Builder(null, "停止", null);
        AdhanAlarmScheduler.disableAuthenticationRequired(action);
        assertFalse(action.build().isAuthenticationRequired());

        // Setting up the activity yields a LocationService through its locationTracker field, and
        // the update listener below writes into that service.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationService service = activity.locationTracker;
        // finished is set to false so that the service is in its not-finished state when the fix
        // is delivered.
        service.finished.set(false);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled("gps", true);
        AdhanAlarmScheduler.requestLocationUpdates(manager, "gps", request, new LocationExecutor(), new LocationUpdateListener(service));
        Location fix = new Location("gps");
        // An accuracy of 300 m marks this fix, so the assertion can tell that this fix is the one
        // that reached bestLocation.
        fix.setAccuracy(300f);
        shadowOf(manager).simulateLocation(fix);
        // Runs the work queued on the main looper so that the simulated fix is passed on before
        // bestLocation is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300f, service.bestLocation.getAccuracy(), 0f);
    }

    @Test
    public void browserOptionsCompareByShowTitle() {
        // Equality, hash code and toString depend only on showTitle; null and a String with the
        // same text as toString are both unequal.
        BrowserOptions shown = new BrowserOptions(true);
        assertEquals(shown, new BrowserOptions(true));
        assertEquals(shown.hashCode(), new BrowserOptions(true).hashCode());
        assertNotEquals(shown, new BrowserOptions(false));
        assertNotEquals(shown, null);
        assertNotEquals(shown, "BrowserOptions(showTitle=true)");
        assertEquals("BrowserOptions(showTitle=true)", shown.toString());
    }

    @Test
    public void channelFlowHandsEachValueToTheCollectorInOrder() {
        List<Object> collected = new ArrayList<>();
        // The caller continuation for collect: invokeSuspend echoes its input, and the Recorder is
        // its completion.
        ContinuationImpl caller = new ContinuationImpl(new Recorder()) {
            @Override
            protected Object invokeSuspend(Object result) {
                return result;
            }
        };
        Numbers flow = new Numbers(EmptyCoroutineContext.INSTANCE, 64);
        // The collector never suspends, so collect runs the producer to the end and returns Unit
        // itself, with the values collected in send order.
        assertSame(Unit.INSTANCE, flow.collect((value, continuation) -> {
            collected.add(value);
            return Unit.INSTANCE;
        }, caller));
        assertEquals(Arrays.asList(1, 2, 3), collected);

        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // When the collector returns COROUTINE_SUSPENDED, collect is expected to return that same
        // marker rather than finish.
        assertSame(suspended, flow.collect((value, continuation) -> suspended, caller));

        // toString names the subclass and lists only non-default parts: capacity 64 with an empty
        // context shows just the capacity, and capacity -3 with a non-empty context shows just the
        // context.
        assertEquals("Numbers[capacity=64]", flow.toString());
        assertEquals("Numbers[context=" + EmptyContext.INSTANCE + "]", new Numbers(EmptyContext.INSTANCE, -3).toString());
    }

    @Test
    public void clearContinuationClearsThePreferencesAndResumesItsCaller() {
        // The registrar is backed by the Robolectric SharedPreferences file named here, so its
        // contents can be read back directly.
        SharedPreferencesAsyncApiRegistrar registrar = new SharedPreferencesAsyncApiRegistrar(app, "FlutterSharedPreferences");
        registrar.preferences.edit().putString("city", "Mecca").putInt("method", 4).commit();
        Recorder caller = new Recorder();
        // Resuming the continuation with Unit starts the clear; the caller must then be resumed
        // exactly once, with Unit.
        new ClearContinuation(registrar, caller).resumeWith(Unit.INSTANCE);
        assertTrue(registrar.preferences.getAll().isEmpty());
        assertEquals(Arrays.asList(Unit.INSTANCE), caller.results);
    }

    @Test
    public void emptyContextIsItsOwnKey() {
        EmptyContext context = EmptyContext.INSTANCE;
        // EmptyContext acts as both an element and its own key: looking itself up returns itself,
        // any other key gives null, removing its own key leaves the empty coroutine context, and
        // adding an empty context or itself changes nothing.
        assertSame(context, context.get(context));
        assertNull(context.get(new CoroutineContext.Key() { }));
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(context));
        assertSame(context, context.minusKey(new CoroutineContext.Key() { }));
        assertSame(context, context.plus(EmptyCoroutineContext.INSTANCE));
        assertSame(context, context.plus(context));
        // fold calls the operation once, with the initial value and the context itself, so the
        // result pairs them.
        assertEquals(Arrays.asList("start", context), context.fold("start", (acc, element) -> Arrays.asList(acc, element)));
    }

    @Test
    public void flowAbortExceptionIsACheapSignal() {
        FlowCollector collector = (value, continuation) -> Unit.INSTANCE;
        FlowAbortException abort = new FlowAbortException(collector);
        assertEquals("Flow was aborted, no more elements needed", abort.getMessage());
        // An empty stack trace shows that the exception is built without filling one in; owner
        // lets a catcher tell which collector aborted.
        assertEquals(0, abort.getStackTrace().length);
        assertSame(collector, abort.owner);
    }

    @Test
    public void mapStorageSetWritesThroughToItsMap() {
        // Four entries, k1..k4 mapped to 1..4; the entry and key sets below are views over this
        // map, so a removal through one is seen by the other and by the map.
        MapStorage map = new MapStorage();
        for (int i = 1; i <= 4; i++) {
            map.put("k" + i, i);
        }
        Set entries = map.entrySet();
        Set keys = map.keySet();
        assertTrue(entries.contains(new AbstractMap.SimpleEntry<>("k1", 1)));
        assertFalse(entries.contains(new AbstractMap.SimpleEntry<>("k1", 2)));
        // Removing an entry needs both key and value to match: k1=2 is left alone and k1=1 is
        // removed.
        assertFalse(entries.remove(new AbstractMap.SimpleEntry<>("k1", 2)));
        assertTrue(entries.remove(new AbstractMap.SimpleEntry<>("k1", 1)));
        assertTrue(entries.containsAll(Arrays.asList(new AbstractMap.SimpleEntry<>("k2", 2))));
        assertTrue(keys.remove("k2"));
        assertFalse(keys.remove("k2"));
        // With k1 and k2 gone, only k3 and k4 remain; retainAll with k3 then drops k4.
        assertEquals(2, keys.size());
        assertTrue(keys.retainAll(Arrays.asList("k3")));
        assertEquals(Arrays.asList("k3"), new ArrayList<>(keys));
        map.put("k5", 5);
        // A key added to the map after the view was taken is visible through it, so removeAll
        // finds k5.
        assertTrue(keys.removeAll(Arrays.asList("k5")));
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            if (((Map.Entry) it.next()).getKey().equals("k3")) {
                it.remove();
            }
        }
        // Removing k3 through the entry iterator empties the map.
        assertTrue(map.isEmpty());
        map.put("k6", 6);
        keys.clear();
        // Clearing the key view also empties the entry view, because both read the same map.
        assertEquals(0, entries.size());
        assertThrows(UnsupportedOperationException.class, () -> keys.add("k7"));
        map.put("k8", 8);
        map.isReadOnly = true;
        // With isReadOnly set, remove throws even for k9, which is absent, so the read-only check
        // comes before the lookup.
        assertThrows(UnsupportedOperationException.class, () -> keys.remove("k9"));
    }

    @Test
    public void mapKeySetWritesThroughToItsArrayMap() {
        // Keys k1..k5 are stored in insertion order, and keySet returns a view backed by this
        // ArrayMap.
        ArrayMap map = new ArrayMap();
        for (int i = 1; i <= 5; i++) {
            map.put("k" + i, i);
        }
        MapKeySet keys = map.keySet();
        assertTrue(keys.contains("k1"));
        assertTrue(keys.remove("k1"));
        assertFalse(keys.remove("k1"));
        // removeAll returns true when any listed key was removed; x is absent and is ignored.
        assertTrue(keys.removeAll(Arrays.asList("k2", "x")));
        // retainAll returns false when every key is already in the list, and true once k5 is
        // dropped.
        assertFalse(keys.retainAll(Arrays.asList("k3", "k4", "k5")));
        assertTrue(keys.retainAll(Arrays.asList("k3", "k4")));
        // Equality and hashCode follow the Set contract, so the view matches a HashSet holding the
        // same keys.
        assertEquals(new HashSet<>(Arrays.asList("k3", "k4")), keys);
        assertEquals(new HashSet<>(Arrays.asList("k3", "k4")).hashCode(), keys.hashCode());
        assertArrayEquals(new String[]{"k3", "k4"}, keys.toArray(new String[0]));
        assertArrayEquals(new Object[]{"k3", "k4"}, keys.toArray());
        Iterator it = keys.iterator();
        it.next();
        // Removing k3 through the iterator leaves one entry, and k4 moves down to index 0.
        it.remove();
        assertEquals(1, map.size);
        assertEquals("k4", map.keyAt(0));
        keys.clear();
        assertTrue(map.isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> keys.add("k6"));
    }

    @Test
    public void restorationResultStoresTheBytesAndOnlyLogsErrors() {
        ByteHolder holder = new ByteHolder();
        byte[] data = {1, 2, 3};
        // success ignores its argument and stores the wrapper's bytes in the holder; assertSame
        // shows that it stores the same array, not a copy.
        new MethodResultWrapper(1, holder, data).success(null);
        assertSame(data, holder.data);
        // error has no assertion: the test requires only that it returns without throwing.
        new MethodResultWrapper(1, new ByteHolder(), data).error("e", "failed", null);
    }

    @Test
    public void taskRunnerPostsTheResultOnTheHandlersThread() throws Exception {
        HandlerThread worker = new HandlerThread("worker");
        worker.start();
        List<Object> results = new ArrayList<>();
        TaskRunner runner = new TaskRunner();
        // mHandler decides where the result is delivered, here the main looper, while the task
        // itself runs on the worker thread.
        runner.mHandler = new Handler(Looper.getMainLooper());
        runner.mResultCallback = result -> results.add(result);
        runner.mTask = () -> "done";
        new Handler(worker.getLooper()).post(runner);
        shadowOf(worker.getLooper()).idle();
        // After only the worker has run, nothing has been delivered, because the result is still
        // waiting as a message on the main looper.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        runner.mTask = () -> {
            throw new IllegalStateException("failed");
        };
        // This time run is called directly; a throwing task is expected to be delivered as a null
        // result rather than let the exception escape run.
        runner.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("done", null), results);
        worker.quit();
    }

    @Test
    public void themeColorsResolveOnARealTheme() {
        Context themed = new ContextThemeWrapper(app, android.R.style.Theme_Material_Light);
        // textColorPrimary resolves to a stateful list, and getDisabledColor must return its
        // colour for a state set without state_enabled (the negative id).
        ColorStateList text = ThemeColors.resolveColorStateList(themed, android.R.attr.textColorPrimary);
        assertTrue(text.isStateful());
        assertEquals(text.getColorForState(new int[]{-android.R.attr.state_enabled}, 0),
                ThemeColors.getDisabledColor(themed, android.R.attr.textColorPrimary));

        // For colorAccent the disabled colour is expected to keep the RGB bits and scale the alpha
        // by the theme's disabledAlpha, rounded; for example, alpha 255 with a factor of 0.5 gives
        // 128.
        int accent = ThemeColors.resolveColor(themed, android.R.attr.colorAccent);
        assertNotEquals(0, accent);
        TypedValue disabledAlpha = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledAlpha, true);
        int disabled = ThemeColors.getDisabledColor(themed, android.R.attr.colorAccent);
        assertEquals(accent & 0xFFFFFF, disabled & 0xFFFFFF);
        assertEquals(Math.round(Color.alpha(accent) * disabledAlpha.getFloat()), Color.alpha(disabled));
    }
}
