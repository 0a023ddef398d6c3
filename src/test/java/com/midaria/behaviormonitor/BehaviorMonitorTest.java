/*
 * Checks the behavior monitor's records under Robolectric: scenes saved by activity and fragment
 * lifecycle hooks, and events saved for taps, read back through BehaviorUtil and LitePal's
 * DataSupport. setUp clears the monitor singleton's context and static ignore tag so each test
 * starts as if init had never run, and each test then calls init with the test application.
 * LoggedFragment supplies a fragment with the create hook, while MonitorExample supplies a logged
 * activity and a tap helper. The assertions fix the shapes the monitor writes: a file-tree path of
 * class names, a scene's type and component, and a tapped view's text, tag and id.
 */
package com.midaria.behaviormonitor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midaria.behaviormonitor.entry.CollectEvent;
import com.midaria.behaviormonitor.entry.CollectScene;
import com.midaria.behaviormonitor.util.BehaviorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import io.dcloud.HBuilder.examples.MonitorExample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BehaviorMonitorTest {

    /** A support Fragment with the monitor's create hook. */
    public static class LoggedFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The hook runs after super.onCreate and yields the single component=2 scene seen in
            // the lifecycle test.
            BehaviorUtil.onCreate(this);
        }
    }

    @Before
    public void setUp() {
        // A new process: the monitor not set up yet, so this test's app and database are used.
        ReflectionHelpers.setField(BehaviorMonitor.getInstance(), "mContext", null);
        // The ignore tag is static, so without this reset a value from an earlier test's init
        // would survive.
        ReflectionHelpers.setStaticField(BehaviorMonitor.class, "mCollectionIgnoreTag", null);
    }

    @Test
    public void tagsNeedInitThenComeFromResources() {
        // Before init the getter throws NullPointerException instead of returning a default.
        try {
            BehaviorMonitor.getInstance().getCollectionIgnoreTag();
            fail("no init, no tags");
        } catch (NullPointerException expected) {
        }
        BehaviorMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        // After init the getter returns the configured ignore tag.
        assertEquals("bm_ignore", BehaviorMonitor.getInstance().getCollectionIgnoreTag());
    }

    @Test
    public void activityAndFragmentLifecycleSaveScenes() {
        BehaviorMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        // Taking the activity through its whole lifecycle gives four scenes, types 1 to 4 in
        // order, all with component=1. The fragment's create then adds a fifth scene of type 1
        // with component=2.
        Robolectric.buildActivity(MonitorExample.LoggedActivity.class).setup().pause().stop().destroy();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(new LoggedFragment(), "f").commitNow();

        List<CollectScene> scenes = BehaviorUtil.getCollectScenes();
        assertEquals(5, scenes.size());
        for (int type = 1; type <= 4; type++) {
            // The expected path is the io.dcloud.HBuilder prefix plus the simple class name, not
            // the class's full name; for the fragment, the host activity's simple name comes
            // between them.
            assertEquals("io.dcloud.HBuilder.LoggedActivity", scenes.get(type - 1).getFileTree());
            assertTrue(scenes.get(type - 1).toString(), scenes.get(type - 1).toString().contains("type=" + type + ", component=1"));
        }
        assertEquals("io.dcloud.HBuilder.FragmentActivity.LoggedFragment", scenes.get(4).getFileTree());
        assertTrue(scenes.get(4).toString().contains("type=1, component=2"));
    }

    @Test
    public void tapSavesTheTappedViewsPathTextAndId() {
        BehaviorMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        MonitorExample.LoggedActivity activity = Robolectric.setupActivity(MonitorExample.LoggedActivity.class);
        // The view with this id is the one the event reports with text 'Save'.
        MonitorExample.tap(activity, activity.findViewById(0x7f0a0001));

        List<CollectEvent> events = DataSupport.findAll(CollectEvent.class);
        assertEquals(1, events.size());
        // The path runs from the activity through DecorView down to the button, each step a class
        // name with a bracketed index.
        assertTrue(events.get(0).getFileTree(), events.get(0).getFileTree().startsWith("io.dcloud.HBuilder.LoggedActivity.DecorView[0]."));
        assertTrue(events.get(0).getFileTree().endsWith(".LinearLayout[0].Button[0]"));
        // viewId is the same id in decimal, and viewHexId is the same id in hex without a prefix.
        assertTrue(events.get(0).toString().contains("text='Save', specifyTag='null', viewId=2131361793, viewHexId='7f0a0001'"));
    }

    @Test
    public void onlyUntaggedClickableOrTaggedViewsAreLogged() {
        BehaviorMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        MonitorExample.LoggedActivity activity = Robolectric.setupActivity(MonitorExample.LoggedActivity.class);
        // The Save button's sibling at index 1 starts out passed over, so its tap logs nothing.
        LinearLayout layout = (LinearLayout) activity.findViewById(0x7f0a0001).getParent();
        View ignored = layout.getChildAt(1);
        MonitorExample.tap(activity, ignored);
        assertEquals(0, DataSupport.findAll(CollectEvent.class).size());

        // A plain view is passed over unless it carries the collection tag or an event tag.
        ignored.setTag(null);
        ignored.setClickable(false);
        MonitorExample.tap(activity, ignored);
        assertEquals(0, DataSupport.findAll(CollectEvent.class).size());
        // An event tag is saved as specifyTag, while the collection tag bm_collect logs the view
        // but leaves specifyTag null.
        ignored.setTag("bm_event_cancel");
        MonitorExample.tap(activity, ignored);
        ignored.setTag("bm_collect");
        MonitorExample.tap(activity, ignored);
        List<CollectEvent> events = DataSupport.findAll(CollectEvent.class);
        assertEquals(2, events.size());
        assertTrue(events.get(0).toString().contains("text='Cancel', specifyTag='bm_event_cancel'"));
        assertTrue(events.get(1).toString().contains("specifyTag='null'"));
    }
}
