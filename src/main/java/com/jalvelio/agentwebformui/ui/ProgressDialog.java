/*
 * A dialog without a title bar that shows the dialog_progress layout and lets callers change or
 * hide its textView2 label.
 */
package com.jalvelio.agentwebformui.ui;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.widget.TextView;

import com.jalvelio.agentwebformui.R;

public class ProgressDialog extends AppCompatDialog {

    private TextView textView;

    /**
     * The window feature must be requested before setContentView, because Android rejects feature
     * requests once content is set; textView is bound here so setText and setTextVisibility can
     * use it.
     */
    public ProgressDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        textView = findViewById(R.id.textView2);
    }

    /**
     * Runs the same three steps as the other constructor, with the given theme resource applied.
     */
    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        textView = findViewById(R.id.textView2);
    }

    public void setText(String text){
        textView.setText(text);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; only the label changes, not the rest of the layout.
     */
    public void setTextVisibility(int visibility){
        textView.setVisibility(visibility);
    }
}
