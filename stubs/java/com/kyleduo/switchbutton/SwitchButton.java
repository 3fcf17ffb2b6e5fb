/*
 * Stand-in for the SwitchButton library (com.kyleduo.switchbutton), whose only served version
 * lacks slideToChecked. Written from the app's callers, not the library's code: a CompoundButton
 * drawn as a plain track and thumb, toggled by a click.
 */
package com.kyleduo.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    /** Sets the checked state as a user's slide would, telling the listener of a change. */
    public void slideToChecked(boolean checked) {
        setChecked(checked);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec),
                resolveSize((int) (30 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2;
        mPaint.setColor(isChecked() ? 0xFF3B8FE8 : 0xFFCCCCCC);
        mPaint.setAlpha(isEnabled() ? 255 : 100);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(isChecked() ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, mPaint);
    }
}
