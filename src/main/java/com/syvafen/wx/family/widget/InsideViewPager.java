package com.syvafen.wx.family.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager for use inside another scrolling parent. It keeps the gesture while the finger moves
 * mostly sideways and releases it to the parent when the move is mostly vertical.
 */
public class InsideViewPager extends ViewPager {

	/** The last x. */
	private float lastX;
	
	/** The slid ing left. */
	private boolean slidingLeft;
	
	/** The slid ing right. */
	private boolean slidingRight;
	 
	/** The gest ure scanner. */
	private GestureDetector gestureScanner;
	
	/** The context. */
	private Context context;
	
	/** The m last motion y. */
	private float mLastMotionY;
	
	/**
	 * Instantiates a new inside view pager.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public InsideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Instantiates a new inside view pager.
	 *
	 * @param context the context
	 */
	public InsideViewPager(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Sets the detector.
	 *
	 * @param dectector the new detector
	 */
	public void setDetector(GestureDetector dectector) {
		this.gestureScanner = dectector;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event before the pager logic, including events that ViewPager
		// consumes.
		if (gestureScanner != null) {
			gestureScanner.onTouchEvent(ev);
		}
		
		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Blocking the parent on DOWN makes the following MOVE events reach this pager before
			// the drag direction is known.
			getParent().requestDisallowInterceptTouchEvent(true);

			lastX = ev.getX();
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			lastX = ev.getX();
			slidingLeft = false;
			slidingRight = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final float xDiff = Math.abs(x - lastX);
			final float yDiff = Math.abs(y - mLastMotionY);
			if (yDiff > xDiff) {
				getParent().requestDisallowInterceptTouchEvent(false);
			} else {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			
			// On the first page, a leftward drag (x decreasing) sets slidingRight. The flag keeps
			// the parent blocked for the rest of the gesture, even if the finger turns back.
			if (getCurrentItem() == 0) {
				if (lastX > ev.getX() || slidingRight) {
					slidingRight = true;
					lastX = ev.getX();
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			} else if (getCurrentItem() == getAdapter().getCount() - 1) {
				if (lastX < ev.getX() || slidingLeft) {
					slidingLeft = true;
					lastX = ev.getX();
					getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			break;
		}
		super.onTouchEvent(ev);
		// This always returns true, so the whole gesture stays with this view whatever the
		// superclass returned.
		return true;
	}
}
