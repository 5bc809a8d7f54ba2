/*
 * Robolectric tests that drive SplashActivity. Before each test, setUp builds the activity and
 * waits until its WebView has recorded the launch page asset as loaded. Each test then plays the
 * page's part by calling postWindowEvent on the object registered as "appJsContext", passing a
 * token and an API address. That address points either at a BackendServer made by Host.backend or
 * at a port with nothing listening. So the login either succeeds and shows the skip button, or
 * fails and raises the error dialog. The backend field keeps any started server so tearDown can
 * stop it.
 */
package com.talvevia.yjtshare;

import static com.talvevia.yjtshare.Host.click;
import static com.talvevia.yjtshare.Host.texts;
import static com.talvevia.yjtshare.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Launch, skip, image tap and login error through SplashActivity, with the page's part done by calling its appJsContext object. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Stays null in tests that start no server, and in loginErrorOffersCopyAndRetry until its
     * retry step, so tearDown checks it first.
     */
    private BackendServer backend;
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        Host.start();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Tests post tokens only after the activity has reached loading its launch page.
        waitFor(() -> "file:///android_asset/www/launch_screen_to_confirm.html".equals(shadowOf(splash.wvDetail).getLastLoadedUrl()));
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    private void postToken(String token, String apiUrl) {
        SplashActivity.JsInterface page = (SplashActivity.JsInterface) shadowOf(splash.wvDetail).getJavascriptInterface("appJsContext");
        page.postWindowEvent(token + "{spliter}" + apiUrl);
    }

    private boolean isKmyj() {
        return Constants.app_name.equals(Constants.kmyjAppName);
    }

    /**
     * The kmyj flavour shows its skip text in tv_jump_to_go2 and others use tv_jump_to_go, so
     * waits on skipButton() work in either flavour.
     */
    private TextView skipButton() {
        return isKmyj() ? splash.tv_jump_to_go2 : splash.tv_jump_to_go;
    }

    @Test
    public void launchShowsTheImageAndSkipButtonOfTheFlavour() throws Exception {
        backend = Host.backend();
        postToken("unknown", backend.address());
        waitFor(() -> skipButton().getVisibility() == View.VISIBLE);
        assertTrue(splash.iv_splash_image.getDrawable() != null);
        assertEquals("index.html", splash.mainUrl);
        if (isKmyj()) {
            // The countdown opens MainActivity by itself after about 4 s.
            waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
            assertTrue(splash.isFinishing());
            assertEquals("跳过 0", splash.tv_jump_to_go2.getText().toString());
            assertEquals(View.INVISIBLE, splash.tv_jump_to_go.getVisibility());
        } else {
            // Without the kmyj countdown, 5000 ms of idling starts nothing: this flavour leaves
            // the splash only through skip or an image tap.
            Host.idleFor(5000);
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertEquals(View.INVISIBLE, splash.tv_jump_to_go2.getVisibility());
        }
    }

    @Test
    public void skipOpensMainActivityWithTheLoginUrl() throws Exception {
        backend = Host.backend();
        postToken("unknown", backend.address());
        waitFor(() -> skipButton().getVisibility() == View.VISIBLE);
        // performClick runs the listener at once, so the MainActivity intent is already queued
        // when it is read.
        skipButton().performClick();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("index.html", started.getStringExtra(MainActivity.LOGIN_URL));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void imageTapOpensTheActivityPageOnlyWhenLoggedIn() throws Exception {
        backend = Host.backend();
        postToken("unknown", backend.address());
        waitFor(() -> skipButton().getVisibility() == View.VISIBLE);
        // After the "unknown" token isLogin is false, so a tap on the image starts nothing.
        splash.iv_splash_image.performClick();
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A second post repeats the login with a token that yields isLogin true, which enables the
        // image tap.
        postToken("yjt-demo-token", backend.address());
        waitFor(() -> splash.isLogin);
        splash.iv_splash_image.performClick();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals("index.html?from=activity", started.getStringExtra(MainActivity.ACTIVITY_URL));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginErrorOffersCopyAndRetry() throws Exception {
        // No server is started on this port until the retry step, so the first login request fails
        // to connect.
        int port = Host.freePort();
        postToken("unknown", "http://127.0.0.1:" + port + "/");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).startsWith("获取登录状态出错："));

        // Copy puts the error text (here containing "Failed to connect") on the clipboard and
        // shows a toast. The alert stays open so that retry can still be pressed.
        click(alert, "复制");
        ClipboardManager clipboard = (ClipboardManager) splash.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Failed to connect"));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertTrue(alert.isShowing());

        // The "port" setting binds the new backend to the port the activity already tried, so the
        // retry reaches it at the same address.
        backend = Host.backend("port", String.valueOf(port));
        click(alert, "重试");
        assertTrue(!alert.isShowing());
        waitFor(() -> skipButton().getVisibility() == View.VISIBLE);
        assertEquals("index.html", splash.mainUrl);
    }

    @Test
    public void refusedLoginOffersTheSameWarning() throws Exception {
        backend = Host.backend();
        // The backend only has contexts for /api/login, /api/version, /app.apk and /splash.png, so
        // any path below /missing/ gets a 404 from the HTTP server.
        postToken("unknown", backend.address() + "missing/");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // An HTTP error status gives the same dialog prefix as a connection failure, followed by
        // the status.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("获取登录状态出错：HTTP 404"));
    }

    @Test
    public void backIsIgnored() {
        splash.onBackPressed();
        assertTrue(!splash.isFinishing());
    }
}
