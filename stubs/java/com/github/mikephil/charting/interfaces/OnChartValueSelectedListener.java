/*
 * Stand-in for the MPAndroidChart library (the old 1.x API), written from its callers, not the
 * library's code. Told when a tap selects an entry, or selects nothing.
 */
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, int dataSetIndex);

    void onNothingSelected();
}
