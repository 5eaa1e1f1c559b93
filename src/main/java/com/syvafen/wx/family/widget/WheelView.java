/*
 * Builds the picker from a LinearLayout of fixed-height TextViews inside the ScrollView, with
 * offset blank rows at each end so the first and last real items can reach the centre row. After a
 * finger lifts, settleTask polls the scroll position every 50 ms until it stops changing, rounds
 * it to the nearest row, scrolls there and calls select, which recolours the rows and notifies the
 * listener. setOffset must come before setItems, because the blank rows and the view height are
 * only built there.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: a column of items, offset rows visible above and below the centred one. The
 * wheel snaps to an item when a scroll settles and reports it (0-based index into the items).
 */
public class WheelView extends ScrollView {
	private LinearLayout container;
	private final List<String> items = new ArrayList<String>();
	/**
	 * Blank rows above and below; the visible height is 2 * offset + 1 rows.
	 */
	private int offset = 1;
	/**
	 * Row height: 40dp, converted to pixels once.
	 */
	private int itemHeight;
	private int selectedIndex;
	/**
	 * Set to -1 on finger up so the first poll never finds the wheel settled.
	 */
	private int lastScrollY;
	private OnWheelPickerListener onWheelPickerListener;

	private final Runnable settleTask = new Runnable() {
		@Override
		public void run() {
			int y = getScrollY();
			if (y != lastScrollY) {
				lastScrollY = y;
				postDelayed(this, 50);
				return;
			}
			// Scroll y divided by row height, rounded, gives the centred item, because the blank
			// rows put item i at y = i * itemHeight. Example: 40px rows and y 95 give 2.375, so
			// item 2. The result is clamped to the items, and is 0 when there are none.
			int index = Math.max(0, Math.min(items.size() - 1, Math.round((float) y / itemHeight)));
			// This snap scroll does not restart the poll; only a finger up posts settleTask.
			smoothScrollTo(0, index * itemHeight);
			select(index);
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container);
	}

	/** Rows shown above and below the selected one. */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items.clear();
		items.addAll(list);
		// All rows are rebuilt, with as many blank rows as the offset at this moment.
		container.removeAllViews();
		for (int i = 0; i < offset; i++) {
			container.addView(createItem(""));
		}
		for (String item : items) {
			container.addView(createItem(item));
		}
		for (int i = 0; i < offset; i++) {
			container.addView(createItem(""));
		}
		// The height is set only when layout params already exist, so the view must be in a layout
		// before setItems for the window height to apply.
		if (getLayoutParams() != null) {
			getLayoutParams().height = itemHeight * (offset * 2 + 1);
			requestLayout();
		}
		refreshItems();
	}

	private TextView createItem(String text) {
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv.setSingleLine(true);
		tv.setText(text);
		return tv;
	}

	/** Selects an item (0-based), scrolls to it and reports it. */
	public void setSelection(final int position) {
		// The scroll is posted so that it runs after layout, when the content is tall enough to
		// scroll to; the selection and the callback happen at once.
		post(new Runnable() {
			@Override
			public void run() {
				// position * itemHeight centres the item because of the offset blank rows above
				// it.
				scrollTo(0, position * itemHeight);
			}
		});
		select(position);
	}

	public int getSelection() {
		return selectedIndex;
	}

	public void setOnWheelPickerListener(OnWheelPickerListener onWheelPickerListener) {
		this.onWheelPickerListener = onWheelPickerListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			lastScrollY = -1;
			// Any pending settle is cancelled, so only one check chain runs, starting 50 ms after
			// this lift.
			removeCallbacks(settleTask);
			postDelayed(settleTask, 50);
		}
		return super.onTouchEvent(ev);
	}

	private void select(int index) {
		selectedIndex = index;
		refreshItems();
		// Out-of-range indexes are stored and recoloured but never reported.
		if (onWheelPickerListener != null && index >= 0 && index < items.size()) {
			onWheelPickerListener.wheelSelect(index, items.get(index));
		}
	}

	private void refreshItems() {
		// Child i holds item i - offset, so the selected item is child selectedIndex + offset; it
		// gets the highlight colour and the rest turn grey.
		for (int i = 0; i < container.getChildCount(); i++) {
			((TextView) container.getChildAt(i)).setTextColor(i == selectedIndex + offset
					? Color.rgb(0x35, 0xC3, 0x84) : Color.rgb(0x99, 0x99, 0x99));
		}
	}

	public interface OnWheelPickerListener {
		void wheelSelect(int position, String content);
	}
}
