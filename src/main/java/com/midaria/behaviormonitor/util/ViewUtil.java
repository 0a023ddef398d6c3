package com.midaria.behaviormonitor.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midaria.behaviormonitor.BehaviorMonitor;
import com.midaria.behaviormonitor.entry.ClickView;

public class ViewUtil {

    /**
     * Finds the view under the touch point, topmost child first: the deepest one that is clickable
     * or tagged with the collection tag or an event tag (the event prefix plus a name). A view
     * tagged with the ignore tag is passed over with all its children.
     *
     * @param parent the view to search, with its parent's path
     * @param index  the view's place among its parent's children, written into the path
     * @return the view with its own path and event tag, or null
     */
    public static ClickView searchClickView(ClickView parent, MotionEvent event, int index) {
        BehaviorMonitor monitor = BehaviorMonitor.getInstance();
        View view = parent.getView();
        String tag = view.getTag() instanceof String ? (String) view.getTag() : "";
        if (view.getVisibility() != View.VISIBLE || tag.equals(monitor.getCollectionIgnoreTag())) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (event.getRawX() < location[0] || event.getRawX() >= location[0] + view.getWidth()
                || event.getRawY() < location[1] || event.getRawY() >= location[1] + view.getHeight()) {
            return null;
        }
        String tree = parent.getViewTree() + "." + view.getClass().getSimpleName() + "[" + index + "]";
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                ClickView found = searchClickView(new ClickView(group.getChildAt(i), tree), event, i);
                if (found != null) {
                    return found;
                }
            }
        }
        boolean eventTag = tag.startsWith(monitor.getCollectionEventPrefix());
        if (!view.isClickable() && !eventTag && !tag.equals(monitor.getCollectionTag())) {
            return null;
        }
        ClickView clickView = new ClickView(view, tree);
        if (eventTag) {
            clickView.setSpecifyTag(tag);
        }
        return clickView;
    }
}
