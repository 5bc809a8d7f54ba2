/*
 * Provides a centred, full-width dialog with a title, a content text and up to two buttons, taken
 * from the dialog_tips_alert layout. The views are looked up in onCreate, which runs on the first
 * show(), so callers show the dialog first and then fill it, as UpdateUtil's haveNewApk does. Each
 * setter sets its text and, depending on the overload, its colour and size, then makes the view
 * visible. The title and content setters use their view directly, while the button setters do
 * nothing when the view is still null.
 */
package com.talvevia.yjtshare.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvevia.yjtshare.kmyj.R;

public class TipsAlertDialog extends AlertDialog {

    private Context mContext;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvConfirm;
    private TextView tvCancel;

    public TipsAlertDialog(@NonNull Context context) {
        super(context, R.style.loadingDialogStyle);
        this.mContext = context;
        // Stretches the window to full width, wraps its height and centres it.
        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound only here, so setters called before show() throw for title and content
        // and do nothing for buttons.
        setContentView(R.layout.dialog_tips_alert);
        tvTitle = this.findViewById(R.id.tv_title);
        tvContent = this.findViewById(R.id.tv_content);
        tvConfirm = this.findViewById(R.id.tv_confirm);
        tvCancel = this.findViewById(R.id.tv_cancel);
        // The back key and outside taps do not close it, so a button listener has to dismiss it.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    public void setTitleText(String title) {
        // Defaults to the black colour resource, looked up through the constructor's context.
        this.setTitleText(title, ContextCompat.getColor(mContext, R.color.black));
    }

    public void setTitleText(String title, int color) {
        tvTitle.setText(title);
        tvTitle.setTextColor(color);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String title, float textSize, int color) {
        tvTitle.setText(title);
        tvTitle.setTextColor(color);
        // TextView.setTextSize(float) takes scaled pixels.
        tvTitle.setTextSize(textSize);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setContentText(String content, int gravity) {
        this.setContentText(content, gravity, ContextCompat.getColor(mContext, R.color.black));
    }

    public void setContentText(String content, int gravity, int color) {
        tvContent.setText(content);
        tvContent.setGravity(gravity);
        tvContent.setTextColor(color);
        tvContent.setVisibility(View.VISIBLE);
    }

    public void setContentText(String content, int gravity, float textSize, int color) {
        tvContent.setText(content);
        tvContent.setGravity(gravity);
        tvContent.setTextColor(color);
        tvContent.setTextSize(textSize);
        tvContent.setVisibility(View.VISIBLE);
    }

    /**
     * Wires a listener that only dismisses, keeping the layout's text colour.
     */
    public void setConfirmButton(String text) {
        if (tvConfirm != null) {
            tvConfirm.setText(text);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TipsAlertDialog.this.dismiss();
                }
            });
            tvConfirm.setVisibility(View.VISIBLE);
        }
    }

    public void setConfirmButton(String text, View.OnClickListener onClickListener) {
        this.setConfirmButton(text, ContextCompat.getColor(mContext, R.color.black), onClickListener);
    }

    public void setConfirmButton(String text, int color, View.OnClickListener onClickListener) {
        if (tvConfirm != null) {
            tvConfirm.setText(text);
            tvConfirm.setTextColor(color);
            // The caller's listener replaces dismissal, so it must close the dialog itself if that
            // is wanted; UpdateUtil relies on this to keep a mandatory update dialog open.
            tvConfirm.setOnClickListener(onClickListener);
            tvConfirm.setVisibility(View.VISIBLE);
        }
    }

    public void setCancelButton(String text) {
        this.setCancelButton(text, ContextCompat.getColor(mContext, R.color.black));
    }

    public void setCancelButton(String text, int color) {
        if (tvCancel != null) {
            tvCancel.setText(text);
            tvCancel.setTextColor(color);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TipsAlertDialog.this.dismiss();
                }
            });
            tvCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the text colour as the layout sets it; the listener again replaces dismissal.
     */
    public void setCancelButton(String text, View.OnClickListener onClickListener) {
        if (tvCancel != null) {
            tvCancel.setText(text);
            tvCancel.setOnClickListener(onClickListener);
            tvCancel.setVisibility(View.VISIBLE);
        }
    }
}
