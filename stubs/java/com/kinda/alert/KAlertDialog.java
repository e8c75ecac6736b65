/*
 * Stand-in for the KAlertDialog library, which no registry serves: a plain dialog with a title, a
 * text, and a confirm and a cancel button once their texts are set. Type 5 is the progress dialog.
 */
package com.kinda.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Only type 5 changes anything in this stub, where it shows a spinning bar; the library also draws
 * an icon for its success, error and warning types, which this stub leaves out.
 */
public class KAlertDialog extends Dialog {
    private final ProgressBar bar;
    private final TextView title;
    private final TextView content;
    private final Button confirm;
    private final Button cancel;
    private OnSweetClickListener confirmListener;

    public interface OnSweetClickListener {
        void onClick(KAlertDialog kAlertDialog);
    }

    public KAlertDialog(Context context, int type) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        bar = new ProgressBar(context);
        bar.setVisibility(type == 5 ? View.VISIBLE : View.GONE);
        title = new TextView(context);
        title.setTextSize(20);
        content = new TextView(context);
        confirm = new Button(context);
        confirm.setVisibility(View.GONE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    confirmListener.onClick(KAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        cancel = new Button(context);
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        layout.addView(bar);
        layout.addView(title);
        layout.addView(content);
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
    }

    public KAlertDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    public KAlertDialog setContentText(String text) {
        content.setText(text);
        return this;
    }

    public KAlertDialog setConfirmText(String text) {
        confirm.setText(text);
        confirm.setVisibility(View.VISIBLE);
        return this;
    }

    public KAlertDialog setCancelText(String text) {
        cancel.setText(text);
        cancel.setVisibility(View.VISIBLE);
        return this;
    }

    public KAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public void dismissWithAnimation() {
        // This stub dismisses at once, whereas the library first plays an exit animation.
        dismiss();
    }

    public ProgressHelper getProgressHelper() {
        return new ProgressHelper();
    }

    public class ProgressHelper {
        public void setBarColor(int color) {
            bar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }
}
