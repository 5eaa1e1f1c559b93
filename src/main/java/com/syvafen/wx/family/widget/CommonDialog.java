/*
 * Builds a two-button prompt on BaseDialog: the constructor only stores the texts and listener,
 * then initViews fills the layout's four text views and applies any gravity set beforehand, and
 * bindLinsenter routes both buttons to onClick. There the clicked view's id picks the confirm or
 * cancel callback.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syvafen.wx.family.R;

/**
 * Prompt with a title, a text and two buttons. Each button dismisses the dialog, then calls the
 * listener. Gravity and back-key settings may be given before the first show.
 */
public class CommonDialog extends BaseDialog implements View.OnClickListener {
	private String title;
	private String content;
	private String cancelText;
	private String confirmText;
	private OnButtonClickListener listener;
	/**
	 * -1 means "not set"; initViews reads these fields and calls setGravity only for values other
	 * than -1.
	 */
	private int titleGravity = -1;
	private int contentGravity = -1;

	public CommonDialog(Context context, String title, String content, OnButtonClickListener listener) {
		// The default labels come from string resources, and getString runs before the other
		// constructor, so the context must not be null.
		this(context, title, content, context.getString(R.string.dialog_btn_cancel),
				context.getString(R.string.dialog_btn_confim), listener);
	}

	public CommonDialog(Context context, String title, String content, String cancelText, String confirmText,
			OnButtonClickListener listener) {
		super(context, R.layout.ysh_call_dialog);
		this.title = title;
		this.content = content;
		this.cancelText = cancelText;
		this.confirmText = confirmText;
		this.listener = listener;
	}

	@Override
	protected void initViews() {
		TextView titleView = (TextView) findViewById(R.id.common_dialog_title);
		TextView contentView = (TextView) findViewById(R.id.common_dialog_content);
		titleView.setText(title);
		contentView.setText(content);
		((TextView) findViewById(R.id.common_dialog_cancel)).setText(cancelText);
		((TextView) findViewById(R.id.common_dialog_confirm)).setText(confirmText);
		if (titleGravity != -1) {
			titleView.setGravity(titleGravity);
		}
		if (contentGravity != -1) {
			contentView.setGravity(contentGravity);
		}
	}

	@Override
	protected void bindLinsenter() {
		findViewById(R.id.common_dialog_cancel).setOnClickListener(this);
		findViewById(R.id.common_dialog_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before anything else, so it closes even when there is no
		// listener and before either callback runs.
		dismiss();
		if (listener == null) {
			return;
		}
		// Only the confirm id is checked; every other view wired to this listener, which here is
		// the cancel button, leads to onCancelClick.
		if (v.getId() == R.id.common_dialog_confirm) {
			listener.onConfirmClick();
		} else {
			listener.onCancelClick();
		}
	}

	/** -1 leaves a gravity as the layout has it. */
	public void setTextGravity(int titleGravity, int contentGravity) {
		this.titleGravity = titleGravity;
		this.contentGravity = contentGravity;
	}

	/** The back key no longer closes the dialog. */
	public void cancelBackKey() {
		// setCancelable(false) already stops back and outside taps from cancelling; the key
		// listener also consumes every back event, both down and up, by returning true for
		// KEYCODE_BACK, so no other key handling sees them.
		setCancelable(false);
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(android.content.DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	public interface OnButtonClickListener {
		void onConfirmClick();

		void onCancelClick();
	}
}
