package com.midaria.behaviormonitor.entry;

import android.view.View;

/**
 * A view with a path: while searching, the path of the view's parent (the activity's for the decor
 * view); once found, the tapped view's own path ("pkg.Activity.DecorView[0].LinearLayout[0].Button[1]")
 * and the event tag it carries.
 */
public class ClickView {
    private View view;
    private String viewTree;
    private String specifyTag;

    public ClickView(View view, String viewTree) {
        this.view = view;
        this.viewTree = viewTree;
    }

    public View getView() {
        return view;
    }

    public String getViewTree() {
        return viewTree;
    }

    public String getSpecifyTag() {
        return specifyTag;
    }

    public void setSpecifyTag(String specifyTag) {
        this.specifyTag = specifyTag;
    }
}
