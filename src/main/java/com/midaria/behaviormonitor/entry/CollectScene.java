/*
 * A LitePal row type (it extends DataSupport) for one screen lifecycle event, filled through its
 * setters. Only fileTree has a getter.
 */
package com.midaria.behaviormonitor.entry;

import org.litepal.crud.DataSupport;

import java.util.Date;

/** One scene row: a screen's path, when, type (1 create, 2 resume, 3 pause, 4 destroy) and component (1 Activity, 2 Fragment). */
public class CollectScene extends DataSupport {
    private String fileTree;
    private Date date;
    private int type;
    private int component;

    public String getFileTree() {
        return fileTree;
    }

    public void setFileTree(String fileTree) {
        this.fileTree = fileTree;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setComponent(int component) {
        this.component = component;
    }

    /**
     * Type and component print as their bare codes, so reading a log needs the code table above.
     */
    @Override
    public String toString() {
        return "CollectScene{fileTree='" + fileTree + "', date=" + date + ", type=" + type + ", component=" + component + "}";
    }
}
