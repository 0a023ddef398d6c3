/*
 * Turns Activity and Fragment lifecycle callbacks and finished taps into CollectScene and
 * CollectEvent records and saves them with LitePal. Lifecycle hooks go through autoCollectScene,
 * which builds a scene with a type code (1 create, 2 resume, 3 pause, 4 destroy) and a component
 * code (1 Activity, 2 Fragment), then saves it through collectScene. Touches go through
 * autoCollect, which uses findClickView to locate the tapped view and stores its path, text and id
 * through collectEvent. The static flags are shared by all callers, and isLog decides whether each
 * record is also logged.
 */
package com.midaria.behaviormonitor.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.midaria.behaviormonitor.entry.ClickView;
import com.midaria.behaviormonitor.entry.CollectEvent;
import com.midaria.behaviormonitor.entry.CollectScene;

import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class BehaviorUtil {

    private static final String TAG = "BehaviorUtil";

    /**
     * Static flags default to false and are changed only through the setters below.
     */
    private static boolean isLog;
    private static boolean isToast;
    private static boolean isAutoCollectEvent;

    //场景类型：1 onCreate，2 onResume，3 onPause，4 onDestroy

    //Activity.onResume()
    public static void onResume(Activity activity) {
        autoCollectScene(activity, 2);
    }

    //Fragment.onResume()
    public static void onResume(Fragment fragment) {
        autoCollectScene(fragment, 2);
    }

    //Activity.onPause()
    public static void onPause(Activity activity) {
        autoCollectScene(activity, 3);
    }

    //Fragment.onPause()
    public static void onPause(Fragment fragment) {
        autoCollectScene(fragment, 3);
    }

    //Activity.onCreate()
    public static void onCreate(Activity activity) {
        autoCollectScene(activity, 1);
    }

    //Fragment.onCreate()
    public static void onCreate(Fragment fragment) {
        autoCollectScene(fragment, 1);
    }

    //Activity.onDestroy()
    public static void onDestroy(Activity activity) {
        autoCollectScene(activity, 4);
    }

    //Fragment.onDestroy()
    public static void onDestroy(Fragment fragment) {
        autoCollectScene(fragment, 4);
    }

    //Activity.dispatchTouchEvent()
    public static void autoCollect(MotionEvent event, Activity activity) {
        // Only the finger-up action is recorded, so one tap gives one event instead of separate
        // down, move and up records.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return;
        }
        ClickView view = findClickView(event, activity);
        // Null means no matching view was found under the touch point, so nothing is saved.
        if (view == null) {
            return;
        }
        CollectEvent collectEvent = new CollectEvent();
        collectEvent.setFileTree(view.getViewTree());
        View v = view.getView();
        if (v instanceof TextView) {
            // Covers TextView subclasses too, such as Button, so their visible label is stored.
            collectEvent.setText(((TextView) v).getText().toString());
        }
        if (!TextUtils.isEmpty(view.getSpecifyTag())) {
            collectEvent.setSpecifyTag(view.getSpecifyTag());
        }
        int id = v.getId();
        // An id of 0 is not stored; for example, id 2131230738 is stored together with its hex
        // form "7f080012".
        if (id != 0) {
            collectEvent.setViewId(id);
            collectEvent.setViewHexId(Integer.toHexString(id));
        }
        collectEvent.setDate(new Date());
        collectEvent(collectEvent);
        if (isLog) {
            Log.e(TAG, "autoCollect: " + collectEvent.toString());
        }
    }

    //生成Scene对象，并调用collectScene(CollectScene collectScene)
    private static void autoCollectScene(Activity activity, int type) {
        // Package name plus simple class name, for example "com.example" and MainActivity give
        // "com.example.MainActivity".
        String tree = activity.getPackageName() + "." + activity.getClass().getSimpleName();
        CollectScene collectScene = new CollectScene();
        collectScene.setFileTree(tree);
        collectScene.setDate(new Date());
        collectScene.setType(type);
        //组件类型：1 Activity
        collectScene.setComponent(1);
        collectScene(collectScene);
        if (isLog) {
            Log.e(TAG, "autoCollectScene: " + collectScene.toString());
        }
    }

    //生成Scene对象，并调用collectScene(CollectScene collectScene)
    private static void autoCollectScene(Fragment fragment, int type) {
        // Needs the fragment to be attached, because getActivity() supplies the prefix; the result
        // is, for example, "com.example.MainActivity.HomeFragment".
        String tree = fragment.getActivity().getPackageName() + "." + fragment.getActivity().getClass().getSimpleName() + "." + fragment.getClass().getSimpleName();
        CollectScene collectScene = new CollectScene();
        collectScene.setFileTree(tree);
        collectScene.setDate(new Date());
        collectScene.setType(type);
        //组件类型：2 Fragment
        collectScene.setComponent(2);
        collectScene(collectScene);
        if (isLog) {
            Log.e(TAG, "autoCollectScene: " + collectScene.toString());
        }
    }

    /**
     * 开启日志时输出调试信息
     * @param describe 调试信息
     */
    public static void d(String describe) {
        if (isLog) {
            Log.d(TAG, "collect debug:" + describe);
        }
    }

    /**
     * Logs regardless of isLog, unlike d().
     */
    public static void clickEvent(String event) {
        Log.d(TAG, "click "+ "event:" + event);
    }



    //保存路径树与事件信息
    private static void collectEvent(CollectEvent event) {
        if (event == null) {
            return;
        }
        // Records with an empty path are dropped, because the path is what identifies the view.
        if (TextUtils.isEmpty(event.getFileTree())) {
            return;
        }
        //保存点击事件到数据库
        event.save();
    }

    //保存路径树与时间信息
    private static void collectScene(CollectScene scene) {
        if (scene == null) {
            return;
        }
        // A scene without a path is not saved.
        if (TextUtils.isEmpty(scene.getFileTree())) {
            return;
        }
        //保存场景调用到数据库
        scene.save();
    }

    //寻找当前被点击的view并返回
    private static ClickView findClickView(MotionEvent event, Activity activity) {
        // The search starts from the window's decor view, with the activity path as the root of
        // the tree, at depth 0.
        ClickView clickView = new ClickView(activity.getWindow().getDecorView(),
                activity.getPackageName() + "." + activity.getClass().getSimpleName());
        return ViewUtil.searchClickView(clickView, event, 0);
    }

    //将CollectScene列表返回
    public static List<CollectScene> getCollectScenes() {
        // Reads every stored scene from the database on each call.
        return DataSupport.findAll(CollectScene.class);
    }

    public static boolean isIsLog() {
        return isLog;
    }

    public static void setIsLog(boolean isLog) {
        BehaviorUtil.isLog = isLog;
    }

    public static boolean isIsToast() {
        return isToast;
    }

    public static void setIsToast(boolean isToast) {
        BehaviorUtil.isToast = isToast;
    }

    public static boolean isIsAutoCollectEvent() {
        return isAutoCollectEvent;
    }

    public static void setIsAutoCollectEvent(boolean isAutoCollectEvent) {
        BehaviorUtil.isAutoCollectEvent = isAutoCollectEvent;
    }
}
