package com.almevex.btcheckdevice.model;

/**
 * One peak of a test result: its position in the line, its height and its area.
 */
public class Peak {
    private int index;
    private int height;
    private int area;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setArea(int area) {
        this.area = area;
    }
}
