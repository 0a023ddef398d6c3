/*
 * A titleless dialog whose body comes from dialog_progress. Both constructors build it the same
 * way and keep its textView2, so callers can change the message text and its visibility after
 * creation.
 */
package com.almevex.btcheckdevice.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.widget.TextView;

import com.almevex.btcheckdevice.R;

public class ProgressDialog extends AppCompatDialog {

    private TextView textView;

    public ProgressDialog(@NonNull Context context) {
        super(context);
        // The no-title feature must be requested before setContentView, so it comes first.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_progress);
        textView = findViewById(R.id.textView2);
    }

    public ProgressDialog(@NonNull Context context, @StyleRes int themeId) {
        super(context, themeId);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_progress);
        textView = findViewById(R.id.textView2);
    }

    public void setText(String text){
        this.textView.setText(text);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setTextVisibility(int visible){
        this.textView.setVisibility(visible);
    }
}
