package com.talvevia.yjtshare;

import static com.talvevia.yjtshare.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * The start command (see README): starts the backend stand-in from its settings file and launches
 * the app in Robolectric, from SplashActivity through to MainActivity. Robolectric's WebView runs
 * no JavaScript, so the launch page's part is done here: its token (none kept yet) and its API
 * address go to appJsContext.postWindowEvent, as the page's script would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(BackendServer.load("stubs/backend/backend.properties"));
        backend.start();
        System.out.println("Backend stand-in: " + backend.address());
        try {
            Host.start();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> shadowOf(splash.wvDetail).getLastLoadedUrl() != null);
            System.out.println(Constants.app_name + ": SplashActivity loaded " + shadowOf(splash.wvDetail).getLastLoadedUrl());

            String page = new String(Files.readAllBytes(Paths.get("src/main/assets/www/launch_screen_to_confirm.html")), StandardCharsets.UTF_8);
            Matcher apiUrl = Pattern.compile("var apiUrl = \"([^\"]*)\"").matcher(page);
            apiUrl.find();
            // No token is kept before the first login, so the message starts with the separator.
            ((SplashActivity.JsInterface) shadowOf(splash.wvDetail).getJavascriptInterface("appJsContext"))
                    .postWindowEvent("{spliter}" + apiUrl.group(1));
            waitFor(() -> splash.tv_jump_to_go.isShown() || splash.tv_jump_to_go2.isShown());
            System.out.println("Login state: login=" + splash.isLogin + ", main page " + splash.mainUrl + ", splash image " + splash.imageUrl);
            if (splash.tv_jump_to_go.isShown()) {
                System.out.println("Tapping " + splash.tv_jump_to_go.getText());
                splash.tv_jump_to_go.performClick();
            } else {
                System.out.println("Counting down: " + splash.tv_jump_to_go2.getText());
            }
            waitFor(splash::isFinishing);
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            waitFor(() -> shadowOf(main.wvDetail).getLastLoadedUrl() != null);
            System.out.println("MainActivity loaded " + shadowOf(main.wvDetail).getLastLoadedUrl());
        } finally {
            backend.stop();
        }
    }
}
