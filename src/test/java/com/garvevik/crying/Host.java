package com.garvevik.crying;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's host under Robolectric: one instance of each service, bound where the screen binds it,
 * and the intents that the app starts handed to them, as the system would.
 */
final class Host {
    private static Host last;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    ActivityController<Audio74468> controller;

    Host() {
        if (last != null) {
            last.close();
        }
        last = this;
        // a new app gets its own broadcast manager, so screens of earlier tests no longer listen
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // first the cache, which the audio services bind as they start
        bindFor(new Intent("com.garvevik.crying.AudioCache.action.START", null, app, AudioCacheService.class));
        bindFor(new Intent("com.garvevik.crying.soundboard.action.START", null, app, SoundboardService.class));
        bindFor(new Intent("com.garvevik.crying.soundboard.action.PLAY", null, app, SoundboardService.class));
    }

    private void bindFor(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The running instance of that service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the screen, as the launcher does. */
    Audio74468 launch() {
        controller = Robolectric.buildActivity(Audio74468.class).setup();
        run();
        return controller.get();
    }

    /**
     * Hands every started intent to its service (an IntentService's work runs at once on this
     * thread) and delivers what they broadcast, until nothing is left to do.
     */
    void run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            handle(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /** Hands that intent to its service now. */
    void handle(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        if (service instanceof IntentService) {
            try {
                Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Ends every service, as the system does when the app goes. */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
