/*
 * Stand-in for the MPAndroidChart library (the old 1.x API), written from its callers, not the
 * library's code. One value of a data set at an x index.
 */
package com.github.mikephil.charting.data;

/**
 * Unlike the library's Entry, a stub entry has no setters, so its value and x index never change.
 */
public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
