/*
 * Each onDraw works out a centered square 5/8 of the view's shorter side and paints a mask over
 * the four bands around it. It then draws corner images flush inside the square's corners and the
 * laser at its current offset. Finally it advances the offset and schedules a redraw of only the
 * square after ANIMATION_DELAY. The laser therefore keeps moving for as long as the view keeps
 * being drawn.
 */
package com.cyvolio.miner.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cyvolio.miner.R;

/**
 * Drawn over the camera preview: a dimmed mask around the square the code is held in, its four
 * corners and a laser line sweeping down it.
 */
public class ViewfinderView extends View {

	/**
	 * 40 ms between redraws gives about 25 frames a second.
	 */
	private static final long ANIMATION_DELAY = 40L;
	/**
	 * The laser moves down 6 pixels on each redraw.
	 */
	private static final int LASER_STEP = 6;

	private final Paint mPaint = new Paint();
	private final Rect mFrame = new Rect();
	private final Drawable mCornerTopLeft;
	private final Drawable mCornerTopRight;
	private final Drawable mCornerBottomLeft;
	private final Drawable mCornerBottomRight;
	private final Drawable mLaser;
	private int mLaserOffset = 0;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(getResources().getColor(R.color.viewfinder_mask));
		mCornerTopLeft = getResources().getDrawable(R.drawable.scan_corner_top_left);
		mCornerTopRight = getResources().getDrawable(R.drawable.scan_corner_top_right);
		mCornerBottomLeft = getResources().getDrawable(R.drawable.scan_corner_bottom_left);
		mCornerBottomRight = getResources().getDrawable(R.drawable.scan_corner_bottom_right);
		mLaser = getResources().getDrawable(R.drawable.scan_laser);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// For a 1080 by 1920 view, side is 675 and the frame is (202, 622, 877, 1297), with
		// integer division rounding each edge down.
		int side = Math.min(width, height) * 5 / 8;
		mFrame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

		// The top and bottom bands span the full width, and the side bands fill only the frame's
		// height, so the square itself stays clear.
		canvas.drawRect(0, 0, width, mFrame.top, mPaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
		canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
		canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

		draw(canvas, mCornerTopLeft, mFrame.left, mFrame.top);
		// The right and bottom corners are moved back by their intrinsic size, so all four sit
		// inside the frame.
		draw(canvas, mCornerTopRight, mFrame.right - mCornerTopRight.getIntrinsicWidth(), mFrame.top);
		draw(canvas, mCornerBottomLeft, mFrame.left, mFrame.bottom - mCornerBottomLeft.getIntrinsicHeight());
		draw(canvas, mCornerBottomRight, mFrame.right - mCornerBottomRight.getIntrinsicWidth(),
				mFrame.bottom - mCornerBottomRight.getIntrinsicHeight());

		int laserHeight = mLaser.getIntrinsicHeight();
		mLaser.setBounds(mFrame.left, mFrame.top + mLaserOffset, mFrame.right, mFrame.top + mLaserOffset + laserHeight);
		mLaser.draw(canvas);
		// The offset wraps so the laser stays inside the square. With side 675 and a 10-pixel
		// laser it wraps at 665, so 660 + 6 becomes 1. The max(1, ...) keeps the modulus positive
		// when the laser is as tall as the square or taller.
		mLaserOffset = (mLaserOffset + LASER_STEP) % Math.max(1, side - laserHeight);

		// Only the square is invalidated, so the mask and corners outside it are not redrawn for
		// each laser step.
		postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
	}

	private static void draw(Canvas canvas, Drawable drawable, int left, int top) {
		// Each image is drawn at its intrinsic size with its top-left corner at the given point.
		drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
		drawable.draw(canvas);
	}
}
