/*
 * Checks two module_common pieces under Robolectric. FormsActivity loads the URL held in its
 * static url field into a JavaScript-enabled WebView, with a progress bar and a toast for load
 * errors. RadioDialog is a single-choice list dialog. The web test calls the shadowed WebView's
 * chrome and view clients directly with progress and error events. The dialog test shows which
 * item starts checked (the given key, else the first) and that a tap marks its item, reports it to
 * the listener and dismisses the dialog. It also shows that a dialog built with a null list does
 * not stay shown.
 */
package com.mz.module_common;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.mz.module_common.components.RadioDialog;
import com.mz.module_common.entry.DialogItem;
import com.mz.module_common.pages.FormsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleCommonTest {

    @Test
    public void formsPageLoadsTheSetUrlAndShowsProgressAndErrors() {
        // url is static and is read when the activity is created, so it must be set before
        // setupActivity.
        FormsActivity.url = "http://127.0.0.1:8082/chartbreed";
        FormsActivity activity = Robolectric.setupActivity(FormsActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress);
        assertEquals("http://127.0.0.1:8082/chartbreed", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        // Reaching 100 hides the bar, while 40 left it visible with that value.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // The toast shows the error description argument unchanged.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", FormsActivity.url);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radioDialogChecksTheKeyOrTheFirstItemAndHandsTheTappedItemOn() {
        Activity host = Robolectric.setupActivity(Activity.class);
        List<DialogItem> items = Arrays.asList(new DialogItem("a", "A"), new DialogItem("b", "B"), new DialogItem("c", "C"));
        final List<DialogItem> picked = new ArrayList<>();
        RadioDialog dialog = new RadioDialog(host, "t", items, "b");
        dialog.setOnItemSelectedListener(new RadioDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelectedListener(DialogItem item) {
                picked.add(item);
            }
        });
        dialog.show();
        // Idling lets the dialog's list lay out its rows before they are counted.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.dialog_list);
        assertEquals(3, list.getChildCount());
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.check_box)).isChecked());
        // Key "b" checks row b's box, and item a, though first, stays unchecked.
        assertFalse(items.get(0).isChecked());

        // A tap on row c hands that item to the listener, sets its checked flag and dismisses the
        // dialog.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(items.get(2)), picked);
        assertTrue(items.get(2).isChecked());
        assertFalse(dialog.isShowing());
        // Shown again, only the tapped item is checked, and tapping it again keeps it chosen.
        dialog.show();
        ShadowLooper.idleMainLooper();
        // Shown again, row b's box is cleared, so the original key no longer wins once c has been
        // chosen.
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.check_box)).isChecked());
        list.getChildAt(2).performClick();
        assertTrue(items.get(2).isChecked());
        // With a null item list, show() leaves the dialog not showing after the looper idles.
        RadioDialog empty = new RadioDialog(host, "t", null);
        empty.show();
        ShadowLooper.idleMainLooper();
        assertFalse(empty.isShowing());

        // With no key, the first item is checked and b stays unchecked.
        new RadioDialog(host, null, items).show();
        assertTrue(items.get(0).isChecked());
        assertFalse(items.get(1).isChecked());
    }
}
