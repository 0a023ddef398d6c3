/*
 * A LitePal row type (it extends DataSupport) for one recorded click, filled through its setters.
 * Only fileTree can be read back on its own; the whole row is shown through toString.
 */
package com.midaria.behaviormonitor.entry;

import org.litepal.crud.DataSupport;

import java.util.Date;

/** One click row: the tapped view's path, its text, event tag and id (also in hex), and when. */
public class CollectEvent extends DataSupport {
    private String fileTree;
    private String text;
    private String specifyTag;
    private int viewId;
    private String viewHexId;
    private Date date;

    public String getFileTree() {
        return fileTree;
    }

    public void setFileTree(String fileTree) {
        this.fileTree = fileTree;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSpecifyTag(String specifyTag) {
        this.specifyTag = specifyTag;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public void setViewHexId(String viewHexId) {
        this.viewHexId = viewHexId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Every field is printed, with nulls shown as "null", so a row can be logged whole. viewId
     * prints in decimal beside viewHexId, which is set on its own.
     */
    @Override
    public String toString() {
        return "CollectEvent{fileTree='" + fileTree + "', text='" + text + "', specifyTag='" + specifyTag
                + "', viewId=" + viewId + ", viewHexId='" + viewHexId + "', date=" + date + "}";
    }
}
