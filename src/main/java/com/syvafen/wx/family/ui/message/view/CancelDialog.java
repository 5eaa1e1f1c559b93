/*
 * Shows a two-button dialog with a given title and message and reports only the confirm button.
 * The constructor stores the texts and listener. initViews and bindLinsenter, BaseDialog hooks,
 * put them into the layout and route both buttons to onClick.
 */
package com.syvafen.wx.family.ui.message.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.widget.BaseDialog;

/**
 * Confirmation before a delete. Confirm calls the listener; both buttons dismiss.
 */
public class CancelDialog extends BaseDialog implements View.OnClickListener {
	private String title;
	private String content;
	private OnConfirmClickListener listener;

	public CancelDialog(Context context, String title, String content, OnConfirmClickListener listener) {
		super(context, R.layout.apply_cancel_dialog);
		this.title = title;
		this.content = content;
		this.listener = listener;
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.apply_cancel_dialog_title)).setText(title);
		((TextView) findViewById(R.id.apply_cancel_dialog_content)).setText(content);
	}

	@Override
	protected void bindLinsenter() {
		findViewById(R.id.apply_cancel_dialog_cancel).setOnClickListener(this);
		findViewById(R.id.apply_cancel_dialog_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the listener runs, so the callback starts with the dialog
		// already gone. Cancel only dismisses.
		dismiss();
		if (v.getId() == R.id.apply_cancel_dialog_confirm && listener != null) {
			listener.onConfirmClick();
		}
	}

	public interface OnConfirmClickListener {
		void onConfirmClick();
	}
}
