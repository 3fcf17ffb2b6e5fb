/*
 * A LineChart that only adds the context-and-attributes constructor, which is the one layout XML
 * inflation calls.
 */
package com.cyvolio.miner.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

/**
 * @ClassName: CustomLineChart
 * @Description: 设备每小时平均速度曲线图（今日与昨日）
 */
public class CustomLineChart extends LineChart {

    public CustomLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
