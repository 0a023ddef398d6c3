/*
 * Runs the behavior monitor against a small activity. The monitor is initialised with the
 * application before the activity is built, since onCreate already asks it for its ignore tag. The
 * activity forwards each lifecycle callback and each touch to BehaviorUtil. Each of its two
 * buttons gets a synthetic tap, and then the activity is torn down. Afterwards the scenes
 * BehaviorUtil holds and the CollectEvent rows stored through LitePal's DataSupport are printed.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midaria.behaviormonitor.BehaviorMonitor;
import com.midaria.behaviormonitor.entry.CollectEvent;
import com.midaria.behaviormonitor.entry.CollectScene;
import com.midaria.behaviormonitor.util.BehaviorUtil;

import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.HBuilder.Start;

/**
 * Library example: BehaviorMonitor set up for the app, then an activity that logs its lifecycle and
 * its taps as the library asks; one tap on "Save", one on a button tagged to be ignored, then every
 * row read back.
 */
public class MonitorExample implements Start.Example {

    /** An app screen with the monitor's hooks: a "Save" button (id 0x7f0a0001) and an ignored "Cancel" button. */
    public static class LoggedActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            Button save = new Button(this);
            save.setText("Save");
            // The fixed id lets run() find this button with findViewById, and the layout through
            // its parent.
            save.setId(0x7f0a0001);
            Button cancel = new Button(this);
            cancel.setText("Cancel");
            // The monitor's ignore tag marks this view for the library to skip; run() still taps
            // it, so both the logged and the ignored case appear.
            cancel.setTag(BehaviorMonitor.getInstance().getCollectionIgnoreTag());
            layout.addView(save);
            layout.addView(cancel);
            setContentView(layout);
            // Each BehaviorUtil hook runs after the matching super call, so the activity is
            // already in that state when the monitor is told.
            BehaviorUtil.onCreate(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            BehaviorUtil.onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            BehaviorUtil.onPause(this);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            BehaviorUtil.onDestroy(this);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The monitor sees the touch before normal dispatch, whether or not any view consumes
            // it.
            BehaviorUtil.autoCollect(ev, this);
            return super.dispatchTouchEvent(ev);
        }
    }

    /** A finger down and up at the middle of the view, through the activity. */
    public static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The point is the centre in screen coordinates: a view at (0, 100) that is 200 by 80 is
        // tapped at (100, 140).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event has the same point and is stamped 50 ms after the down, so the pair is a
        // short tap on one spot.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Android posts the click after ACTION_UP, so idling the main looper runs it before the
        // next tap.
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void run(Activity host) throws Exception {
        BehaviorMonitor.getInstance().init(host.getApplication());
        // setup() drives create, start, postCreate, resume and visible, so the onCreate and
        // onResume hooks have both run.
        ActivityController<LoggedActivity> controller = Robolectric.buildActivity(LoggedActivity.class).setup();
        // The layout has no id, so it is reached as the parent of the Save button.
        LinearLayout layout = (LinearLayout) controller.get().findViewById(0x7f0a0001).getParent();
        Start.show(controller.get());
        // Children are tapped in the order they were added: Save first, then Cancel.
        for (int i = 0; i < layout.getChildCount(); i++) {
            System.out.println("== tap " + ((Button) layout.getChildAt(i)).getText());
            tap(controller.get(), layout.getChildAt(i));
        }
        // Tearing down runs onPause and onDestroy, which hand the monitor the end of the screen's
        // life before the results are read.
        controller.pause().stop().destroy();
        for (CollectScene scene : BehaviorUtil.getCollectScenes()) {
            System.out.println("== scene " + scene);
        }
        // findAll reads every stored CollectEvent row.
        for (CollectEvent event : DataSupport.findAll(CollectEvent.class)) {
            System.out.println("== event " + event);
        }
    }
}
