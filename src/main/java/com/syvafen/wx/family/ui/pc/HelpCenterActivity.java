/*
 * Shows the help pages in the web view that BaseWebViewActivity provides, using its own layout and
 * a help-center title.
 */
package com.syvafen.wx.family.ui.pc;

import android.os.Handler;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.ui.message.BaseWebViewActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;

public class HelpCenterActivity extends BaseWebViewActivity {
    
    private static final String URL = "http://papi.example/scms/resources/helpdoc/index_web.html";
    
    @Override
    protected void onResume() {
        super.onResume();
        // Posting defers the load until after onResume returns, and the page is loaded again each
        // time the screen resumes.
        new Handler().post(new Runnable() {
            
            @Override
            public void run() {
                mWebView.loadUrl(URL);
            }
        });
    }
    
    @Override
    public void initViews() {
        super.initViews();
        CommonTitleUtil.initCommonTitle(this, "帮助中心", "", false, true);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.activity_help_center;
    }
    
}
