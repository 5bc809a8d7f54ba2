/*
 * Checks that a fresh launch loads each window's page. After Host.start, SplashActivity must load
 * the launch page, and MainActivity must load index.html from the assets, each within waitFor's 15
 * s.
 */
package com.talvevia.yjtshare;

import static com.talvevia.yjtshare.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashAndMainWindowLoadTheirPages() throws Exception {
        Host.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> "file:///android_asset/www/launch_screen_to_confirm.html".equals(shadowOf(splash.wvDetail).getLastLoadedUrl()));

        // Built without an intent, so the default start page is the one expected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "file:///android_asset/www/index.html".equals(shadowOf(main.wvDetail).getLastLoadedUrl()));
    }
}
