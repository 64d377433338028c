/*
 * Stands in for the system's service handling in screen tests. bind registers each service's real
 * binder with the shadow application and creates the service on first use. run then drains the
 * queue of started services: it delivers each intent to the one cached instance of its class and
 * idles loopers so the work, and anything that work starts, finishes. stop tears the instances
 * down.
 */
package com.mivorio.dev540689.app537644;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as the system would: bind() hands a screen the real
 * binder of a service, and run() delivers every intent started since to the service it
 * names, one instance a service, waiting for an IntentService's work each time.
 */
public class AppServices {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated starts reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Goes up with each delivered start, so every onStartCommand gets a distinct start id.
     */
    private int startId;

    /** The services the player screens bind: the download cache and the playback service. */
    public static AppServices forPlayerScreens() {
        return new AppServices().bind(AudioCacheService.class, null)
                .bind(AudioService.class, "com.mivorio.dev540689.app537644.audio.action.START");
    }

    /**
     * Binds to type with that action (null for none) get its real binder. Robolectric also lists
     * such a bind as a started intent; run() leaves those out.
     */
    public AppServices bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // Any later bindService with a filter-equal intent receives this binder; the service is
        // created here, before any screen binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                get(type.getName()).onBind(intent));
        binds.add(intent);
        return this;
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        return (T) get(type.getName());
    }

    private Service get(String name) {
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }).get();
    }

    /** Destroys the services, so that none is left to answer a later test's broadcasts. */
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            // filterEquals compares action, data, type, component and categories, not extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers the started intents, and those they start, until none is left. */
    public void run() {
        // Runs queued main-thread work first, since that work may be what starts services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (isBind(intent)) {
                continue;
            }
            Service service = get(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService handles its intent on its own looper, read here from the
                // private field mServiceLooper; idling it runs that work before the next intent.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // Idling the main looper after each start lets results post back and queue further
            // starts, which the loop then delivers.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
