/*
 * Stand-in for the StatusBarUtil library, which no registry serves: light mode gives the status bar
 * dark icons, dark mode gives it light icons.
 */
package com.jaeger.library;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class StatusBarUtil {

    public static void setLightMode(Activity activity) {
        setLightStatusBar(activity, true);
    }

    public static void setDarkMode(Activity activity) {
        setLightStatusBar(activity, false);
    }

    private static void setLightStatusBar(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
