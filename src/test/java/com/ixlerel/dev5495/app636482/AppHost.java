package com.ixlerel.dev5495.app636482;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services under Robolectric as the system would: one instance of each service,
 * bindService reaching the bound ones, every started intent handed to onStartCommand (an
 * IntentService's work then runs on its own worker thread), and main-looper work, such as local
 * broadcasts, run in between.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AppHost() {
        bind(AudioService.class, "audio.action.START");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    /**
     * The screens bind each service with its START action.
     */
    private void bind(final Class<? extends Service> type, final String action) {
        bound.add(type);
        final Intent intent = new Intent(app.getPackageName() + "." + action).setClass(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(final Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (S) controller.get();
    }

    /**
     * Hands each started intent to its service and runs the main looper, until nothing more is
     * started. A service that is not bound that stops itself (with no start id, or with the last one
     * it was given) is destroyed, so the next start gets a new instance.
     */
    @SuppressWarnings("unchecked")
    void pump() {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            try {
                final Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                service(type).onStartCommand(i, 0, ++startId);
                if (!bound.contains(type)) {
                    lastStartIds.put(type, startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (Map.Entry<Class<?>, Integer> last : new ArrayList<>(lastStartIds.entrySet())) {
            final Service service = services.get(last.getKey()).get();
            final int stopId = shadowOf(service).getStopSelfId();
            if (shadowOf(service).isStoppedBySelf() && (stopId <= 0 || stopId == last.getValue())) {
                lastStartIds.remove(last.getKey());
                services.remove(last.getKey()).destroy();
                idle();
            }
        }
    }

    /**
     * Pumps until done holds; fails after 15 seconds.
     */
    void await(final String what, final BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 15000;
        pump();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /**
     * Destroys every service, so static state and receivers do not reach the next test.
     */
    void shutDown() {
        final List<ServiceController<? extends Service>> all = new ArrayList<>(services.values());
        services.clear();
        for (ServiceController<? extends Service> controller : all) {
            controller.destroy();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
