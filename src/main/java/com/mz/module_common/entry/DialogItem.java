package com.mz.module_common.entry;

/**
 * One row of a RadioDialog: a key, the text shown and whether it is checked.
 */
public class DialogItem {
    private String key;
    private String text;
    private boolean checked;

    public DialogItem(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
