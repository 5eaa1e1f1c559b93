/*
 * Renders one notice as a generated HTML page in a WebView and lets the user reply to it.
 * init(...) takes the notice once, marks it read, requests its reply list and, for pregistMsg
 * commands, the receiver's name. initData() turns the notice content into a full page: it pulls
 * out audio and video tags, rewrites images, cleans the markup and loads the result. The page
 * calls back into the nested WebviewUtil bridge for audio, images, video and attachments. The
 * network handlers feed results back by rebuilding the page or calling page JavaScript, sharing
 * mItem, mReplyList, receiverName and isFinished, and destory() stops audio and deletes the temp
 * HTML file.
 */
package com.syvafen.wx.family.ui.message.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.initialize.InitManager;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.logic.model.MsgNoticeItem;
import com.syvafen.wx.family.logic.model.ReplyItem;
import com.syvafen.wx.family.logic.model.ResourceItem;
import com.syvafen.wx.family.logic.model.response.ApplyDetailResp;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.logic.model.response.NotificationListResp;
import com.syvafen.wx.family.logic.model.response.ReplyListResp;
import com.syvafen.wx.family.service.database.NotificationMsgDBHelper;
import com.syvafen.wx.family.ui.message.AttachmentActivity;
import com.syvafen.wx.family.ui.photo.ImagesActivity;
import com.syvafen.wx.family.ui.video.FFmpegPreviewActivity;
import com.syvafen.wx.family.util.DateTools;
import com.syvafen.wx.family.util.FileHelper;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.StringUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.NetHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/***
 * 类名: NotificationPagerView
 * 功能: webview的覆盖层
 */
