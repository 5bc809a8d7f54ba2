/*
 * Drives MainActivity in Robolectric the way SplashActivity and openWindow start it. open builds
 * the activity with an optional string extra and waits for the first loaded URL, and page fetches
 * the appJsContext object so tests can call what the page's script would. Each test starts from
 * Host.start with the version check marked done. Tests then feed in WebView client callbacks,
 * connectivity broadcasts, touch and back events, dialog clicks and activity results, and read
 * back loaded URLs, evaluated scripts, dialogs, toasts and started intents.
 */
package com.talvevia.yjtshare;

import static com.talvevia.yjtshare.Host.waitFor;
import static com.talvevia.yjtshare.Host.click;
import static com.talvevia.yjtshare.Host.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.talvevia.yjtshare.kmyj.R;
import com.talvevia.yjtshare.util.ApiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The main window's jobs through MainActivity as SplashActivity and openWindow start it. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Base address of the bundled pages; relative start addresses and mapped links are expected
     * under it, and getLocalEndpoint returns it.
     */
    private static final String ASSETS = "file:///android_asset/www/";

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Set after Host.start resets it to false, so each test begins with the version check
        // counted as done.
        ApiUtil.IsVersionChecked = true;
    }

    /**
     * Returns the controller rather than the activity so tests can destroy the window or deliver a
     * new intent. Waiting for the first loaded URL means the start page has been chosen before any
     * assertion runs.
     */
    private static ActivityController<MainActivity> open(String extra, String url) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null extra name leaves the intent bare, which is how the root window is opened.
        if (extra != null) {
            intent.putExtra(extra, url);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        waitFor(() -> shadowOf(main.wvDetail).getLastLoadedUrl() != null);
        return controller;
    }

    static MainActivity main(String extra, String url) throws Exception {
        return open(extra, url).get();
    }

    /**
     * The object registered under appJsContext; calling its methods stands in for the page's
     * script, since Robolectric's WebView runs no JavaScript.
     */
    static MainActivity.JsInterface page(MainActivity main) {
        return (MainActivity.JsInterface) shadowOf(main.wvDetail).getJavascriptInterface("appJsContext");
    }

    private static String loaded(MainActivity main) {
        return shadowOf(main.wvDetail).getLastLoadedUrl();
    }

    /**
     * Simulates a swipe from the left edge: a press at x=2 and a release 100 ms later at x=900,
     * both at y=500. It then reports whether the window began to finish.
     */
    private static boolean swipeFromLeftEdgeCloses(MainActivity main) {
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 500, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 900, 500, 0));
        return main.isFinishing();
    }

    @Test
    public void startPageFollowsTheExtras() throws Exception {
        assertEquals("http://127.0.0.1/login.html", loaded(main(MainActivity.LOGIN_URL, "http://127.0.0.1/login.html")));
        assertEquals(ASSETS + "index.html", loaded(main(MainActivity.LOGIN_URL, "index.html")));
        assertEquals(ASSETS + "index.html?from=activity", loaded(main(MainActivity.ACTIVITY_URL, "index.html?from=activity")));
        assertEquals("HTTP://127.0.0.1/a.html", loaded(main(MainActivity.ACTIVITY_URL, "HTTP://127.0.0.1/a.html")));
        // With no extra the window falls back to index.html. This root window ignores the edge
        // swipe, while a window opened with HOME_URL closes on it.
        MainActivity root = main(null, null);
        assertEquals(ASSETS + "index.html", loaded(root));
        assertFalse(swipeFromLeftEdgeCloses(root));

        MainActivity child = main(MainActivity.HOME_URL, ASSETS + "child.html");
        assertEquals(ASSETS + "child.html", loaded(child));
        assertTrue(swipeFromLeftEdgeCloses(child));
    }

    @Test
    public void agreementRunsOnceAfterInstall() throws Exception {
        MainActivity main = main(null, null);
        WebViewClient client = shadowOf(main.wvDetail).getWebViewClient();
        // onPageFinished is called directly; the first window after install answers by evaluating
        // the page's agreement function.
        client.onPageFinished(main.wvDetail, loaded(main));
        assertEquals("javascript:agreement()", shadowOf(main.wvDetail).getLastEvaluatedJavascript());

        // A second window in the same run evaluates nothing, so the first call must be remembered
        // beyond that single activity.
        MainActivity later = main(null, null);
        shadowOf(later.wvDetail).getWebViewClient().onPageFinished(later.wvDetail, loaded(later));
        assertNull(shadowOf(later.wvDetail).getLastEvaluatedJavascript());
    }

    @Test
    public void networkBannerFollowsConnectivity() throws Exception {
        ActivityController<MainActivity> controller = open(null, null);
        MainActivity main = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(View.GONE, main.tvNetworkState.getVisibility());

        // With no active network the state reads as disconnected, so the broadcast through the
        // bound ReceiveMsgService shows the banner; a connected Wi-Fi network hides it again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> main.tvNetworkState.getVisibility() == View.VISIBLE);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> main.tvNetworkState.getVisibility() == View.GONE);

        // Tapping the banner opens the wireless settings screen.
        main.tvNetworkState.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Destroying the controller runs onDestroy, which must release the service connection.
        controller.destroy();
        // The connection is the one that MainActivity bound
        assertTrue(shadowOf(app).getUnboundServiceConnections().stream().anyMatch(c -> c.getClass().getEnclosingClass() == MainActivity.class));
    }

    @Test
    public void windowEventReachesEveryOpenWindow() throws Exception {
        MainActivity first = main(null, null);
        MainActivity second = main(MainActivity.HOME_URL, ASSETS + "child.html");
        // An event posted by one window is evaluated in every open window, the sender included,
        // wrapped as window.onReceiveWindowEvent(...).
        page(second).postWindowEvent("{\"type\":\"refresh\"}");
        assertEquals("window.onReceiveWindowEvent({\"type\":\"refresh\"})", shadowOf(first.wvDetail).getLastEvaluatedJavascript());
        assertEquals("window.onReceiveWindowEvent({\"type\":\"refresh\"})", shadowOf(second.wvDetail).getLastEvaluatedJavascript());
    }

    @Test
    public void openAndCloseWindows() throws Exception {
        MainActivity root = main(null, null);
        // openWindow starts a new MainActivity with the address under HOME_URL and a
        // slide-in-from-right transition.
        page(root).openWindow(ASSETS + "detail.html");
        Intent opened = shadowOf(root).getNextStartedActivity();
        assertEquals(ASSETS + "detail.html", opened.getStringExtra(MainActivity.HOME_URL));
        assertEquals(R.anim.slide_in_from_right, shadowOf(root).getPendingTransitionEnterAnimationResourceId());

        // closeWindow leaves the root window open but finishes a window opened with HOME_URL.
        page(root).closeWindow();
        assertFalse(root.isFinishing());
        MainActivity child = main(MainActivity.HOME_URL, ASSETS + "detail.html");
        page(child).closeWindow();
        assertTrue(child.isFinishing());
    }

    @Test
    public void backClosesPromptThenHistoryThenChildWindow() throws Exception {
        MainActivity child = main(MainActivity.HOME_URL, ASSETS + "detail.html");
        // saveImage opens the save sheet, so back has a prompt to close first; back dismisses the
        // sheet without finishing the window.
        page(child).saveImage("data:image/png;base64,AAAA");
        Dialog sheet = ShadowDialog.getLatestDialog();
        page(child).back();
        assertFalse(sheet.isShowing());
        assertFalse(child.isFinishing());

        // With history available, back calls goBack exactly once; with none, it finishes the child
        // window.
        shadowOf(child.wvDetail).setCanGoBack(true);
        page(child).back();
        assertEquals(1, shadowOf(child.wvDetail).getGoBackInvocations());
        shadowOf(child.wvDetail).setCanGoBack(false);
        page(child).back();
        assertTrue(child.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsTheRootWindow() throws Exception {
        ActivityController<MainActivity> controller = open(null, null);
        MainActivity root = controller.get();
        // The first press only shows the toast and starts nothing.
        root.onBackPressed();
        assertEquals("再按一次返回键退出APP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(root).getNextStartedActivity());
        // A real 2.3 s sleep outlasts the two-second window, so the next press counts as a first
        // press again.
        Thread.sleep(2300);
        ShadowToast.reset();
        root.onBackPressed();
        assertEquals("再按一次返回键退出APP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(root).getNextStartedActivity());

        // A press right after the previous one starts an intent carrying exit=true, and delivering
        // that intent through newIntent finishes the root window.
        root.onBackPressed();
        Intent exit = shadowOf(root).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("exit", false));
        controller.newIntent(exit);
        assertTrue(root.isFinishing());
    }

    @Test
    public void getColorColoursTheRootViewAndStatusBar() throws Exception {
        MainActivity main = main(null, null);
        View rootView = main.findViewById(R.id.rootView);
        // getColor paints the rootView background and sets the status bar icons: dark clears
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and light sets it.
        page(main).getColor("#336699", "dark");
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) rootView.getBackground()).getColor());
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        page(main).getColor("#ffffff", "light");
        assertEquals(Color.WHITE, ((ColorDrawable) rootView.getBackground()).getColor());
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    /**
     * Opens the sheet, taps 保存图片, and waits until a new dialog replaces the sheet as the latest
     * one. It returns that dialog's joined texts, which hold the result message.
     */
    private static String saveImage(MainActivity main, String src) throws Exception {
        page(main).saveImage(src);
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet, "保存图片");
        waitFor(() -> ShadowDialog.getLatestDialog() != sheet);
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void saveImagePutsThePictureInMediaStore() throws Exception {
        MainActivity main = main(null, null);
        assertEquals("保存成功", saveImage(main, Host.pngDataUrl(Color.RED)));

        BackendServer backend = Host.backend();
        try {
            assertEquals("保存成功", saveImage(main, backend.address() + "splash.png"));
            assertEquals("保存失败", saveImage(main, backend.address() + "missing.png"));
        } finally {
            backend.stop();
        }
        // Only the two successful saves reach MediaStore's external images table; the failed
        // download inserts nothing.
        assertEquals(2, shadowOf(main.getContentResolver()).getInsertStatements().stream()
                .filter(insert -> insert.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())).count());

        page(main).saveImage("data:image/png;base64,AAAA");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // 取消 just closes the sheet.
        click(sheet, "取消");
        assertFalse(sheet.isShowing());
    }

    /** Storage that refuses the picture, as it may without the permission. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowRefusingMedia {
        /**
         * Throws on every call, so the save reaches its failure path carrying this message.
         */
        @Implementation
        protected static String insertImage(ContentResolver resolver, Bitmap source, String title, String description) {
            throw new SecurityException("Permission denied");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingMedia.class)
    public void refusedSaveShowsOnlyTheWarning() throws Exception {
        // The result dialog shows the exception's message and nothing more, not the 保存失败 text.
        assertEquals("Permission denied", saveImage(main(null, null), Host.pngDataUrl(Color.RED)));
    }

    @Test
    public void linksOpenWindowsOutsideAppsOrLoadInPlace() throws Exception {
        MainActivity main = main(null, null);
        WebViewClient client = shadowOf(main.wvDetail).getWebViewClient();
        // A shop-portal goods link becomes a new window on the bundled page.
        // /WAP/Goods/Detail.html?id=7&LP=APP turns into goods/detail.html?id=7&LP=APP under the
        // assets: the path is lowercased, the WAP segment is dropped and the query is kept.
        assertTrue(client.shouldOverrideUrlLoading(main.wvDetail, "http://www.shop-portal.example/WAP/Goods/Detail.html?id=7&LP=APP"));
        assertEquals(ASSETS + "goods/detail.html?id=7&LP=APP",
                shadowOf(main).getNextStartedActivity().getStringExtra(MainActivity.HOME_URL));

        // Each non-web scheme is handed to the system as ACTION_VIEW with the same URI, and the
        // WebView does not load it.
        for (String outside : new String[]{"mailto:a@example.com", "tel:10086", "geo:25.0,102.7", "weixin://dl/business", "alipays://platformapi/startApp"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(main.wvDetail, outside));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(outside), intent.getData());
        }
        // An ordinary https page returns false, so the WebView loads it in place and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(main.wvDetail, "https://www.example.com/page.html"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loadErrorsOfferReloadAndSslErrorsCancel() throws Exception {
        MainActivity main = main(null, null);
        WebViewClient client = shadowOf(main.wvDetail).getWebViewClient();
        boolean[] cancelled = {false};
        // The stub handler records cancel; the client must cancel even when given no SslError.
        client.onReceivedSslError(main.wvDetail, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // A load error shows an alert whose text begins with 加载中出现错误; its 重新加载 button dismisses
        // the alert and reloads once.
        client.onReceivedError(main.wvDetail, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://127.0.0.1/x.html");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).startsWith("加载中出现错误"));
        click(alert, "重新加载");
        assertFalse(alert.isShowing());
        assertEquals(1, shadowOf(main.wvDetail).getReloadInvocations());

        // The page's errorReload reloads as well, bringing the count to two.
        page(main).errorReload();
        assertEquals(2, shadowOf(main.wvDetail).getReloadInvocations());
    }

    @Test
    public void fileInputGetsThePickedOrCapturedUri() throws Exception {
        MainActivity main = main(null, null);
        Uri[][] received = new Uri[1][];
        Uri picked = Uri.parse("content://media/external/images/media/5");

        // The chooser's first initial intent is the camera capture. Its output is a content URI
        // from the app's myprovider authority, under a temp IMG_ path.
        shadowOf(main.wvDetail).getWebChromeClient().onShowFileChooser(main.wvDetail, value -> received[0] = value, null);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri captured = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", captured.getScheme());
        assertEquals(main.getPackageName() + ".myprovider", captured.getAuthority());
        assertTrue(captured.getPath().contains("/temp/IMG_"));
        // A result with data gives the picked URI; a result without data gives the capture URI
        // prepared for that chooser.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        shadowOf(main.wvDetail).getWebChromeClient().onShowFileChooser(main.wvDetail, value -> received[0] = value, null);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        captured = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{captured}, received[0]);

        // A cancelled chooser still answers the callback, with an empty array rather than null.
        shadowOf(main.wvDetail).getWebChromeClient().onShowFileChooser(main.wvDetail, value -> received[0] = value, null);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, received[0].length);
    }

    @Test
    public void appVersionAndLocalEndpoint() throws Exception {
        MainActivity main = main(null, null);
        // Pages are told version 1.0.0, and the local endpoint is the assets base.
        assertEquals("1.0.0", page(main).getAppVersion());
        assertEquals(ASSETS, page(main).getLocalEndpoint());
    }
}
