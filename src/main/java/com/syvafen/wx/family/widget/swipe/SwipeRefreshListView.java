/*
 * Adds pull-to-refresh and load-more to ListView by handling move events in onTouchEvent. A pull
 * at the top grows the header content's height by drag / DRAG_RATE. On release, a height past
 * mTriggerHeight starts a refresh: the header is held at that height and onRefresh is called; a
 * shorter pull collapses it. A pull up at the last row adds to mFooterPull, and a release past the
 * trigger or a footer tap runs startLoadMore, which shows progress and calls onLoadMore.
 * mRefreshing and mLoading block new triggers until the matching stop method clears them.
 */
package com.syvafen.wx.family.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvafen.wx.family.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-down header (refresh) and a load-more footer (pull up at the end, or tap
 * it). The header counts in getHeaderViewsCount(). Callers end each load with stopRefresh or
 * stopLoadMore.
 */
public class SwipeRefreshListView extends ListView {
	/**
	 * Finger travel is divided by this, so the header grows 1px per 1.8px of drag, and the 60dp
	 * trigger needs about 108dp of pull.
	 */
	private static final float DRAG_RATE = 1.8f;

	private View mHeaderView;
	private View mHeaderContent;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;

	private IXListViewListener mListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mRefreshing;
	private boolean mLoading;
	/**
	 * -1 means there is no previous y; the next move then measures from itself.
	 */
	private float mLastY = -1;
	/**
	 * Current header content height in px, never negative; it doubles as the pull distance
	 * compared with the trigger.
	 */
	private int mHeaderHeight;
	/**
	 * Upward pull gathered at the end of the list, in px, reset on every release.
	 */
	private int mFooterPull;
	/**
	 * 60dp in px, the threshold for both refresh and load-more.
	 */
	private final int mTriggerHeight;

	public SwipeRefreshListView(Context context) {
		this(context, null);
	}

	public SwipeRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTriggerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// Added as a header row that cannot be selected, so it is always list position 0.
		addHeaderView(mHeaderView, null, false);
		// Collapsed at the start; only a pull reveals it.
		setHeaderHeight(0);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer content stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Added as the last row, so getCount() - 1 is the footer position that the load-more check
		// looks for.
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// A running refresh keeps its header; disabling collapses only an idle one.
		if (!enable && !mRefreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable && !mLoading) {
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	/** Ends a pull-down refresh: hides the header and notes the time. */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			// The time is updated only when a refresh was running; a stop without one just
			// collapses the header.
			mHeaderTime.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		}
		setHeaderHeight(0);
		updateHeaderState();
	}

	/** Ends a load-more. */
	public void stopLoadMore() {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded down starts measuring from here.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			// A positive delta is downward movement since the last event.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// at the top: a layout leaves the zero-high header out when the first row is flush with the top
			if (mEnablePullRefresh && !mRefreshing && (getFirstVisiblePosition() == 0 || getFirstVisiblePosition() == 1
					&& getChildAt(0).getTop() >= getListPaddingTop()) && (mHeaderHeight > 0 || deltaY > 0)) {
				// Moving up while the header is open shrinks it, and setHeaderHeight stops at 0.
				// Example: header 50, drag 18px down: 50 + 18 / 1.8 = 60.
				setHeaderHeight(mHeaderHeight + (int) (deltaY / DRAG_RATE));
				updateHeaderState();
				// Keeps the list at its top while the header grows; the event is consumed so the
				// list does not scroll as well.
				setSelection(0);
				return true;
			}
			// Reached only when the header branch did not take the event; this branch does not
			// consume it, so the list still scrolls.
			if (mEnablePullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				// An upward drag has a negative delta, so subtracting grows the pull; for example,
				// -36px adds 20. The pull never drops below 0.
				mFooterPull = Math.max(0, mFooterPull - (int) (deltaY / DRAG_RATE));
				mFooterHint.setText(mFooterPull > mTriggerHeight
						? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
			}
			break;
		// Up, cancel and every other non-move action end the pull.
		default:
			mLastY = -1;
			// On release, a header pulled past the trigger starts a refresh if pull refresh is
			// still enabled; otherwise the header collapses.
			if (mHeaderHeight > 0 && !mRefreshing) {
				if (mEnablePullRefresh && mHeaderHeight > mTriggerHeight) {
					mRefreshing = true;
					setHeaderHeight(mTriggerHeight);
					updateHeaderState();
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
					updateHeaderState();
				}
			}
			// A pull up past the trigger loads more; startLoadMore itself ignores it when
			// load-more is disabled or already running.
			if (mFooterPull > mTriggerHeight) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Guards both entry points, the release and the footer tap, against a second load.
		if (!mEnablePullLoad || mLoading) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setVisibility(View.GONE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	/** Sizes the header's content: a list measures a header row of height 0 as "no fixed height", its wrapper does not. */
	private void setHeaderHeight(int height) {
		// Negative heights from an upward drag are clamped to 0.
		mHeaderHeight = Math.max(0, height);
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = mHeaderHeight;
		mHeaderContent.setLayoutParams(lp);
	}

	private void updateHeaderState() {
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
		mHeaderArrow.setVisibility(mRefreshing ? View.GONE : View.VISIBLE);
		// The arrow flips once the pull passes the trigger, at the same point as the ready hint.
		mHeaderArrow.setRotation(mHeaderHeight > mTriggerHeight ? 180 : 0);
		mHeaderHint.setText(mRefreshing ? R.string.xlistview_header_hint_loading
				: mHeaderHeight > mTriggerHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
