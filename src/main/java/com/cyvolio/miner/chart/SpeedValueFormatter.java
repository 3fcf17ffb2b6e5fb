/*
 * Formats a chart value given in bytes per second as text, picking B/S, KB/S or MB/S by size. KB
 * values are truncated to whole numbers; MB values are truncated to two decimals.
 */
package com.cyvolio.miner.chart;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * @ClassName: SpeedValueFormatter
 * @Description: 自定义速度格式化类Formatter
 */
public class SpeedValueFormatter implements ValueFormatter {


    private static final long BASE_B  = 1;
    private static final long BASE_KB = 1024;
    private static final long BASE_MB = 1024 * 1024;
    public static final String UNIT_BIT_S = "B/S";
    public static final String UNIT_KB_S = "KB/S";
    public static final String UNIT_MB_S = "MB/S";


    /**
     * 按数值大小格式化速度字符串
     * @param value 速度，单位B/S
     * @return 带单位的速度字符串
     */
    @Override
    public String getFormattedValue(float value) {
        String format_value;

        //根据数据的大小， 格式化字符串
        if (value < BASE_KB) {
            //小于KB, 单位B
            format_value = Integer.toString((int)value) + UNIT_BIT_S;
        } else if (value >= BASE_KB && value < (BASE_MB)) {
            //小于MB，单位KB
            double d = (double)value / (double)BASE_KB;
            // The cast drops the fraction, so 1536 gives 1.5 and then "1KB/S".
            format_value = Integer.toString((int)(d)) + UNIT_KB_S;
        } else {
            //大于MB，单位M
            double d_precise = (double)value / (double)BASE_MB;
            //截断保留两位小数
            double d_imprecise = (int)(d_precise * 100) * 0.01;
            // Truncates rather than rounds: 2,096,103 / 1,048,576 ≈ 1.999 becomes (int)199.9 = 199
            // and then "1.99MB/S". String.format uses the default locale, so the decimal separator
            // can be a comma.
            format_value = String.format("%.2f", d_imprecise) + UNIT_MB_S;
        }
        return format_value;
    }
}
