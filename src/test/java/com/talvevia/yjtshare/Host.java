package com.talvevia.yjtshare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.talvevia.yjtshare.util.ApiUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Does the host's part that Robolectric leaves to a run: the content provider and the service
 * binder that a device would give the app, the backend stand-in, and a clock that moves while work
 * on other threads finishes; and what the tests share to give the pages' input and read the screens.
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

    /** A port on 127.0.0.1 where nothing listens. */
    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** A small picture of one colour as a data:image/png;base64 address, as a page gives it. */
    static String pngDataUrl(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Clicks the view of a dialog that shows the text. */
    static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
