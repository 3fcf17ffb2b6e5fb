/*
 * Stand-in for the MPAndroidChart library (the old 1.x API), written from its callers, not the
 * library's code. The y axis labels: how many and how they are written.
 */
package com.github.mikephil.charting.utils;

public class YLabels {

    private ValueFormatter mFormatter;
    private int mLabelCount = 6;

    public void setFormatter(ValueFormatter formatter) {
        mFormatter = formatter;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value) : String.valueOf(value);
    }
}
