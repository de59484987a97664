/*
 * Holds static state shared across tests: the owning Application, one Service per class, a running
 * start id and the bind intents to skip; every test's setUp clears it through reset. Tests reach
 * services only through get, so bindable, deliver and direct calls all see the same instance.
 * deliver drains Robolectric's started-service queue in order, skipping the player's binds. await
 * repeats deliver for work that finishes off the main thread.
 */
package com.ixlerel.dev14664.app744123;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app's services under Robolectric, which records startService
 * and bindService without running anything: one instance of each service class is created on
 * first use; {@link #bindable} answers binds with that instance's own binder; {@link #deliver}
 * hands every recorded start (and the starts those make in turn) to its service through
 * onStartCommand, as the system would. An IntentService then works on its own worker thread;
 * deliver waits until that worker is idle. The main looper is idled after each step so local
 * broadcasts and posted work arrive. Call {@link #reset} first in each test (an @Before), before
 * any activity or service is created.
 */
final class Services {
    /**
     * The Application the registry was built for; get compares it with the current one to detect a
     * new test that skipped reset.
     */
    private static Application owner;
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Incremented only in deliver and never reset, so each onStartCommand in a run gets a new id.
     */
    private static int startId;
    /**
     * Must equal the action of the player's AudioService bind intent, or that bind would not be
     * filtered out in deliver.
     */
    private static final String START = "com.ixlerel.dev14664.app744123.audio.action.START";
    /** The player's bind intents, which Robolectric records among the started services too. */
    private static final Set<Intent.FilterComparison> binds = new HashSet<>();

    private Services() {
    }

    /**
     * Forgets the services of an earlier test and the support library's LocalBroadcastManager
     * singleton, which would otherwise keep the receivers and context of an earlier test.
     */
    static synchronized void reset() {
        owner = RuntimeEnvironment.getApplication();
        running.clear();
        binds.clear();
        // FilterComparison compares action, data, type, component and categories but not extras,
        // so these entries match the player's bind intents whatever extras they carry.
        binds.add(new Intent.FilterComparison(new Intent(START, null, owner, AudioService.class)));
        binds.add(new Intent.FilterComparison(new Intent(owner, AudioCacheService.class)));
        // mInstance is the support library's private singleton field; clearing it makes the next
        // getInstance build a manager on this Application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The one instance of this service class, created on first use. */
    @SuppressWarnings("unchecked")
    static synchronized <T extends Service> T get(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // A different Application means a new test started without reset; starting over avoids
        // handing it services built on an old context.
        if (owner != app) {
            reset();
        }
        Service service = running.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once; the instance is never destroyed here and lives until
            // the next reset.
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Binds to this service class are answered with the service's own binder: a plain intent, and
     * the player's START intent (Robolectric matches a bind by action and component).
     */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = get(serviceClass);
        // The binder is taken once from a plain intent, and both bind forms below are answered
        // with this same binder.
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        // null covers a bind with no action, and START covers the AudioService bind; Robolectric
        // keeps one answer per action and component.
        for (String action : new String[]{null, START}) {
            Intent bind = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        }
        return service;
    }

    /**
     * Starts the player as the launcher does (intent may be null) with both its services bound,
     * and delivers the starts it makes.
     */
    static ActivityController<Audioplayer_1589697056_82aea3f378> startPlayer(Intent intent) {
        // The bind answers must be in place before setup, because the activity binds while it is
        // being created.
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
        ActivityController<Audioplayer_1589697056_82aea3f378> controller =
                Robolectric.buildActivity(Audioplayer_1589697056_82aea3f378.class, intent).setup();
        deliver();
        return controller;
    }

    /** Delivers every recorded service start, idles, and returns how many were delivered. */
    static int deliver() {
        Application app = RuntimeEnvironment.getApplication();
        int delivered = 0;
        // Idles first, so starts posted by earlier work are recorded before the queue is read.
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // The player's bind intents also sit in this queue; skipping them keeps a bind from
            // being handled as a start or counted in the result.
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                // The service class comes from the intent's component name; a name with no class
                // on the test class path fails the test below.
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = get(serviceClass);
                // Flags are 0, and start ids run 1, 2, 3 and so on across the whole run.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // mServiceLooper is the IntentService's private worker looper; idling it runs
                    // onHandleIntent for the intent just queued, so each start is finished before
                    // the next one.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered++;
            // Idles after each start, so broadcasts arrive and starts made by that service join
            // the queue; this same loop then delivers them.
            idle();
        }
        return delivered;
    }

    /** Delivers starts and idles until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time: ten seconds, which with 20 ms sleeps is about 500
        // rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Delivers on every round, because background work may record new starts or post
            // results at any moment.
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due on the main looper (posted work, local broadcasts, service connections). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
