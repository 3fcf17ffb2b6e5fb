/*
 * Stand-in for the MPAndroidChart library (the old 1.x API), written from its callers, not the
 * library's code. Told of the gestures made on a chart.
 */
package com.github.mikephil.charting.interfaces;

import android.view.MotionEvent;

public interface OnChartGestureListener {

    void onChartSingleTapped(MotionEvent me);

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);
}
