/*
 * Lists the children for a single choice and sizes each item to half of the screen width less
 * margins. selection holds the chosen position, with -1 meaning none. setSelection stores it and
 * rebinds all items so only that one shows the checked mark. getSelection returns the chosen
 * child, or null when nothing valid is chosen.
 */
package com.syvafen.wx.family.ui.pc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.util.Util;

/**
 * 选择孩子的横向列表：每屏两个孩子，单选。
 */
public class ChooseChilrenAdapter extends ListViewAdapter<ChildrenItem> {

	private int selection = -1;

	public ChooseChilrenAdapter(Context context) {
		super(context);
	}

	public void setSelection(int position) {
		selection = position;
		notifyDataSetChanged();
	}

	/** 选中的孩子，未选时为 null */
	public ChildrenItem getSelection() {
		// Out-of-range positions, such as a selection kept after the list shrank, are treated as
		// no selection instead of throwing.
		if (mList == null || selection < 0 || selection >= mList.size()) {
			return null;
		}
		return mList.get(selection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.choose_children_item, parent, false);
			// If dpToPixel gives 90 for 30dp, a 1080-pixel screen yields (1080 - 180) / 2 = 450
			// pixels per item, so two fit side by side. The size is set only at inflation, and
			// reused views keep it.
			int width = (GlobalVariable.screenWidth - 2 * Util.dpToPixel(mContext, 30)) / 2;
			convertView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ChildrenItem item = getItem(position);
		ImageView header = (ImageView) convertView.findViewById(R.id.choose_children_item_header);
		ImageView check = (ImageView) convertView.findViewById(R.id.choose_children_item_image);
		TextView name = (TextView) convertView.findViewById(R.id.choose_children_item_name);
		name.setText(Util.checkNull(item.studentName));
		// The default picture is set before loading, so a reused view does not briefly show the
		// previous child's portrait.
		header.setImageResource(R.drawable.children_default_header);
		ImageLoader.getInstance().displayImage(item.portraitPath, header, WXApplication.getInstance().optionsCircle);
		check.setImageResource(position == selection ? R.drawable.wx_choose_children_checked
				: R.drawable.wx_choose_children_unchecked);
		return convertView;
	}
}