public class NotificationPagerView extends LinearLayout {
    /** webview */
    private WebView mWebView;
    /** notice ID */
    private String noticeId;
    /** 类型*/
    private static final String CMD_UPDATE_NOTICE_READ = "updateNoticeHistoryReadStatus";
    /** 正文可用的标签和属性 */
    private static final Safelist CONTENT_SAFELIST = Safelist.relaxed().addAttributes(":all", "style");
    /** 上下文对象*/
    private Context mContext;
    /** html */
    private String html;
    /** html文件 */
    private File mTempFile;
    /** 媒体播放器*/
    private MediaPlayer mMediaPlayer;
    /** 时长*/
    private int duration;
    /** 消息详情项 */
    private MsgNoticeItem mItem;
    /** 发送按钮*/
    private Button mSendButton;
    /** 输入框*/
    private EditText mInputEdit;
    /** 回复信息*/
    private String reply;
    /** 回复view */
    private View mReplyView;
    /**
     * Notice body after media extraction, entity unescaping and cleaning. It is rebuilt from
     * mItem.content on every initData() call and placed below the audio and video blocks.
     */
    String contentStr = "";
    /** 临时*/
    public int loadCount;
    /**
     * True only when init() saw a command containing pregistMsg; it adds the receiver row, with
     * its empty sendTo element, to the header HTML.
     */
    private boolean seeReceiver = false;
    /**
     * Set by init() and only decides whether the native reply bar is visible.
     */
    private boolean canReply = true;
    /**
     * Replies rendered under the page, newest first: a successful send is inserted at index 0 and
     * server results are appended after it.
     */
    private ArrayList<ReplyItem> mReplyList = new ArrayList<ReplyItem>();
    /**
     * Lets init() act only once per view, so later calls send no requests and change nothing.
     */
    private boolean isInit = false;
    /**
     * Becomes true when a page load finishes; from then on detailHandler pushes the receiver name
     * straight into the page.
     */
    private boolean isFinished = false;
    /**
     * Receiver name from the getRegistName request, null until that succeeds; onPageFinished
     * passes it through Util.checkNull before use.
     */
    private String receiverName;
    /**
     * replyHandler
     */
    private Handler replyHandler = new NetHandler() {
        // Runs for each reply response, closing the progress dialog and re-enabling the button
        // that the click handler disabled, so the user can send again after either success or
        // failure.
        public void onResponse() {
            super.onResponse();
            ProgressUtil.dismissProgressDialog();
            mSendButton.setEnabled(true);
        };

        @Override
        public void onSuccess(String errMsg, Message msg) {
            // The sent text is shown as a local reply instead of refetching the list. createTime
            // is WXApplication's timeDifference plus the device clock, as a millisecond string, so
            // it formats like server times, and initData() reloads the page with it on top.
            showToast("回复成功");           
            mInputEdit.setText("");
            ReplyItem item = new ReplyItem();
            item.content = Util.checkNull(reply);
            item.createTime = WXApplication.getInstance().timeDifference
                    + System.currentTimeMillis() + "";
            mReplyList.add(0, item);
            initData();
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            showToast(errMsg);
        }
    };
    /**
     * replyListHandler
     */
    private Handler replyListHandler = new NetHandler() {
        @Override
        public void onSuccess(String errMsg, Message msg) {
            // Appends fetched replies and rebuilds the page; a missing or empty list leaves the
            // page unchanged, and failures are ignored.
            if (msg.obj != null && msg.obj instanceof ReplyListResp) {
                ReplyListResp resp = (ReplyListResp) msg.obj;
                if (!ListUtil.isEmpty(resp.smsbackList)) {
                    mReplyList.addAll(resp.smsbackList);
                    initData();
                }
            }
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {

        }
    };

    /**
     * detailHandler
     */
    private Handler detailHandler = new NetHandler(false) {

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {
            // Stores the name, and pushes it only if the page has finished loading; otherwise
            // onPageFinished pushes it, so either arrival order ends with the name shown.
            if (msg.obj != null && msg.obj instanceof ApplyDetailResp) {
                ApplyDetailResp resp = (ApplyDetailResp) msg.obj;
                receiverName = Util.checkNull(resp.name);
                if(isFinished){
                    mWebView.loadUrl("javascript:setSendTo('"+escapeJsString(receiverName)+"')");
                }
                
            }

        }
    };
    /**
     * All three constructors go through initViews, so setup is the same whether the view is built
     * in code or inflated from XML.
     */
    public NotificationPagerView(Context context) {
        super(context);
        initViews(context);
    }

    public NotificationPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NotificationPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Sets up player callbacks, the temp file, child views and the WebView. The player listeners
     * use mWebView, assigned only after inflation, but they fire only after the page's bridge call
     * to prepare().
     */
    public void initViews(Context context) {
        mContext = context;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Calls the page's complete() function when audio playback ends.
                mWebView.loadUrl("javascript:complete()");
            }
        });
        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A zero duration is skipped. The field still holds the previous value when delay
                // is computed, so the first prepare posts at once and later ones wait 500 ms; e.g.
                // 65300 ms becomes 65 seconds.
                if (mp.getDuration() != 0) {
                    // a second prepare tells the page half a second later, without holding the main thread
                    long delay = duration != 0 ? 500 : 0;
                    duration = mp.getDuration() / 1000;
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The Runnable reads the duration field when it runs, not when it is
                            // posted.
                            mWebView.loadUrl("javascript:setDuration(" + duration + ")");
                        }
                    }, delay);
                }
            }
        });
        // One file per view, named by the current milliseconds; it serves as the history URL, is
        // rewritten on link taps and is deleted in destory().
        FileHelper.makeDir("/mnt/sdcard/WXFamily/Html/");
        mTempFile = new File("/mnt/sdcard/WXFamily/Html/", "Html_"
                + System.currentTimeMillis() + ".html");
        inflate(context, R.layout.wx_notification_pager, this);
        mWebView = (WebView) findViewById(R.id.message_detail_webview);
        mReplyView = findViewById(R.id.message_detail_reply_view);
        mInputEdit = (EditText) findViewById(R.id.message_reply_edittext);
        mSendButton = (Button) findViewById(R.id.message_reply_send);
        mWebView.clearCache(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes WebviewUtil to the page as the JS object; only its @JavascriptInterface methods
        // are callable from the page scripts.
        mWebView.addJavascriptInterface(new WebviewUtil(), "JS");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Before any link is handled, the current page HTML is written afresh to the temp
                // file, replacing an older copy.
                if (html != null) {
                    if (mTempFile.exists()) {
                        mTempFile.delete();
                    }
                    Util.saveFile(mTempFile, html.getBytes());
                }
                // URLs without "tel:" go to whatever app handles ACTION_VIEW, and a missing
                // handler is swallowed; URLs containing it get no action. Returning true keeps the
                // WebView from navigating, so this page stays loaded.
                if (url.indexOf("tel:") < 0) {
                    // links open outside, away from this page's JS bridge
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Also runs after every reload from initData(), so each new page gets its sendTo
                // element filled again.
                isFinished = true;
                mWebView.loadUrl("javascript:setSendTo('"+escapeJsString(Util.checkNull(receiverName))+"')");
            }
        });
        bindListener();
    }

    /**
     * 描述: 转义用于JS单引号字符串的文本
     * @param value 非空文本
     */
    private static String escapeJsString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; e.g. a'b\c becomes a\'b\\c, which reads back as the original
        // inside '...'.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    /**
     * 描述: 绑定监听
     */
    private void bindListener(){
    	mSendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimmed input is the reply. Empty input sends the default text 收到, and more than
				// 100 characters stops with a toast before any request, so a 101-character reply
				// is never sent.
				reply = mInputEdit.getText().toString().trim();
	            if (TextUtils.isEmpty(reply)) {
	                reply = "收到";
	            } else if (reply.length() > 100) {
	                showToast("回复超过100个字符，请删减后再提交");
	                return;
	            }
	            ProgressUtil.showProgressDialog(mContext, "提交返回中...");
	            // Stays disabled until replyHandler.onResponse runs, which blocks duplicate
	            // submissions while a request is pending.
	            mSendButton.setEnabled(false);
	            Map<String, String> params = HttpRequestUtil
	                    .getCommonParams("smsback");
	            params.put("noticeId", Util.checkNull(noticeId));
	            params.put("content", reply);
	            HttpRequestUtil.sendHttpPostCommonRequest(mContext,
	                    "service/action", params, CommonResp.class,
	                    replyHandler);
			}
    	});
    }
    /**
     * 描述:初始化数据
     */
    private void initData() {
        // Does nothing until init() sets mItem. Each call rebuilds the whole page from mItem and
        // mReplyList and reloads it, serving both the first render and every reply change.
        if (mItem != null) {
            String content = mItem.content;
            if (!StringUtil.isEmpty(content)) {
                // Images are rewritten first, then HTML entities are unescaped, so tags stored as
                // entities become real tags before the audio, video and cleaning steps see them.
                contentStr = StringEscapeUtils.unescapeHtml4(dealImgStr(content));
                // Each audio paragraph with a src is removed from the text, and its src value
                // becomes mItem.voiceUrl, which getAudioHtml renders as the play control. For
                // example, src="a.mp3" splits on quotes into src= and a.mp3, taking a.mp3; with
                // several paragraphs the last one wins.
                if (contentStr.contains("<audio")) {
                	// 例：得到这样的包含音频标签的字符串，<p><audio src="..."></audio></p>
                    // 声明正则表达式
                    Pattern p = Pattern.compile("<p><audio (.+?)></audio></p>");
                    Matcher m = p.matcher(contentStr);
                    while (m.find()) {
                        String s = m.group();
                        Pattern p1 = Pattern.compile("[Ss]rc=\"(.+?)\"");
                        Matcher m1 = p1.matcher(s);
                        while (m1.find()) {
                            String voiceUrl = m1.group();
                            contentStr = contentStr.replace(s, "");
                            if(!TextUtils.isEmpty(voiceUrl) && voiceUrl.split("[\"]").length > 1)
                          		mItem.voiceUrl = voiceUrl.split("[\"]")[1];
                        }

                    }
                }
                // Same scheme for video. p1 needs whitespace before src, so the image-src
                // attribute is not taken as the video URL, and the image-src value becomes
                // videoImgUrl, the poster shown by getVideoHtml.
                if(contentStr.contains("<video")){
                	// 例：得到这样的包含视频标签的字符串，<p><video image-src="..." src="..."></video></p>
                    // 声明正则表达式
                    Pattern p = Pattern.compile("<p><video (.+?)></video></p>");
                    Matcher m = p.matcher(contentStr);
                    while (m.find()) {
                        String s = m.group();
                        Pattern p1 = Pattern.compile("\\ssrc=\"(.+?)\"");
                        Pattern p2 = Pattern.compile("image-src=\"(.+?)\"");
                        Matcher m1 = p1.matcher(s);
                        while (m1.find()) {
                            String videoUrl = m1.group();
                            contentStr = contentStr.replace(s, "");
                            if(!TextUtils.isEmpty(videoUrl) && !videoUrl.startsWith("image-src") && videoUrl.split("[\"]").length > 1)
                          		mItem.videoUrl = videoUrl.split("[\"]")[1];
                          }
                        Matcher m2 = p2.matcher(s);
                        while (m2.find()) {
                        	String videoImgUrl = m2.group();
                        	if(!TextUtils.isEmpty(videoImgUrl) && videoImgUrl.split("[\"]").length > 1)
                        		mItem.videoImgUrl = videoImgUrl.split("[\"]")[1];
                        }
                    }
                }
                // shown without its scripts: the page holds the app's JS bridge
                contentStr = Jsoup.clean(contentStr, "", CONTENT_SAFELIST, new Document.OutputSettings().prettyPrint(false));
            }
            // Page order: head with CSS and audio.js, the title header, then audio control, video
            // poster, body text, attachments and replies. image.js is loaded last, after all body
            // markup.
            html = 
                   getHeadHtml()+
                   "<body style=\"padding:0;margin:0;\">"+
                        "<div>"+
                           "<div style=\"padding-left:10px;padding-right:10px;\">"+getBodyHtml()+"</div>"+
                           "<div style=\"color:#585858;font-size:14px;padding-top:5px;padding-left:10px;padding-right:10px;padding-bottom:10px;line-height:30px;\">" +
                               getAudioHtml()+ getVideoHtml()+contentStr+
                           "</div>"+
                        "</div>"+
                        getFileHtml() + getReplyHtml() +
                   "</body>"+
                   "<script type=\"text/javascript\" src=\"file:///android_asset/js/image.js\"></script>"+
                   "</html>";
            
            mWebView.loadDataWithBaseURL ("file://", html, "text/html","UTF-8","file://"+mTempFile.getAbsolutePath());
        }
    }

    /**
     * 描述:借助正则表达式处理img标签
     * @param imgStr
     */
    private String dealImgStr(String imgStr) {
        // Each img tag closed with /> is replaced by a new tag keeping only its src and adding
        // max-width:100%; e.g. <img width="900" src="a.png"/> becomes <img style="max-width:100%;"
        // src="a.png"/>. Replacements are keyed by the original tag, so identical tags all change
        // together, and tags without src stay as they are.
        if (imgStr.contains("<img")) {
            HashMap<String, String> map = new HashMap<String, String>();
            Pattern p = Pattern.compile("<[Ii]mg(.+?)/>");
            Matcher m = p.matcher(imgStr);
            while (m.find()) {
                String s = m.group();
                Pattern p1 = Pattern.compile("[Ss]rc=\"(.+?)\"");
                Matcher m1 = p1.matcher(s);
                while (m1.find()) {
                    String replaceStr = "<img style=\"max-width:100%;\" " + m1.group() + "/>";
                    map.put(s, replaceStr);
                }
            }
            Set<String> set = map.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                imgStr = imgStr.replace(key, map.get(key));
            }
            return imgStr;

        } else {
            return imgStr;
        }
    }
    /**
     * 描述:获取head的html
     */
    private String getHeadHtml() {
        StringBuffer bodyHtmlBuffer = new StringBuffer();
        bodyHtmlBuffer.append("<html>");
        bodyHtmlBuffer.append("<head>");
        bodyHtmlBuffer.append("<meta charset=\"utf-8\" />");
        bodyHtmlBuffer.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/css/common.css\"/>");
        bodyHtmlBuffer.append("<script type=\"text/javascript\" src=\"file:///android_asset/js/audio.js\"></script>");
        bodyHtmlBuffer.append("</head>");
        return bodyHtmlBuffer.toString();
    }
    /**
     * 描述:设置Body的html
     */
    private String getBodyHtml() {
        StringBuffer bodyHtmlBuffer = new StringBuffer();
        // Title and publisher are HTML-escaped so their text cannot become markup. The receiver
        // row is added only when seeReceiver is set, and its sendTo div is filled later through
        // setSendTo.
        if (mItem != null) {
            bodyHtmlBuffer.append("<div >");
            bodyHtmlBuffer.append("<div style=\"width:100%;min-height:20px;float:left;color:#454545;margin-top:10px;text-align:left;font-size:16px;\">");
            bodyHtmlBuffer.append(StringEscapeUtils.escapeHtml4(Util.checkNull(mItem.title)));
            bodyHtmlBuffer.append("</div>");
            bodyHtmlBuffer.append("</div>");
            bodyHtmlBuffer.append("<div style=\"height:20px;margin-bottom:5px;\">");
            bodyHtmlBuffer.append("<div style=\"width:65%;height:20px;float:left;color:#a7a7a7;text-overflow:ellipsis;white-space:nowrap;overflow:hidden;margin-top:10px;text-align:left;font-size:14px;\">");
            bodyHtmlBuffer.append("发布者: "+StringEscapeUtils.escapeHtml4(Util.checkNull(mItem.sendUser)));
            bodyHtmlBuffer.append("</div>");
            bodyHtmlBuffer.append("<div style=\"width:35%;height:20px;color:#a7a7a7;float:left;margin-top:10px;text-align:right;font-size:14px;\">");
            bodyHtmlBuffer.append(DateTools.parseTimeMillis2Str(mItem.publishTime, "yyyy-MM-dd HH:mm"));
            bodyHtmlBuffer.append("</div>");
            bodyHtmlBuffer.append("</div>");
            bodyHtmlBuffer.append("<div style=\"clear:both;\"></div><div style=\"width:100%;height:1px;text-align:center;\">");
            bodyHtmlBuffer.append("<img style=\"max-width:100%;height:1px;\" src=\"file:///android_asset/images/news_detail_divider_line.png\" name=\"hide\"/>");
            bodyHtmlBuffer.append("</div>");
            if(seeReceiver){
	            bodyHtmlBuffer.append("<div onclick=\"javascript:sendToDetail()\" style=\"height:40px;position:relative;\">");
	            bodyHtmlBuffer.append("<div style=\"width:50px;color:#a7a7a7;line-height:40px;font-size:14px;text-align:left|center;\">接收人:</div>"); 
	            bodyHtmlBuffer.append("<div id=\"sendTo\" style=\"text-overflow:ellipsis;overflow: hidden;white-space: nowrap;color:#a7a7a7;line-height:40px;position:absolute;top:0px;bottom:0px;left:50px;right:40px;font-size:14px;\"></div>");
	            bodyHtmlBuffer.append("<img name=\"hide\" style=\"position:absolute;height:16px;right:15px;top:12px;\"/>");
	            bodyHtmlBuffer.append("</div>");
	            bodyHtmlBuffer.append("<div style=\"clear:both;\"></div><div style=\"width:100%;height:1px;text-align:center;\">");
	            bodyHtmlBuffer.append("<img style=\"max-width:100%;height:1px;\" src=\"file:///android_asset/images/news_detail_divider_line.png\" name=\"hide\"/>");
	            bodyHtmlBuffer.append("</div>");
            }
        }
        return bodyHtmlBuffer.toString();
    }
    /**
     * 描述:获取视频layout的html
     */
    private String getVideoHtml() {
        StringBuffer buffer = new StringBuffer();
        if(mItem != null) {
         	// When screenWidth is still 0, InitManager.initClient runs before density is used in
         	// the divisions below.
         	if (GlobalVariable.screenWidth == 0) {
        		InitManager.getInstance().initClient(mContext);
        	}
            // Pixel sizes are divided by density; e.g. density 2.0 gives a 50px icon, a 240×160
            // poster and icon margins of 95 left and 55 top, placing the icon over the poster.
            int w = (int) (100 / GlobalVariable.density);
            int width = (int) (480 / GlobalVariable.density);
            int height = (int) (320 / GlobalVariable.density);
            int leftMargin = (int) (190 / GlobalVariable.density);
            int topMargin = (int) (110 / GlobalVariable.density);
		if (!TextUtils.isEmpty(mItem.videoUrl)) {
			buffer.append("<div onclick=\"javascript:playVideo();\" style=\"position:relative;height:"+height+"px;margin-bottom:20px;\">");
			buffer.append("<div style=\"position:absolute;z-index:1\">");
			// The poster URL is HTML-escaped because it sits inside a double-quoted attribute.
			buffer.append("<img src=\""+StringEscapeUtils.escapeHtml4(mItem.videoImgUrl)+"\" style=\"width:"+width+"px;height:"+height+"px;margin-top:10px;margin-bottom:10px;\" name=\"hide\"/>");
			buffer.append("</div>");
			buffer.append("<div style=\"position:absolute;z-index:2\">");
			buffer.append("<img src=\"file:///android_asset/images/video_play_icon.png\" style=\"width:"+w+"px;height:"+w+"px;margin-top:"+topMargin+"px;margin-left:"+leftMargin+"px;\" name=\"hide\"/>");
			buffer.append("</div>");
			buffer.append("</div>");
		}
        }
        return buffer.toString();
    }

    /**
     * 描述:获取文件列表layout的html
     */
    private String getFileHtml() {
        StringBuffer buffer = new StringBuffer();
        if (mItem != null && !ListUtil.isEmpty(mItem.lstResource)) {
            for (ResourceItem item : mItem.lstResource) {
                // Each attachment row passes its four fields to the bridge's downloadFile in that
                // order; escapeJsAttr keeps quotes in a name from ending the JS string or the
                // onclick attribute.
                buffer.append("<div onclick=\"javascript:downloadFile('"+escapeJsAttr(item.fileName)+"','"+escapeJsAttr(item.fileSize)+"','"+escapeJsAttr(item.unit)+"','"+escapeJsAttr(item.resourcePath)+"');\" style=\"margin-top:5px;background-color:#f8f8f8;width:100%;height:60px;position:relative;\">");
                buffer.append("<img name=\"hide\" src=\"file:///android_asset/images/file_icon.png\" style=\"position:relative;height:54px;left:10px;top:3px;\"/>");
                buffer.append("<div style=\"position:absolute;height:60px;top:0px;bottom:0px;left:60px;right:40px;\">");
                buffer.append("<div style=\"text-overflow:ellipsis;overflow: hidden;white-space: nowrap;line-height:40px;\">"+StringEscapeUtils.escapeHtml4(item.fileName)+"</div>");
                buffer.append("<div style=\"color:#a7a7a7;line-height:20px;\">"+StringEscapeUtils.escapeHtml4(item.fileSize+item.unit)+"</div>");
                buffer.append("</div>");
                buffer.append("<img name=\"hide\" src=\"file:///android_asset/images/arrow_right.png\" style=\"position:absolute;height:16px;right:20px;top:22px;\"/>");
                buffer.append("</div>");
            }
        }
        return buffer.toString();
    }

    /**
     * 描述: 转义用于HTML属性内JS单引号字符串的文本
     * @param value 文本
     */
    private static String escapeJsAttr(String value) {
        // ECMAScript escaping runs first and HTML escaping second, because the browser decodes the
        // attribute's entities before running the script; e.g. O'Neil reaches the onclick string
        // as O\'Neil.
        return StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(value));
    }

    /**
     * 描述:语音layout的html
     */
    private String getAudioHtml() {
        StringBuffer buffer = new StringBuffer();
        // Rendered only when initData extracted a voiceUrl; its onclick calls the page's play()
        // function.
        if (mItem != null && !TextUtils.isEmpty(mItem.voiceUrl)) {
            buffer.append("<div id=\"voicePlay\" class=\"play play-div\" onclick=\"javascript:play();\" style=\"margin-bottom:10px;\">");
            buffer.append("<img id=\"playImg\" name=\"hide\" src=\"file:///android_asset/images/4.png\"/>");
            buffer.append("<div id=\"voiceDuration\" class=\"duration\">语音播放</div>");
            buffer.append("</div>");
        }
        return buffer.toString();
    }

    /**
     * 描述:获取回复layout的html
     */
    private String getReplyHtml() {
        StringBuffer buffer = new StringBuffer();
        // Each reply shows its formatted createTime and escaped content between divider lines; an
        // empty list renders nothing.
        if(!ListUtil.isEmpty(mReplyList)){
            buffer.append("<div style=\"background-color:#f8f8f8;padding-left:10px;padding-right:10px;\">");
            for(ReplyItem item :mReplyList){
                buffer.append("<div style=\"font-size:14px;color:#a7a7a7;\">");
                buffer.append("<img style=\"height:12px; width:12px;margin-top:5px;margin-right:10px;\" src=\"file:///android_asset/images/replay_icon.png\" name=\"hide\"/>");
                buffer.append(DateTools.parseTimeMillis2Str(item.createTime, "yyyy-MM-dd HH:mm"));
                buffer.append("</div>");
                buffer.append("<div style=\"width:100%;height:1px;background-color:#e6e6e6;margin-top:5px;margin-bottom:5px;\">");
                buffer.append("</div>");
                buffer.append("<div style=\"padding-left:18px;padding-right:18px;font-size:14px;min-height:30px;\">");
                buffer.append(StringEscapeUtils.escapeHtml4(Util.checkNull(item.content)));
                buffer.append("</div>");
                buffer.append("<div style=\"width:100%;height:1px;background-color:#e6e6e6;margin-top:5px;margin-bottom:5px;\">");
                buffer.append("</div>");
            }
            buffer.append("</div>");
        }
        return buffer.toString();
    }
    
    /**
     * 描述:初始化
     * @param item
     * @param id
     * @param reply
     */
    public void init(MsgContentItem item,String id,boolean reply){
    	// Only the first call acts. mItem and seeReceiver are set before initData so the first
    	// page already has the receiver row, and noticeId is assigned before updateReadStatus
    	// reads it. A null item gets an empty MsgNoticeItem so a page still renders.
    	if(!isInit){
    		isInit = true;
    		if(item != null){
        		mItem = item.notice;
        		if(!TextUtils.isEmpty(item.cmd) && item.cmd.contains("pregistMsg")){
        			seeReceiver = true;
        			getReceiverDetail(item.studentId,item.noticeId);
        		}
        	}else{
        		mItem = new MsgNoticeItem();
        	}
        	noticeId = id;
            canReply = reply;
            // Only an isRead value of exactly "0" triggers marking.
            if(item != null && "0".equals(item.isRead)){
            	updateReadStatus(item);
            }
        	if(canReply){
        		mReplyView.setVisibility(View.VISIBLE);
        	}else{
        		mReplyView.setVisibility(View.GONE);
        	}
        	Intent intent = new Intent("wx_family_notification_msg");
        	intent.putExtra("id", id);
        	mContext.sendBroadcast(intent);
        	initData();
        	getReplyList();
    	}
    }
    
    /**
     * 描述: 调用接口修改这条消息为已读
     * @param item
     */
    private void updateReadStatus(MsgContentItem item){
    	// Without a primaryKey only the local database record is marked. With one, the server is
    	// asked first and the local record is updated only on success, so a failed request leaves
    	// it unread.
    	if(TextUtils.isEmpty(item.primaryKey)){
    		NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
        	dbHelper.updateStatusById(noticeId);
    	}else{
    		Map<String, String> reqMap = HttpRequestUtil.getCommonParams(CMD_UPDATE_NOTICE_READ);
    		reqMap.put("msgids", item.primaryKey);
        	HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap,
        			NotificationListResp.class, new NetHandler(false) {
        		
        				@Override
        				public void onSuccess(String errMsg, Message msg) {
        					NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
        		        	dbHelper.updateStatusById(noticeId);
        				}
            			@Override
            			public void onFailed(String errCode, String errMsg,
            					Message msg) {
            				
            			}
           });
    	}
    }

    
	/**
	 * 描述:显示Toast
	 * 
	 * @param toast
	 */
	private void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Results arrive in replyListHandler, which appends them after any local replies.
     */
    private void getReplyList(){
        Map<String, String> params = HttpRequestUtil
                .getCommonParams("myNoticeReplyList");
        params.put("noticeId", Util.checkNull(noticeId));
        HttpRequestUtil.sendHttpPostCommonRequest(mContext,
                "service/action", params, ReplyListResp.class,
                replyListHandler);
    }

    /***
     * 类名: WebviewUtil
     * 功能: 用于对于webview的交互 
     */
    public class WebviewUtil {
        @JavascriptInterface
        public void prepare() {
            // Stops and resets the player, then prepares synchronously on the bridge call's
            // thread; onPrepared then sends the duration. Errors are swallowed, so a failed source
            // leaves the page without a duration.
            if (mItem != null && !TextUtils.isEmpty(mItem.voiceUrl)) {
                try {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(mContext,
                            Uri.parse(mItem.voiceUrl));
                    mMediaPlayer.prepare();
                } catch (IllegalArgumentException | SecurityException | IllegalStateException
                        | IOException e) {
                }
            }
        }

        @JavascriptInterface
        public void play() {
            try {
                // Any exception, such as starting an unprepared player, is swallowed and nothing
                // plays.
                mMediaPlayer.start();
                
            } catch (Exception e) {
            }

        }
        
        @JavascriptInterface
        public void pause() {
                try {
                    if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            } catch (Exception e) {
            }
            
        }

        @JavascriptInterface
        public void showImage(String index, String[] s) {
        	try {
				ArrayList<String> list = new ArrayList<String>();
				int count = 0;
				for (String string : s) {
					if (!TextUtils.isEmpty(string)
							&& string.startsWith("http://")) {
						list.add(string);
					} else if (list.size() + count < Integer.parseInt(index)) {
						count++; // only skipped images before the tapped one shift it
					}
				}
				Intent intent = new Intent(mContext, ImagesActivity.class);
				intent.putStringArrayListExtra("imageUrlList", list);
				intent.putExtra("index",
						(Integer.parseInt(index) - count) >= 0 ? Integer
								.parseInt(index) - count : 0);
				mContext.startActivity(intent);
				return;
        	} catch (Exception e) {
			}
        }

        @JavascriptInterface
        public void playVideo() {
          // Starts the video activity only when initData found a video URL.
          if(!TextUtils.isEmpty(mItem.videoUrl)){
              Intent intent = new Intent(mContext, FFmpegPreviewActivity.class);
              intent.putExtra("path", mItem.videoUrl);
              intent.putExtra("finish", true);
              mContext.startActivity(intent);
          }
        }

        @JavascriptInterface
        public void downloadFile(String fileName, String fileSize, String unit,
                String url) {
            // Rebuilds a ResourceItem from the four strings the onclick in getFileHtml passes, and
            // hands it to AttachmentActivity.
            ResourceItem item = new ResourceItem();
            item.fileName = fileName;
            item.fileSize = fileSize;
            item.unit = unit;
            item.resourcePath = url;
            Intent intent = new Intent(mContext, AttachmentActivity.class);
            intent.putExtra("item", item);
            mContext.startActivity(intent);
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Returned so the owner can control or stop playback from outside.
     */
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Stops playback if running, clears WebView history and deletes the temp HTML file; the view
     * can still be shown afterwards.
     */
    public void destory() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mWebView.clearHistory();
        if(mTempFile != null && mTempFile.exists()){
            mTempFile.delete();
        }
    }
    
    /**
     * Called only from init() for pregistMsg commands, with the item's own noticeId; detailHandler
     * receives the result.
     */
    private void getReceiverDetail(String studentId,String noticeId){
		Map<String, String> params = HttpRequestUtil
				.getCommonParams("getRegistName");
		params.put("registId", Util.checkNull(studentId));
		params.put("noticeId", Util.checkNull(noticeId));
		HttpRequestUtil.sendHttpPostCommonRequest(mContext,
				"service/action", params, ApplyDetailResp.class,
				detailHandler);
	}
    
}
