/*
 * Stand-in for the MPAndroidChart library (the old 1.x API), written from its callers, not the
 * library's code. The x labels and the lines of a chart.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

    private final List<String> mXVals;
    private final List<LineDataSet> mDataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}
