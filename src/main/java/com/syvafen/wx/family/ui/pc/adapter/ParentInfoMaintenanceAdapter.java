/*
 * Renders each attached parent relation as one list row: a numbered title, the name, the
 * appellation and the phone, plus edit and delete buttons. getView reuses a recycled row through
 * the ViewHolder kept in the view's tag, then rebinds the texts and both listeners to the item at
 * that position. Edit opens EditParentActivity with the item's fields as extras. Delete hands the
 * item back to the hosting AccountInfoActivity.
 */
package com.syvafen.wx.family.ui.pc.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.StuParentRela;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.ui.pc.AccountInfoActivity;
import com.syvafen.wx.family.ui.pc.EditParentActivity;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.BaseViewHolder;

/**
 * 附属账号列表适配器: one row per attached parent, with edit (EditParentActivity) and delete
 * (AccountInfoActivity.deleteParentItem, which asks first).
 */
public class ParentInfoMaintenanceAdapter extends ListViewAdapter<StuParentRela> {

	public ParentInfoMaintenanceAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once; the holder stored in the
		// tag lets recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_account_info, null);
			holder.mTitleText = (TextView) convertView.findViewById(R.id.text_account_title);
			holder.mNameText = (TextView) convertView.findViewById(R.id.text_account_name);
			holder.mAppellationText = (TextView) convertView.findViewById(R.id.text_account_appellation);
			holder.mPhoneText = (TextView) convertView.findViewById(R.id.text_account_phone);
			holder.mEditView = convertView.findViewById(R.id.button_edit);
			holder.mDeleteView = convertView.findViewById(R.id.button_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final StuParentRela item = mList.get(position);
		// Titles count from one, so the first row shows the other-accounts label followed by 1,
		// and the second row is followed by 2.
		holder.mTitleText.setText(mContext.getString(R.string.other_accounts) + (position + 1));
		// checkNull passes an empty string in place of any null field.
		holder.mNameText.setText(Util.checkNull(item.getParentName()));
		holder.mAppellationText.setText(Util.checkNull(item.getAppellation()));
		holder.mPhoneText.setText(Util.checkNull(item.getParentPhone()));
		// Listeners are set on every bind, not only at inflate time, because a recycled row must
		// act on the item now at its position, which each listener captures as the final item.
		holder.mEditView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every field the edit screen may need travels as an extra under these keys,
				// including the three ids and the isMain flag.
				Intent intent = new Intent(mContext, EditParentActivity.class);
				intent.putExtra("name", item.getParentName());
				intent.putExtra("appellation", item.getAppellation());
				intent.putExtra("phone", item.getParentPhone());
				intent.putExtra("parentsStudentId", item.getParentsStudentId());
				intent.putExtra("studentsId", item.getStudentId());
				intent.putExtra("parentsId", item.getParentsId());
				intent.putExtra("isMain", item.getIsMain());
				mContext.startActivity(intent);
			}
		});
		// The cast requires the adapter's context to be an AccountInfoActivity; deleteParentItem
		// receives the item itself, not its position.
		holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AccountInfoActivity) mContext).deleteParentItem(item);
			}
		});
		return convertView;
	}

	private class ViewHolder extends BaseViewHolder {
		private TextView mTitleText;
		private TextView mNameText;
		private TextView mAppellationText;
		private TextView mPhoneText;
		private View mEditView;
		private View mDeleteView;
	}
}
