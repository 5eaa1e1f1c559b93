/*
 * Lays every adapter item out side by side as a child and scrolls by shifting all children left by
 * mCurrentX, not by View scrolling. Adapter changes, setAdapter and gestures only change state and
 * call requestLayout. onLayout then rebuilds the children when mDataChanged is set, measures them
 * to get mMaxX, takes mCurrentX from the Scroller and positions the row. While the Scroller runs,
 * onLayout posts another requestLayout, which drives the animation frame by frame, and when it
 * stops it reports the end of a FLING as IDLE.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.syvafen.wx.family.R;

/**
 * Horizontally scrolling list for short lists (every item is a child). Scrolls by drag, fling
 * and scrollTo(x); a tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private Drawable mDivider;
	private int mDividerWidth;
	/**
	 * Offset in pixels of the content from the padded start; onLayout and onScroll keep it within
	 * 0..mMaxX.
	 */
	private int mCurrentX;
	/**
	 * Largest allowed offset: content width plus horizontal padding minus the view width, never
	 * below 0. Example: three 100px items, 10px dividers, no padding, 250px wide: 320 - 250 = 70.
	 */
	private int mMaxX;
	/**
	 * Index into the children as given to setSelection; it is not range-checked until
	 * getSelectedView.
	 */
	private int mSelectedIndex = INVALID_POSITION;
	/**
	 * Starts true so that the first layout creates the children even if no adapter change was
	 * observed.
	 */
	private boolean mDataChanged = true;
	private OnScrollStateChangedListener.ScrollState mScrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;
	private OnScrollStateChangedListener mOnScrollStateChangedListener;

	/**
	 * Both notifications only mark the children stale; the rebuild happens in the next onLayout.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
			mDivider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
			// Without a dividerWidth attribute, the divider drawable's intrinsic width is used, or
			// 0 when there is no divider.
			mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth,
					mDivider == null ? 0 : mDivider.getIntrinsicWidth());
			// -1 marks the attribute as absent, and the inherited fading edge length is kept.
			int fading = a.getDimensionPixelSize(R.styleable.HorizontalListView_android_fadingEdgeLength, -1);
			if (fading >= 0) {
				setFadingEdgeLength(fading);
			}
			// The TypedArray goes back to the pool once read and must not be used after this.
			a.recycle();
		}
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so a replaced adapter can no
		// longer trigger layouts here.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mCurrentX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// Returns null for INVALID_POSITION (-1) and for any index past the current children.
		return mSelectedIndex >= 0 && mSelectedIndex < getChildCount() ? getChildAt(mSelectedIndex) : null;
	}

	/** Marks an item selected; scrolling is left to scrollTo. */
	@Override
	public void setSelection(int position) {
		mSelectedIndex = position;
	}

	/** Scrolls smoothly so that x (from the list's start) is at the left edge. */
	public void scrollTo(int x) {
		// Stopping a running scroll first makes the new one start at the current offset. The
		// target is not clamped here; onLayout clamps it. For example, scrollTo(500) with mMaxX 70
		// stops at 70 and ends the scroll.
		mScroller.forceFinished(true);
		mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0);
		// Reported as FLING, so the listener sees the same states as for a fling; onLayout changes
		// it to IDLE once the Scroller finishes.
		setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
		requestLayout();
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
		mOnScrollStateChangedListener = listener;
	}

	@Override
	public int getFirstVisiblePosition() {
		for (int i = 0; i < getChildCount(); i++) {
			// Child indices equal adapter positions because every item is a child; the first child
			// whose right edge lies past 0 is the first visible one.
			if (getChildAt(i).getRight() > 0) {
				return i;
			}
		}
		return INVALID_POSITION;
	}

	@Override
	public int getLastVisiblePosition() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i).getLeft() < getWidth()) {
				return i;
			}
		}
		return INVALID_POSITION;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Height left for children; each child is measured to exactly this, clamped at 0.
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		if (mDataChanged) {
			mDataChanged = false;
			// All children are recreated from the adapter without convertViews, so each data
			// change costs one getView per item.
			removeAllViewsInLayout();
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					// Items without layout params default to their own width and the full height.
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				// With preventRequestLayout true, the child is added without requesting another
				// layout from inside this pass.
				addViewInLayout(child, -1, lp, true);
			}
		}
		int total = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int lpWidth = child.getLayoutParams().width;
			// A non-negative layout width is used exactly; WRAP_CONTENT and MATCH_PARENT are
			// negative constants, so both let the child choose its width unconstrained.
			int widthSpec = lpWidth >= 0 ? MeasureSpec.makeMeasureSpec(lpWidth, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
			// Dividers are counted only between items, n - 1 of them for n children.
			total += child.getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
		}
		mMaxX = Math.max(0, total + getPaddingRight() - (right - left));
		// computeScrollOffset advances the Scroller to the current time, and its x then becomes
		// the offset.
		if (mScroller.computeScrollOffset()) {
			mCurrentX = mScroller.getCurrX();
		}
		// Out-of-range offsets, as after the data shrinks or a scrollTo past the end, are clamped,
		// and any running scroll is stopped so it cannot keep pushing past the edge.
		if (mCurrentX < 0 || mCurrentX > mMaxX) {
			mCurrentX = Math.max(0, Math.min(mMaxX, mCurrentX));
			mScroller.forceFinished(true);
		}
		// Children are placed from the left padding, shifted left by the offset and one divider
		// apart.
		int x = getPaddingLeft() - mCurrentX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + mDividerWidth;
		}
		if (!mScroller.isFinished()) {
			// Posting, rather than requesting during layout, lets this pass finish; the next pass
			// advances the Scroller again.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		} else if (mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Without a drawable or with zero width nothing is drawn, but the gap of mDividerWidth is
		// still left in layout.
		if (mDivider == null || mDividerWidth <= 0) {
			return;
		}
		for (int i = 0; i < getChildCount() - 1; i++) {
			View child = getChildAt(i);
			// A divider fills the gap to the right of each child except the last, over that
			// child's vertical extent.
			mDivider.setBounds(child.getRight(), child.getTop(), child.getRight() + mDividerWidth, child.getBottom());
			mDivider.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// An up or cancel ends a drag as IDLE, but a fling started by that same up has already
		// started the Scroller inside the detector call above, so the state stays FLING until
		// onLayout ends it.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
		// Claiming DOWN keeps the rest of the gesture coming to this view.
		return handled || action == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
	}

	private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
		// The listener fires only on a real change, so a stream of onScroll calls reports
		// TOUCH_SCROLL once.
		if (mScrollState != state) {
			mScrollState = state;
			if (mOnScrollStateChangedListener != null) {
				mOnScrollStateChangedListener.onScrollStateChanged(state);
			}
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any fling or scrollTo where it is.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Once the gesture is a drag, ancestors may no longer intercept the rest of it.
			getParent().requestDisallowInterceptTouchEvent(true);
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
			// distanceX is the previous x minus the current x, so dragging left adds to the
			// offset. For example, at 60 with mMaxX 70, a 20px drag left gives 70.
			mCurrentX = Math.max(0, Math.min(mMaxX, mCurrentX + (int) distanceX));
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because the offset grows opposite to the finger's motion;
			// the bounds 0..mMaxX stop the fling at either end.
			mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// The hit test uses x only, in this view's coordinates; the child index serves as
				// the adapter position, and the id comes from the adapter.
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
					OnItemClickListener listener = getOnItemClickListener();
					if (listener != null) {
						playSoundEffect(android.view.SoundEffectConstants.CLICK);
						listener.onItemClick(HorizontalListView.this, child, i, mAdapter.getItemId(i));
					}
					// A tap on an item counts as handled even when there is no listener.
					return true;
				}
			}
			return false;
		}
	}

	public interface OnScrollStateChangedListener {
		enum ScrollState {
			SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
		}

		void onScrollStateChanged(ScrollState scrollState);
	}
}
