package com.norsatra.frontier.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A ProgressDialog whose show and dismiss do nothing, instead of throwing, when its activity is
 * finishing or its window is gone.
 */
public class SafeProgressDialog extends ProgressDialog {
    private final Context context;

    public SafeProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    private boolean isUsable() {
        return !(context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()));
    }

    @Override
    public void show() {
        if (isUsable()) {
            try {
                super.show();
            } catch (RuntimeException ignored) {
                // the window is gone
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (RuntimeException ignored) {
            // the window is gone
        }
    }
}
