package com.talvevia.yjtshare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.talvevia.yjtshare.util.ApiUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Does the host's part that Robolectric leaves to a run: the content provider and the service
 * binder that a device would give the app, the backend stand-in, and a clock that moves while work
 * on other threads finishes.
 */
final class Host {
    private Host() {
    }

    /**
     * Gives the app Picasso's provider and ReceiveMsgService's binder, and starts it as a new
     * process would: no version checked yet, and FileProvider's static cache of roots emptied, since
     * each test has its own files dir.
     */
    static void start() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        ReceiveMsgService service = Robolectric.setupService(ReceiveMsgService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ReceiveMsgService.class),
                new ComponentName(app, ReceiveMsgService.class), service.onBind(null));
        ApiUtil.IsVersionChecked = false;
        ApiUtil.ApiUrl = "";
    }

    /** The backend stand-in with its settings file, on a free port unless one is given. */
    static BackendServer backend(String... overrides) throws Exception {
        Properties settings = BackendServer.load("stubs/backend/backend.properties");
        settings.setProperty("port", "0");
        for (int i = 0; i < overrides.length; i += 2) {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        BackendServer backend = new BackendServer(settings);
        backend.start();
        return backend;
    }

    /** Moves the main looper's clock in short spans, with real sleeps between, until the condition holds, for at most 15 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("the condition did not hold within 15 s");
    }

    /** Moves the main looper's clock in short spans, with real sleeps between, for the given time. */
    static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
