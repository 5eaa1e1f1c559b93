/*
 * Shows the recommendation QR code screen and shares it from the title bar. onCreate sets the
 * layout, then initViews builds the title and caches the right-hand title view, then bindListener
 * attaches a click handler to that view. Each click builds a new ShareDialog whose callbacks open
 * WXEntryActivity.
 */
package com.syvafen.wx.family.ui.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.view.ShareDialog;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.wxapi.WXEntryActivity;

/**
 * 二维码页面
 */
public class QRCodeActivity extends BaseActivity {

    /**
     * Replaced by a fresh dialog on every title click.
     */
    private ShareDialog mShareDialog;
    private View mTitleRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, since findViewById needs this layout in place.
        setContentView(getActivityLayout());
        initViews();
        bindListener();
    }

    @Override
    public void initViews() {
        CommonTitleUtil.initCommonTitle(this, "推荐二维码", R.drawable.wx_share_icon, false, false);
        // Stays null until this runs, so bindListener must come after initViews.
        mTitleRight = findViewById(R.id.common_title_right);
    }

    @Override
    public void bindListener() {
        mTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareDialog = new ShareDialog(mContext, new ShareDialog.OnShareListener() {
                    @Override
                    public void onWXShare() {
                        Intent intent=new Intent(mContext, WXEntryActivity.class);
                        // The "wx" type extra marks the WeChat path; the QQ callback starts the
                        // same activity without it.
                        intent.putExtra("type","wx");
                        startActivity(intent);
                    }

                    @Override
                    public void onQQShare() {
                        Intent intent=new Intent(mContext, WXEntryActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public String onSMSShare() {
                        return null;
                    }

                    @Override
                    public String onURLCopy() {
                        return null;
                    }
                });
                mShareDialog.showDialog();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.wx_qrcode_activity;
    }
}
