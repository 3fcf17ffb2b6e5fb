/*
 * Stand-in for the MPAndroidChart library (the old 1.x API), written from its callers, not the
 * library's code. A line chart: draws each data set as a plain line over the x labels, with the
 * y labels on the left; a tap selects the entry nearest the touched x and tells the listeners.
 * It draws no grid, legend or grid background, and neither drags nor zooms.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.YLabels;

import java.util.List;

public class LineChart extends View {

    private final YLabels mYLabels = new YLabels();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final GestureDetector mGestureDetector;
    private final float mDensity;
    private LineData mData;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private boolean mDrawYValues = true;
    private boolean mHighlightEnabled = true;
    private boolean mTouchEnabled = true;
    private boolean mDrawXLabels = true;
    private DashPathEffect mHighlightDash;
    private String mDescription = "";
    // The selected x index and data set, -1 when nothing is selected.
    private int mHighlightX = -1;
    private int mHighlightSet = -1;
    // The plot area and scales, worked out by measurePlot().
    private float mLeft, mTop, mRight, mBottom, mMax;
    private int mXCount;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                selectAt(e.getX(), e.getY());
                if (mGestureListener != null) {
                    mGestureListener.onChartSingleTapped(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null) {
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
    }

    public void setData(LineData data) {
        mData = data;
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    /** The entry of that data set at that x index, or null when it has none. */
    public Entry getEntryByDataSetIndex(int xIndex, int dataSetIndex) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSets().size()) {
            return null;
        }
        return mData.getDataSets().get(dataSetIndex).getEntryForXIndex(xIndex);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void enableHighlightsDashed(float lineLength, float spaceLength, float phase) {
        mHighlightDash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDrawXLabels(boolean enabled) {
        mDrawXLabels = enabled;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    // The stand-in draws no grid, grid background or legend, and neither drags nor zooms.
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * Like the setter above and the four below, this body is empty here. In MPAndroidChart these
     * calls turn grid lines, the grid background, the legend, dragging and pinch zoom on or off.
     * This view draws and handles touches the same whatever is passed.
     */
    public void setDrawHorizontalGrid(boolean enabled) {
    }

    public void setDrawVerticalGrid(boolean enabled) {
    }

    public void setDrawLegend(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return super.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** Selects the entry at the x index nearest x; of several sets, the one whose point is nearest y. */
    private void selectAt(float x, float y) {
        if (mData == null) {
            return;
        }
        measurePlot();
        int xIndex = mXCount > 1 ? Math.round((x - mLeft) / (mRight - mLeft) * (mXCount - 1)) : 0;
        Entry best = null;
        int bestSet = -1;
        List<LineDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            Entry e = sets.get(s).getEntryForXIndex(xIndex);
            if (e != null && (best == null || Math.abs(yPos(e.getVal()) - y) < Math.abs(yPos(best.getVal()) - y))) {
                best = e;
                bestSet = s;
            }
        }
        mHighlightX = best == null ? -1 : xIndex;
        mHighlightSet = bestSet;
        invalidate();
        if (mSelectionListener != null) {
            if (best == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(best, bestSet);
            }
        }
    }

    private void measurePlot() {
        mPaint.setTextSize(10 * mDensity);
        mMax = 0;
        mXCount = mData.getXVals().size();
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getEntries()) {
                mMax = Math.max(mMax, e.getVal());
                mXCount = Math.max(mXCount, e.getXIndex() + 1);
            }
        }
        if (mMax <= 0) {
            mMax = 1;
        }
        float labelWidth = 0;
        for (int i = 0; i < yLabelCount(); i++) {
            labelWidth = Math.max(labelWidth, mPaint.measureText(mYLabels.getFormattedLabel(yLabel(i))));
        }
        mLeft = getPaddingLeft() + labelWidth + 8 * mDensity;
        mTop = getPaddingTop() + mPaint.getTextSize();
        mRight = getWidth() - getPaddingRight() - 8 * mDensity;
        mBottom = getHeight() - getPaddingBottom() - 2 * mPaint.getTextSize();
    }

    private int yLabelCount() {
        return Math.max(2, mYLabels.getLabelCount());
    }

    private float yLabel(int i) {
        return mMax * i / (yLabelCount() - 1);
    }

    private float xPos(int xIndex) {
        return mXCount > 1 ? mLeft + (mRight - mLeft) * xIndex / (mXCount - 1) : mLeft;
    }

    private float yPos(float val) {
        return mBottom - (mBottom - mTop) * val / mMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            return;
        }
        measurePlot();
        float textSize = mPaint.getTextSize();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < yLabelCount(); i++) {
            canvas.drawText(mYLabels.getFormattedLabel(yLabel(i)), mLeft - 4 * mDensity, yPos(yLabel(i)) + textSize / 3, mPaint);
        }
        canvas.drawText(mDescription, mRight, mBottom - 4 * mDensity, mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        List<String> xVals = mData.getXVals();
        if (mDrawXLabels && !xVals.isEmpty()) {
            // Every step-th label, so that they do not overlap.
            float labelWidth = mPaint.measureText(xVals.get(xVals.size() - 1)) + 6 * mDensity;
            int step = Math.max(1, (int) Math.ceil(labelWidth * mXCount / (mRight - mLeft)));
            for (int i = 0; i < xVals.size(); i += step) {
                canvas.drawText(xVals.get(i), xPos(i), mBottom + 1.5f * textSize, mPaint);
            }
        }
        List<LineDataSet> sets = mData.getDataSets();
        for (LineDataSet set : sets) {
            List<Entry> entries = set.getEntries();
            mPath.reset();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i == 0) {
                    mPath.moveTo(xPos(e.getXIndex()), yPos(e.getVal()));
                } else {
                    mPath.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mPaint.setColor(set.getColor());
            canvas.drawPath(mPath, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(xPos(e.getXIndex()), yPos(e.getVal()), set.getCircleSize() * mDensity, mPaint);
                if (mDrawYValues) {
                    mPaint.setColor(Color.GRAY);
                    canvas.drawText(mYLabels.getFormattedLabel(e.getVal()), xPos(e.getXIndex()), yPos(e.getVal()) - textSize / 2, mPaint);
                }
            }
        }
        if (mHighlightEnabled && mHighlightX >= 0 && mHighlightX < mXCount && mHighlightSet < sets.size()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(sets.get(mHighlightSet).getHighLightColor());
            mPaint.setPathEffect(mHighlightDash);
            canvas.drawLine(xPos(mHighlightX), mTop, xPos(mHighlightX), mBottom, mPaint);
            mPaint.setPathEffect(null);
        }
    }
}
