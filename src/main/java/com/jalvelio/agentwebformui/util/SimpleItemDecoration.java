/*
 * Puts a bottom gap of the configured size under every RecyclerView item and the same gap above
 * the first item only, so both list ends get equal padding.
 */
package com.jalvelio.agentwebformui.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleItemDecoration extends RecyclerView.ItemDecoration {

    int space = 0;

    public SimpleItemDecoration(Context context, int space) {
        this.space = space;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
        // The adapter position is used, so only the item at position 0 gets the top gap.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }
    }
}
