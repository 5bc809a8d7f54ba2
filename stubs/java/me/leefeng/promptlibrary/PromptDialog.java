/*
 * Stand-in for the prompt library's PromptDialog, which no registry serves: one prompt at a time,
 * shown as a dialog with a message and a row of buttons (an alert), a column of buttons (a sheet),
 * or a message alone that closes by itself after a moment (warn, success).
 */
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog {
    private static final long INFO_DURATION_MS = 1500;
    private final Activity activity;
    private Dialog dialog;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    public void showWarnAlert(String text, PromptButton... buttons) {
        show(text, false, LinearLayout.HORIZONTAL, buttons);
    }

    public void showAlertSheet(String title, boolean cancelable, PromptButton... buttons) {
        show(title, cancelable, LinearLayout.VERTICAL, buttons);
    }

    public void showWarn(String text) {
        showInfo(text);
    }

    public void showSuccess(String text) {
        showInfo(text);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void dismissImmediately() {
        dismiss();
    }

    /** Closes a showing prompt and returns false; returns true when none was showing. */
    public boolean onBackPressed() {
        if (dialog != null && dialog.isShowing()) {
            dismiss();
            return false;
        }
        return true;
    }

    private void showInfo(String text) {
        final Dialog shown = show(text, true, LinearLayout.VERTICAL);
        shown.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog == shown) {
                    dismiss();
                }
            }
        }, INFO_DURATION_MS);
    }

    private Dialog show(String text, boolean cancelable, int orientation, PromptButton... buttons) {
        dismiss();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        if (text != null) {
            content.addView(label(text));
        }
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(orientation);
        for (final PromptButton button : buttons) {
            TextView view = label(button.getText());
            view.setTextColor(Color.rgb(0x1E, 0x88, 0xE5));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (button.getListener() != null) {
                        button.getListener().onClick(button);
                    }
                    if (button.isDismissAfterClick()) {
                        dismiss();
                    }
                }
            });
            row.addView(view, orientation == LinearLayout.HORIZONTAL
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        content.addView(row);
        dialog = new Dialog(activity);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
