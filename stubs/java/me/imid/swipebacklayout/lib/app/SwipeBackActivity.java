/*
 * Stand-in for the SwipeBackLayout library's SwipeBackActivity, which no registry serves: an
 * AppCompatActivity that, while swipe-back is enabled, closes itself when a swipe starts at the
 * left edge and moves right by a third of the screen's width.
 */
package me.imid.swipebacklayout.lib.app;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

public class SwipeBackActivity extends AppCompatActivity {
    private boolean swipeBackEnable = true;
    private float downX = -1;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (swipeBackEnable) {
            float edge = 20 * getResources().getDisplayMetrics().density;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX() <= edge ? event.getX() : -1;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && downX >= 0) {
                boolean swiped = event.getX() - downX > getWindow().getDecorView().getWidth() / 3f;
                downX = -1;
                if (swiped) {
                    finish();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
