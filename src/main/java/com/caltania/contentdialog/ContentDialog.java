/*
 * Builds every dialog from the shared content_dialog frame and inflates the caller's layout into
 * its FLContent slot, so the title, icon and button live in one place. The button runs the
 * optional cancel callback first and then dismisses; with no callback set it only dismisses.
 */
package com.caltania.contentdialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import gr.olympusl2.R;

/// a dialog with a title, an icon, a content layout and a Cancel button.
public class ContentDialog extends Dialog {
    private Runnable onCancelCallback;

    public ContentDialog(Activity activity, int layoutResId) {
        super(activity);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.content_dialog);
        getLayoutInflater().inflate(layoutResId, (FrameLayout) findViewById(R.id.FLContent), true);
        findViewById(R.id.BTCancel).setOnClickListener((v) -> {
            if (onCancelCallback != null) onCancelCallback.run();
            dismiss();
        });
    }

    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.TVTitle)).setText(titleId);
    }

    public void setIcon(int iconId) {
        ((ImageView) findViewById(R.id.IVIcon)).setImageResource(iconId);
    }

    public void setOnCancelCallback(Runnable onCancelCallback) {
        this.onCancelCallback = onCancelCallback;
    }
}
