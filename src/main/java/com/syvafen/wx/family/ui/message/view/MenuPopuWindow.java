/*
 * Popup menu with copy and delete entries, shown above an anchor view. The constructor's order
 * matters, because bindLisener uses the text views that initViews looks up. Both entries report to
 * the one listener passed in, which has to tell them apart by the clicked view. The cached width
 * and height decide where show() places the popup.
 */
package com.syvafen.wx.family.ui.message.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.widget.BasePopWindow;

public class MenuPopuWindow extends BasePopWindow {
	
	public static final int MENU_COPY = 0;
	public static final int MENU_DELETE = 1;
	private TextView mCopyText;
	private TextView mDeleteText;
	
	private View mDivierOne;
	
	private View mLayoutView;
	
	private View.OnClickListener listener;
	
	private int width;
	private int height;
	
	public MenuPopuWindow(Context context, View.OnClickListener listener) {
		super(context, R.layout.wx_list_menu_popu);
		this.listener = listener;
		initPopupWindow();
		initViews();
		bindLisener();
	}
	
	public void setMenuCopyVisible(){
		mCopyText.setVisibility(View.VISIBLE);
		mDivierOne.setVisibility(View.VISIBLE);
		// Measured again with the copy entry, so that show() centres the popup over the anchor.
		mLayoutView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		width = mLayoutView.getMeasuredWidth();
		height = mLayoutView.getMeasuredHeight();
	}

	@Override
	public void initViews() {
		mCopyText = (TextView) view.findViewById(R.id.menu_copy);
		mDeleteText = (TextView) view.findViewById(R.id.menu_delete);
		mDivierOne = view.findViewById(R.id.menu_divider_1);
		mLayoutView = view.findViewById(R.id.menu_layout);
		// Measuring with UNSPECIFIED gives the layout's natural size before it is shown;
		// setMenuCopyVisible measures again once the copy entry shows.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
		mLayoutView.measure(w, h);
		
		width = mLayoutView.getMeasuredWidth();
		height = mLayoutView.getMeasuredHeight();
	}

	@Override
	public void bindLisener() {
		mCopyText.setOnClickListener(listener);
		mDeleteText.setOnClickListener(listener);
	}
	
	public void show(View view){
		// showAsDropDown offsets from the anchor's bottom-left corner, so the y offset lifts the
		// popup by the anchor's height plus its own. E.g. a 300x100 anchor and a 200x80 popup give
		// offsets 50 and -180, so the popup's bottom meets the anchor's top.
		popupWindow.showAsDropDown(view, (view.getWidth() - width) / 2, - view.getHeight() - height);
	}

}
