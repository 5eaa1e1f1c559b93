/*
 * Shows a bottom dialog with share targets and routes each tap to a caller-supplied listener.
 * Every tap closes the dialog first and is then dispatched by view id. The WeChat and QQ taps only
 * notify the listener. The SMS and copy taps ask the listener for text, fall back to a built-in
 * default when none is given, and then act themselves through the stored context. The views are
 * looked up in initView and used in bindListener, so initView must run first.
 */
package com.syvafen.wx.family.ui.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.widget.BaseBottomDialog;

public class ShareDialog extends BaseBottomDialog implements View.OnClickListener {
    /**
     * Kept because the SMS branch starts an activity and the copy branch reaches the clipboard
     * service and shows a toast.
     */
    private Context mContext;

    private View mWXView;
    private View mQQView;
    private View mSmsView;
    private View mCopyView;
    private View mCancelView;

    /**
     * May be null; every branch checks it before calling, so a null listener still gives default
     * SMS and copy behaviour.
     */
    private OnShareListener onShareListener;

    public ShareDialog(Context context, OnShareListener onShareListener) {
        super(context, R.layout.wx_share_dialog);
        this.mContext = context;
        this.onShareListener = onShareListener;
    }

    @Override
    protected void initView() {
        mWXView = findViewById(R.id.share_dialog_wx);
        mQQView = findViewById(R.id.share_dialog_qq);
        mSmsView = findViewById(R.id.share_dialog_sms);
        mCopyView = findViewById(R.id.share_dialog_copy);
        mCancelView = findViewById(R.id.share_dialog_cancel);
    }

    @Override
    protected void bindListener() {
        // These fields are assigned in initView; if this ran first, the calls would hit null
        // fields.
        mWXView.setOnClickListener(this);
        mQQView.setOnClickListener(this);
        mSmsView.setOnClickListener(this);
        mCopyView.setOnClickListener(this);
        mCancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Runs for every tap, including cancel, which has no case below and so only closes the
        // dialog.
        dismiss();
        switch (view.getId()) {
            case R.id.share_dialog_wx:
                if (onShareListener != null) {
                    onShareListener.onWXShare();
                }
                break;
            case R.id.share_dialog_qq:
                if (onShareListener != null) {
                    onShareListener.onQQShare();
                }
                break;
            case R.id.share_dialog_sms:
                // Stays null when there is no listener; TextUtils.isEmpty treats null and ""
                // alike, so both pick the default body.
                String content = null;
                if (onShareListener != null) {
                    content = onShareListener.onSMSShare();
                }
                // "smsto:" with no number opens the SMS composer with no recipient; the text goes
                // in through the "sms_body" extra.
                Uri uri = Uri.parse("smsto:");
                Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);

                if (TextUtils.isEmpty(content)) {
                    mIntent.putExtra("sms_body", "我正在使用问学进行家校沟通，你也加入吧！http://m.share.example");
                } else {
                    mIntent.putExtra("sms_body", content);
                }
                mContext.startActivity(mIntent);
                break;
            case R.id.share_dialog_copy:
                // Same rule as the SMS branch: a null or empty return copies the default text
                // instead.
                String url = null;
                if (onShareListener != null) {
                    url = onShareListener.onURLCopy();
                }
                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = null;
                if (TextUtils.isEmpty(url)) {
                    mClipData = ClipData.newPlainText("text", "http://m.share.example");
                } else {
                    mClipData = ClipData.newPlainText("text", url);
                }
                cm.setPrimaryClip(mClipData);
                // Shown once setPrimaryClip has returned.
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
                break;
        }
    }


    /**
     * The two String callbacks supply the text to send or copy; returning null or "" selects the
     * dialog's default.
     */
    public interface OnShareListener {
        public void onWXShare();

        public void onQQShare();

        public String onSMSShare();

        public String onURLCopy();
    }
}
