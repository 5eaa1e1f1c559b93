/*
 * A bottom dialog offering three gesture password options: modify, switch and cancel. The caller
 * supplies one click listener for all three and can set the switch label and whether "modify" is
 * shown. initView applies those values to the views and bindListener attaches the listener. The
 * listener can tell the options apart by the clicked view's id.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvafen.wx.family.R;

/**
 * 手势密码设置相关选项
 */
public class GestureSettingDialog extends BaseBottomDialog {

    /** 修改设置 */
    private TextView mModifyTextView;

    /** 开关设置 */
    private TextView mSwitchTextView;

    /** 取消按钮 */
    private TextView mCancelTextView;

    /** 其他操作的接口 */
    private View.OnClickListener onClickListener;

    /** 开关设置的状态 */
    public String switchText;

    /** 修改设置是否显示 */
    public boolean showModify = true;

    public GestureSettingDialog(Context context, View.OnClickListener onClickListener) {
        super(context, R.layout.gesture_setting_dialog);
        this.onClickListener = onClickListener;

    }

    /**
     * Only stores the values; they reach the views when initView reads them.
     */
    public void setSwitchText(String text, boolean modifyShow) {
        switchText = text;
        showModify = modifyShow;
    }

    @Override
    protected void initView() {
        mModifyTextView = (TextView) findViewById(R.id.gesture_setting_modify);
        mSwitchTextView = (TextView) findViewById(R.id.gesture_setting_switch);
        mCancelTextView = (TextView) findViewById(R.id.gesture_setting_cancel);
        // A null or empty label keeps the layout's default text.
        if (!TextUtils.isEmpty(switchText)) {
            mSwitchTextView.setText(switchText);
        }

        if (showModify) {
            mModifyTextView.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the option from the layout instead of leaving a blank gap.
            mModifyTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListener() {
        // With a null listener, none of the options gets a click handler, not even cancel.
        if (onClickListener != null) {
            mModifyTextView.setOnClickListener(onClickListener);
            mSwitchTextView.setOnClickListener(onClickListener);
            mCancelTextView.setOnClickListener(onClickListener);
        }
    }
}
