/*
 * Shows a RadioDialog with three items and "b" passed as the checked key. It clicks the third row
 * of the dialog's list, then prints what the listener receives and whether the dialog is still
 * showing.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.mz.module_common.R;
import com.mz.module_common.components.RadioDialog;
import com.mz.module_common.entry.DialogItem;

import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import io.dcloud.HBuilder.Start;

/** Library example: RadioDialog with three items, "b" checked; then a tap on the third row. */
public class RadioDialogExample implements Start.Example {
    @Override
    public void run(Activity host) throws Exception {
        List<DialogItem> items = Arrays.asList(new DialogItem("a", "Apple"), new DialogItem("b", "Banana"), new DialogItem("c", "Cherry"));
        final RadioDialog dialog = new RadioDialog(host, "Pick a fruit", items, "b");
        dialog.setOnItemSelectedListener(new RadioDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelectedListener(DialogItem item) {
                System.out.println("== listener got " + item.getKey() + " " + item.getText() + " checked=" + item.isChecked());
            }
        });
        dialog.show();
        Start.show(host);
        // The list is looked up on the dialog rather than the activity, because the dialog has its
        // own window.
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.dialog_list);
        System.out.println("== tap row 3");
        // getChildAt counts laid-out children, so index 2 is the third row shown.
        list.getChildAt(2).performClick();
        // Idling runs whatever the click posted before isShowing is read.
        ShadowLooper.idleMainLooper();
        System.out.println("== dialog showing=" + dialog.isShowing());
    }
}
