/*
 * Stand-in for the MPAndroidChart library (the old 1.x API), written from its callers, not the
 * library's code. One line: its entries and how it is drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {

    private final List<Entry> mEntries;
    private float mLineWidth = 1f;
    private float mCircleSize = 3f;
    private int mColor = Color.BLACK;
    private int mCircleColor = Color.BLACK;
    private int mHighLightColor = Color.BLACK;

    /** The label names the set in a legend, which the stand-in does not draw. */
    public LineDataSet(List<Entry> yVals, String label) {
        mEntries = yVals;
    }

    /** The entry at this x index, or null when the set has none there. */
    public Entry getEntryForXIndex(int xIndex) {
        for (Entry e : mEntries) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public float getCircleSize() {
        return mCircleSize;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }
}
