/*
 * Turns touches into a path of point indices and draws it. onSizeChanged lays the nine points out
 * on a square grid, and onTouchEvent grows the path through addPointAt while the finger moves. On
 * lift the view either reports the digits to onCompleteListener or shows the path in the error
 * color and clears it a second later. onDraw paints only from path, error and drawing.
 */
package com.syvafen.wx.family.ui.gesture.locus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvafen.wx.family.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pad. The password is the drawn points' indices 0-8 (row by row) as a digit string,
 * e.g. "0125". A path shorter than the minimum length is marked as an error and not reported.
 */
public class LocusPassWordView extends View {
	private final List<Integer> path = new ArrayList<Integer>();
	private final float[] centerX = new float[9];
	private final float[] centerY = new float[9];
	private float radius;
	private float fingerX, fingerY;
	private boolean drawing;
	private boolean error;
	/**
	 * With the default of 1, any non-empty path is reported.
	 */
	private int passwordMinLength = 1;
	private OnCompleteListener onCompleteListener;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable roundOriginal, roundClick, roundError;

	private final Runnable clearTask = new Runnable() {
		@Override
		public void run() {
			clearPassword();
		}
	};

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		roundOriginal = context.getResources().getDrawable(R.drawable.gesture_locus_round_original);
		roundClick = context.getResources().getDrawable(R.drawable.gesture_locus_round_click);
		roundError = context.getResources().getDrawable(R.drawable.gesture_locus_round_click_error);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a 900x1200 view gives cells of 300, a radius of 90, a stroke of 22.5 and point
		// centers at 150, 450 and 750 on each axis. Index i sits in column i % 3 and row i / 3.
		float cell = Math.min(w, h) / 3f;
		radius = cell * 0.3f;
		linePaint.setStrokeWidth(radius / 4);
		for (int i = 0; i < 9; i++) {
			centerX[i] = cell * (i % 3 + 0.5f);
			centerY[i] = cell * (i / 3 + 0.5f);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		linePaint.setColor(error ? Color.rgb(0xE0, 0x45, 0x45) : Color.rgb(0x35, 0xC3, 0x84));
		// Lines are drawn first so that the point images cover their ends.
		for (int i = 1; i < path.size(); i++) {
			int a = path.get(i - 1), b = path.get(i);
			canvas.drawLine(centerX[a], centerY[a], centerX[b], centerY[b], linePaint);
		}
		if (drawing && !path.isEmpty()) {
			int last = path.get(path.size() - 1);
			canvas.drawLine(centerX[last], centerY[last], fingerX, fingerY, linePaint);
		}
		for (int i = 0; i < 9; i++) {
			Drawable d = !path.contains(i) ? roundOriginal : error ? roundError : roundClick;
			d.setBounds((int) (centerX[i] - radius), (int) (centerY[i] - radius), (int) (centerX[i] + radius),
					(int) (centerY[i] + radius));
			d.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		fingerX = event.getX();
		fingerY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Starting a new path cancels any pending delayed clear and resets the error state.
			clearPassword();
			drawing = true;
			addPointAt(fingerX, fingerY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				addPointAt(fingerX, fingerY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!drawing) {
				break;
			}
			drawing = false;
			if (path.isEmpty()) {
				break;
			}
			if (path.size() < passwordMinLength) {
				markError();
				// The short path stays on screen in the error color for one second.
				clearPassword(1000);
			} else if (onCompleteListener != null) {
				onCompleteListener.onComplete(getPassword());
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/** Adds the point under (x, y), and the skipped middle point of a straight jump. */
	private void addPointAt(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX[i], dy = y - centerY[i];
			// A point is hit only inside its circle of the given radius, and each point enters the
			// path only once.
			if (dx * dx + dy * dy <= radius * radius && !path.contains(i)) {
				if (!path.isEmpty()) {
					int last = path.get(path.size() - 1);
					// When the row sums and the column sums are both even, the two points are in
					// the same row or two rows apart and the same column or two columns apart, so
					// a point lies between them. From 0 to 8 the middle point is (0+8)/2 = 4, and
					// from 0 to 2 it is 1. From 0 to 5 nothing is added.
					if ((last / 3 + i / 3) % 2 == 0 && (last % 3 + i % 3) % 2 == 0) {
						int middle = (last + i) / 2;
						if (!path.contains(middle)) {
							path.add(middle);
						}
					}
				}
				path.add(i);
				return;
			}
		}
	}

	private String getPassword() {
		StringBuilder sb = new StringBuilder();
		for (int i : path) {
			// Every index is a single digit, so the string has one character per point.
			sb.append(i);
		}
		return sb.toString();
	}

	public void clearPassword() {
		// Drops any pending delayed clear so it cannot wipe a newer path later.
		removeCallbacks(clearTask);
		path.clear();
		error = false;
		invalidate();
	}

	/** Clears the pad after delayMs; the path and its error state stay visible until then. */
	public void clearPassword(long delayMs) {
		removeCallbacks(clearTask);
		postDelayed(clearTask, delayMs);
	}

	public void markError() {
		error = true;
		invalidate();
	}

	public void setPasswordMinLength(int passwordMinLength) {
		this.passwordMinLength = passwordMinLength;
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	public interface OnCompleteListener {
		void onComplete(String password);
	}
}
