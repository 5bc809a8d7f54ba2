/*
 * Robolectric tests of MainActivity's version check against a BackendServer set up with latest and
 * minimum versions and release notes. checkAgainst starts Host and the backend and points the
 * static ApiUtil.ApiUrl at it. It then builds MainActivity, waits for ApiUtil.IsVersionChecked and
 * returns the newest dialog, or null when none was shown. The tests press that dialog's buttons
 * and check the toasts, the progress dialog, the installer intent and the downloaded file. Because
 * ApiUtil's fields are static, each test sets ApiUrl before it builds the activity.
 */
package com.talvevia.yjtshare;

import static com.talvevia.yjtshare.Host.waitFor;
import static com.talvevia.yjtshare.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talvevia.yjtshare.kmyj.R;
import com.talvevia.yjtshare.util.ApiUtil;
import com.talvevia.yjtshare.util.TipsAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;

/** The version check that MainActivity starts once per process, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * failedDownloadStartsNoInstaller stops the server itself and clears this field so tearDown
     * does not stop it a second time.
     */
    private BackendServer backend;
    private MainActivity main;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    private TipsAlertDialog checkAgainst(String latest, String minimum) throws Exception {
        Host.start();
        backend = Host.backend("version.latest", latest, "version.minimum", minimum, "version.notes", "修复已知问题");
        // The check begins while the activity is being set up, so the address must be in place
        // before buildActivity.
        ApiUtil.ApiUrl = backend.address();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ApiUtil.IsVersionChecked);
        // The flag can be set before the dialog is showing; idling 200 ms lets the dialog appear
        // before it is read.
        Host.idleFor(200);
        // getLatestDialog gives null when no dialog was shown, which upToDateShowsNothing asserts.
        return (TipsAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static TextView view(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void newerVersionDownloadsAndStartsTheInstaller() throws Exception {
        TipsAlertDialog dialog = checkAgainst("1.1.0", "1.0.0");
        assertEquals("更新", view(dialog, R.id.tv_title).getText().toString());
        assertEquals("修复已知问题", view(dialog, R.id.tv_content).getText().toString());
        // Cancel is visible here, where the installed version is not below the minimum;
        // belowTheMinimumVersionTheDialogStays expects GONE.
        assertEquals(View.VISIBLE, view(dialog, R.id.tv_cancel).getVisibility());
        click(dialog, "确定");
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the content provider authority packageName + ".myprovider",
        // under the external_files path, as update.apk.
        assertEquals("content://" + main.getPackageName() + ".myprovider/external_files/update.apk", install.getData().toString());
        // Equal lengths show that the whole download reached update.apk; the expected size is
        // taken from target/resources.ap_.
        assertEquals(new File("target/resources.ap_").length(), new File(main.getExternalFilesDir(null), "update.apk").length());
    }

    @Test
    public void failedDownloadStartsNoInstaller() throws Exception {
        TipsAlertDialog dialog = checkAgainst("1.1.0", "1.0.0");
        // With the server stopped after the dialog is shown, the confirm click's download fails
        // and toasts "下载失败".
        backend.stop();
        backend = null;
        click(dialog, "确定");
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancelClosesTheDialog() throws Exception {
        TipsAlertDialog dialog = checkAgainst("1.1.0", "1.0.0");
        click(dialog, "取消");
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void belowTheMinimumVersionTheDialogStays() throws Exception {
        // Below the minimum, cancel is GONE and confirm leaves the dialog showing, so the update
        // cannot be dismissed, yet the download still runs to completion.
        TipsAlertDialog dialog = checkAgainst("1.2.0", "1.1.0");
        assertEquals(View.GONE, view(dialog, R.id.tv_cancel).getVisibility());
        click(dialog, "确定");
        assertTrue(dialog.isShowing());
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void upToDateShowsNothing() throws Exception {
        assertNull(checkAgainst("1.0.0", "1.0.0"));
    }

    @Test
    public void versionsCompareByNumber() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The installed version is "1.10.0" and the server reports "1.9.0". Compared as text,
        // "1.9.0" would rank higher because '9' > '1' at index 2. No dialog appears only because
        // the parts are compared as numbers, 10 > 9.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
        assertNull(checkAgainst("1.9.0", "1.9.0"));
    }

    @Test
    public void failedCheckToasts() throws Exception {
        Host.start();
        // Nothing listens on this port, so the version request fails with a toast and no update
        // dialog.
        ApiUtil.ApiUrl = "http://127.0.0.1:" + Host.freePort() + "/";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取版本更新信息错误"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
