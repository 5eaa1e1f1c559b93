/*
 * Shows one homework notice as an HTML page built in code and loaded into a WebView, with a reply
 * box and send button below it. init() is the single entry point: it stores the notice, marks it
 * read, broadcasts its id, renders the page through initData() and then fetches earlier replies.
 * initData() rebuilds the whole page every time from mNoticeItem and mReplyList, so a sent or
 * fetched reply shows up by re-rendering. Page scripts call back through WebviewUtil, registered
 * under the name JS, to drive the MediaPlayer and open the image, video and attachment screens.
 * The player reports duration and completion back through javascript: URLs, and destory() stops
 * playback and deletes the temporary HTML file.
 */
package com.syvafen.wx.family.ui.message.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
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
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.logic.model.MsgNoticeItem;
import com.syvafen.wx.family.logic.model.ReplyItem;
import com.syvafen.wx.family.logic.model.ResourceItem;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class WorkPagerView extends LinearLayout{
	
	/**
	 * Command sent to the server when the notice carries a primaryKey; see updateReadStatus.
	 */
	private static final String   CMD_UPDATE_NOTICE_READ = "updateNoticeHistoryReadStatus" ; // 消息已阅
	
	/**
	 * relaxed() plus style on every element keeps inline styling from the notice body while
	 * dropping scripts and any tag or attribute not listed.
	 */
	private static final Safelist CONTENT_SAFELIST = Safelist.relaxed().addAttributes(":all", "style"); // 正文可用的标签和属性
	
	/**
	 * Notice body after image rewriting, media extraction and cleaning; initData places it inside
	 * the page.
	 */
	String contentStr = "";
	
	private EditText mInputEdit;
	
	private WebView mWebView;
	
	private Button mSendButton;
	
	private MsgNoticeItem mNoticeItem;

	private Context mContext;
	
	private MediaPlayer mMediaPlayer;
	
	/**
	 * Last reported length in whole seconds; onPrepared also reads it to tell a first prepare
	 * (still 0) from a later one.
	 */
	private int duration;

	private String noticeId;
	
	/**
	 * Text of the last sent reply, kept so replyHandler can add it to the list once the server
	 * confirms.
	 */
	private String reply;
	
	/**
	 * Newest first: a sent reply is inserted at index 0, and fetched replies are appended after
	 * it.
	 */
	private ArrayList<ReplyItem> mReplyList = new ArrayList<ReplyItem>();
	
	
	/**
	 * Makes init run only once per view, so the notice and the reply request are not repeated.
	 */
	private boolean isInit = false;
	
	/**
	 * Last full page built by initData; written to mTempFile when a link is tapped.
	 */
	private String html;
	
	public int loadCount;
		
	/**
	 * File named after the creation time; used as the history URL of the loaded page and deleted
	 * in destory.
	 */
	private File mTempFile;
	
	/**
	 * All three constructors end in initViews, so every inflation path gets the player, WebView
	 * and listeners.
	 */
	public WorkPagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public WorkPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public WorkPagerView(Context context) {
		super(context);
		initViews(context);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initViews(Context context){
		mContext = context;
		// One player per view, reused for every prepare call from the page.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Lets the page's complete() function know playback has ended.
				mWebView.loadUrl("javascript:complete()");
			}
		});
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(mp.getDuration() != 0){
					// a second prepare tells the page half a second later, without holding the main thread
					long delay = duration != 0 ? 500 : 0;
					// Integer division to whole seconds, e.g. 65300 ms gives 65.
					duration = mp.getDuration() / 1000;
					mWebView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl("javascript:setDuration("+duration+")");
						}
					}, delay);
				}
			}
		});
		FileHelper.makeDir("/mnt/sdcard/WXFamily/Html/");
		// Only the directory is created here; the file itself is written the first time a link is
		// tapped.
		mTempFile = new File("/mnt/sdcard/WXFamily/Html/", "Html_" + System.currentTimeMillis() + ".html");
		inflate(context, R.layout.wx_work_detail_pager, this);
		mWebView = (WebView) findViewById(R.id.work_detail_webview);
		mInputEdit = (EditText) findViewById(R.id.work_reply_edittext);
		mSendButton = (Button) findViewById(R.id.work_reply_send);
		// false clears only the in-memory cache; disk cache files are kept.
		mWebView.clearCache(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);  
		mWebView.getSettings().setJavaScriptEnabled(true);  
		// Page scripts reach WebviewUtil under this name, so it must match the name the assets'
		// scripts use.
		mWebView.addJavascriptInterface(new WebviewUtil(), "JS");
		bindListener();
		
	}

	private void bindListener(){
		// Returning true for every URL keeps the WebView on the generated page; the page is saved
		// to mTempFile before any handling.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//将html存到文件
				if(html != null){
					if(mTempFile.exists()){
						mTempFile.delete();
					}
					Util.saveFile(mTempFile, html.getBytes());
				}
				// Any URL containing tel: is consumed without opening anything; all others go to
				// an external viewer, and a missing one is ignored.
				if(url.indexOf("tel:") < 0){
					// links open outside, away from this page's JS bridge
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				return true;
			}
		});

		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty box sends a default acknowledgement instead; text over 100 characters
				// after trimming is rejected before any request, with the button left enabled.
				reply = mInputEdit.getText().toString().trim();
				if(TextUtils.isEmpty(reply)){
					reply = "收到";
				}else{
					if(reply.length() > 100){
						showToast("回复超过100个字符，请删减后再提交");
						return;
					}
				}
				// The dialog and disabled button block a second submit until
				// replyHandler.onResponse undoes both.
				ProgressUtil.showProgressDialog(mContext, "提交返回中...");
				mSendButton.setEnabled(false);
				Map<String, String> params = HttpRequestUtil.getCommonParams("smsback");
				params.put("noticeId", Util.checkNull(noticeId));
				params.put("content", reply);
				HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, CommonResp.class, replyHandler);
			}
		});
	}
	
	private Handler replyHandler = new NetHandler(){
		
	    @Override
		public void onResponse() {
	    	super.onResponse();
	    	ProgressUtil.dismissProgressDialog();
	    	mSendButton.setEnabled(true);
		}

		@Override
		public void onSuccess(String errMsg, Message msg) {
			showToast("回复成功");
			mInputEdit.setText("");
			ReplyItem item = new ReplyItem();
			item.content = Util.checkNull(reply);
			// Milliseconds as a string, local clock shifted by the app's timeDifference;
			// getReplyHtml formats it for display.
			item.createTime =  (WXApplication.getInstance().timeDifference + System.currentTimeMillis()) + "";
			mReplyList.add(0, item);
			// Rebuilds the page from the list rather than fetching replies again.
			initData();
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			showToast(errMsg);
		}
	};
	
	/**
	 * Server replies are appended after any local ones and the page rebuilt; an empty list or a
	 * failed request leaves the page unchanged.
	 */
	private Handler replyListHandler = new NetHandler() {

		@Override
		public void onSuccess(String errMsg, Message msg) {
			if (msg.obj != null && msg.obj instanceof ReplyListResp) {
				final ReplyListResp resp = (ReplyListResp) msg.obj;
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
	 * Does nothing until init has set a notice. Media extraction must come before Jsoup.clean,
	 * because the relaxed safelist has no audio or video tags and would strip them first.
	 */
	private void initData(){
		if(mNoticeItem != null){
			String content = mNoticeItem.content;
			if(!StringUtil.isEmpty(content)){
				contentStr = dealImgStr(content);
				if(contentStr.contains("<audio")){
					// Matches only audio tags wrapped exactly in a p element. Each match is
					// removed and the value between the first pair of quotes in its src becomes
					// voiceUrl, the last match winning; e.g. <p><audio src="a.mp3"></audio></p>
					// gives voiceUrl a.mp3.
					Pattern p = Pattern.compile("<p><audio (.+?)></audio></p>");  
					Matcher m = p.matcher(contentStr);  
			        while(m.find()){  
			            String s = m.group();  
			            Pattern p1 = Pattern.compile("[Ss]rc=\"(.+?)\"");  
					    Matcher m1 = p1.matcher(s);  
					    while(m1.find()){  
					    	String voiceUrl = m1.group();  
					    	contentStr = contentStr.replace(s, "");
					    	if(!TextUtils.isEmpty(voiceUrl)){
						    	if(voiceUrl.split("[\"]").length > 1){
							    	mNoticeItem.voiceUrl = voiceUrl.split("[\"]")[1];
						    	}
					    	}
					    }  
			        }  
				}
				
				if(contentStr.contains("<video")){
					Pattern p = Pattern.compile("<p><video (.+?)></video></p>");  
					Matcher m = p.matcher(contentStr);  
			        while(m.find()){  
			            String s = m.group();
			            // The leading whitespace keeps this from matching the src inside
			            // image-src. Splitting ' src="v.mp4"' on quotes gives [" src=", "v.mp4"],
			            // so index 1 is the URL.
			            Pattern p1 = Pattern.compile("\\ssrc=\"(.+?)\"");
			            Pattern p2 = Pattern.compile("image-src=\"(.+?)\"");  
					    Matcher m1 = p1.matcher(s);  
					    while(m1.find()){  
					    	String videoUrl = m1.group();  
					    	contentStr = contentStr.replace(s, "");
					    	if(!TextUtils.isEmpty(videoUrl) && !videoUrl.startsWith("image-src")){
					    		if(videoUrl.split("[\"]").length > 1){
					    			mNoticeItem.videoUrl = videoUrl.split("[\"]")[1];
					    		}
					    	}
					    }  
					    // s is still the original tag text, so the poster can be read after the
					    // tag has been removed from contentStr.
					    Matcher m2 = p2.matcher(s);
					    while(m2.find()){
					    	String videoImgUrl = m2.group();
					    	if(!TextUtils.isEmpty(videoImgUrl)){
						    	if(videoImgUrl.split("[\"]").length > 1){
						    		mNoticeItem.videoImgUrl = videoImgUrl.split("[\"]")[1];
						    	}
					    	}
					    }
			        }
				}
				// shown without its scripts: the page holds the app's JS bridge
				contentStr = Jsoup.clean(contentStr, "", CONTENT_SAFELIST, new Document.OutputSettings().prettyPrint(false));
			}
			// Media blocks come before the body text and the reply list comes last; image.js sits
			// after all markup, so it runs once every img element is parsed.
			html = getHeadHtml()  
					+ "<body style=\"padding:0;margin:0;\"><div>"
					+ "<div style=\"padding-left:10px;padding-right:10px;\">"
					+ getBodyHtml()
					+ "</div>"
					+ "<div style=\"color:#585858;font-size:14px;padding-top:5px;padding-left:10px;padding-right:10px;padding-bottom:10px;line-height:30px;\">"
					+ getAudioHtml()
					+ getVideoHtml()
					+ contentStr
					+ "</div></div>"
					+ getFileHtml()
					+ getReplyHtml()
					+ "</body><script type=\"text/javascript\" src=\"file:///android_asset/js/image.js\"></script></html>";
			mWebView.loadDataWithBaseURL("file://", html, "text/html", "UTF-8","file://"+mTempFile.getAbsolutePath());
		}
	}
	
	/**
	 * Rewrites each self-closed img tag to keep only its src plus max-width:100%, so images fit
	 * the screen; e.g. <img width="800" src="x.jpg"/> becomes <img style="max-width:100%;"
	 * src="x.jpg"/>. Keys are the original tags, so identical tags are collected once and
	 * String.replace changes every copy. Tags without "/>" or a quoted src are left as they are.
	 */
	private String dealImgStr(String imgStr){
		if(imgStr.contains("<img")){
			HashMap<String, String> map = new HashMap<String, String>();
			Pattern p = Pattern.compile("<[Ii]mg(.+?)/>");  
			Matcher m = p.matcher(imgStr);
	        while(m.find()){  
	            String s = m.group();
	            Pattern p1 = Pattern.compile("[Ss]rc=\"(.+?)\"");  
			    Matcher m1 = p1.matcher(s);
			    while(m1.find()){
			    	String replaceStr = "<img style=\"max-width:100%;\" "+m1.group()+"/>";
			    	map.put(s,replaceStr);
			    }
	        }
	        Set<String> set = map.keySet();
	        Iterator<String> iter = set.iterator();
	        while(iter.hasNext()){
	        	String key = iter.next();
	        	imgStr = imgStr.replace(key, map.get(key));
	        }
	        return imgStr;
		}
		return imgStr;
	}
	
	/**
	 * Head loading the stylesheet and audio script from the app's assets.
	 */
	private String getHeadHtml(){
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
	 * Title and class name are HTML-escaped because they go straight into markup; String.valueOf
	 * renders a null title as "null". The class cell stays blank when no child is logged in.
	 */
	private String getBodyHtml(){
		StringBuffer bodyHtmlBuffer = new StringBuffer();
		if(mNoticeItem != null){
			bodyHtmlBuffer.append("<div style=\"height:20px;width:100%;margin-top:10px;\">");
			bodyHtmlBuffer.append("<div style=\"height:20px;width:45px;float:left;color:#35c384;text-align:left;font-size:16px;\">");
			bodyHtmlBuffer.append("科目: ");
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("<div style=\"height:20px;margin-left:5px;margin-right:0px;color:#a7a7a7;text-overflow:ellipsis;white-space:nowrap;overflow:hidden;text-align:left;font-size:16px;\">");
			bodyHtmlBuffer.append(TextUtils.htmlEncode(String.valueOf(mNoticeItem.title)));
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("<div style=\"clear:both;\"></div><div style=\"width:100%;text-align:center;margin-top:5px;margin-bottom:5px;\">");
			bodyHtmlBuffer.append("<img style=\"max-width:100%;height:1px;\" src=\"file:///android_asset/images/news_detail_divider_line.png\" name=\"hide\"/>");
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("<div style=\"height:20px;width:100%;margin-top:10px;\">");
			bodyHtmlBuffer.append("<div style=\"height:20px;width:45px;float:left;color:#35c384;text-align:left;font-size:16px;\">");
			bodyHtmlBuffer.append("班级: ");
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("<div style=\"height:20px;margin-left:5px;margin-right:0px;color:#a7a7a7;text-overflow:ellipsis;white-space:nowrap;overflow:hidden;text-align:left;font-size:16px;\">");
			ChildrenItem item = LoginUtil.getChildrenItem(mContext);
			if(item != null){
				bodyHtmlBuffer.append(TextUtils.htmlEncode(Util.checkNull(item.classinfoName)));
			}
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("<div style=\"clear:both;\"></div><div style=\"width:100%;text-align:center;margin-top:5px;margin-bottom:5px;\">");
			bodyHtmlBuffer.append("<img style=\"max-width:100%;height:1px;\" src=\"file:///android_asset/images/news_detail_divider_line.png\" name=\"hide\"/>");
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("<div style=\"height:20px;\">");
			bodyHtmlBuffer.append("<div style=\"width:100%;height:20px;margin-bottom:5px;float:left;color:#35c384;text-overflow:ellipsis;white-space:nowrap;overflow:hidden;margin-top:5px;text-align:left;font-size:16px;\">");
			bodyHtmlBuffer.append("作业内容: ");
			bodyHtmlBuffer.append("</div>");
			bodyHtmlBuffer.append("</div><div style=\"clear:both;\"></div>");
		}
		return bodyHtmlBuffer.toString();
	}
	
	/**
	 * One row per attachment. Its click calls the page's downloadFile with values passed through
	 * jsArg, because they sit in single-quoted JS strings inside a double-quoted attribute; the
	 * displayed name and size are escaped only as HTML.
	 */
	private String getFileHtml(){
		StringBuffer buffer = new StringBuffer();
		if(mNoticeItem != null && !ListUtil.isEmpty(mNoticeItem.lstResource)){
			for(ResourceItem item : mNoticeItem.lstResource){
				buffer.append("<div onclick=\"javascript:downloadFile('"+jsArg(item.fileName)+"','"+jsArg(item.fileSize)+"','"+jsArg(item.unit)+"','"+jsArg(item.resourcePath)+"');\" style=\"margin-top:5px;background-color:#f8f8f8;width:100%;height:60px;position:relative;\">");
				buffer.append("<img name=\"hide\" src=\"file:///android_asset/images/file_icon.png\" style=\"position:relative;height:54px;left:10px;top:3px;\"/>");
				buffer.append("<div style=\"position:absolute;height:60px;top:0px;bottom:0px;left:60px;right:40px;\">");
				buffer.append("<div style=\"text-overflow:ellipsis;overflow: hidden;white-space: nowrap;line-height:40px;\">"+TextUtils.htmlEncode(String.valueOf(item.fileName))+"</div>");
				// Size and unit are joined before escaping, e.g. "1.2" and "MB" give 1.2MB.
				buffer.append("<div style=\"color:#a7a7a7;line-height:20px;\">"+TextUtils.htmlEncode(String.valueOf(item.fileSize)+item.unit)+"</div>");
				buffer.append("</div>");
				buffer.append("<img name=\"hide\" src=\"file:///android_asset/images/arrow_right.png\" style=\"position:absolute;height:16px;right:20px;top:22px;\"/>");
				buffer.append("</div>");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Escapes for JS first, backslash before the others so added backslashes are not doubled, then
	 * for HTML, since the attribute is decoded before the script reads it. E.g. O'Neil becomes
	 * O\'Neil, then O\&#39;Neil; the browser decodes it back to O\'Neil, which JS reads as O'Neil.
	 */
	private static String jsArg(Object value){
		String s = String.valueOf(value);
		s = s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
		return TextUtils.htmlEncode(s);
	}
	
	private String getVideoHtml(){
		StringBuffer buffer = new StringBuffer();
		if(mNoticeItem != null){
			// initClient runs first when screenWidth is still 0, before density is read.
			if(GlobalVariable.screenWidth == 0){
				InitManager.getInstance().initClient(mContext);
			}
			// Sizes are divided by density so the block keeps fixed device pixels. At density 2:
			// poster 240x160, icon 50, left 95, top 55, which puts the icon's centre at 120,80,
			// the poster's centre.
			int w = (int) (100 / GlobalVariable.density);
			int width = (int) (480 / GlobalVariable.density);
			int height = (int) (320 / GlobalVariable.density);
			int leftMargin = (int) (190 / GlobalVariable.density);
			int topMargin = (int) (110 / GlobalVariable.density);
			if(!TextUtils.isEmpty(mNoticeItem.videoUrl)){
				buffer.append("<div onclick=\"javascript:playVideo();\" style=\"position:relative;height:"+height+"px;margin-bottom:20px;\">");
				buffer.append("<div style=\"position:absolute;z-index:1\">");
				buffer.append("<img src=\""+mNoticeItem.videoImgUrl+"\" style=\"width:"+width+"px;height:"+height+"px;margin-top:10px;\" name=\"hide\"/>");
				buffer.append("</div>");
				buffer.append("<div style=\"position:absolute;z-index:2\">");
				buffer.append("<img src=\"file:///android_asset/images/video_play_icon.png\" style=\"width:"+w+"px;height:"+w+"px;margin-top:"+topMargin+"px;margin-left:"+leftMargin+"px;\" name=\"hide\"/>");
				buffer.append("</div>");
				buffer.append("</div>");
			}
			
		}
		return buffer.toString();
	}
	
	private String getAudioHtml(){
		StringBuffer buffer = new StringBuffer();
		// Shown only once initData has found an audio tag; voiceUrl stays on the notice item, so
		// later rebuilds keep the block.
		if(mNoticeItem != null && !TextUtils.isEmpty(mNoticeItem.voiceUrl)){
			buffer.append("<div id=\"voicePlay\" class=\"play play-div\" onclick=\"javascript:play();\" style=\"margin-bottom:10px;\">");
			buffer.append("<img id=\"playImg\" name=\"hide\" src=\"file:///android_asset/images/4.png\"/>");
			buffer.append("<div id=\"voiceDuration\" class=\"duration\">语音播放</div>");
			buffer.append("</div>");
		}
		return buffer.toString();
	}
	
	private String getReplyHtml(){
		StringBuffer buffer = new StringBuffer();
		if(!ListUtil.isEmpty(mReplyList)){
			buffer.append("</br><div style=\"background-color:#f8f8f8;padding-left:10px;padding-right:10px;\">");
			// Follows list order, so a reply just sent appears first; content is escaped, while
			// the time comes from DateTools.
			for(ReplyItem item : mReplyList){
				buffer.append("<div style=\"font-size:14px;color:#a7a7a7;\">");
				buffer.append("<img style=\"height:12px; width:12px;margin-top:5px;margin-right:10px;\" src=\"file:///android_asset/images/replay_icon.png\" name=\"hide\"/>");
				buffer.append(DateTools.parseTimeMillis2Str(item.createTime, "yyyy-MM-dd HH:mm"));
				buffer.append("</div>");
				buffer.append("<div style=\"width:100%;height:1px;background-color:#e6e6e6;margin-top:5px;margin-bottom:5px;\">");
				buffer.append("</div>");
				buffer.append("<div style=\"padding-left:18px;padding-right:18px;font-size:14px;min-height:30px;\">");
				buffer.append(TextUtils.htmlEncode(Util.checkNull(item.content)));
				buffer.append("</div>");
				buffer.append("<div style=\"width:100%;height:1px;background-color:#e6e6e6;margin-top:5px;margin-bottom:5px;\">");
				buffer.append("</div>");
			}
			buffer.append("</div>");
		}
		return buffer.toString();
	}
	
	public void init(MsgContentItem item, String id){
		// noticeId is set before updateReadStatus, which uses it. The broadcast goes out on every
		// first init whatever the read state. initData renders at once without replies, and
		// getReplyList re-renders once they arrive.
		if(!isInit){
			isInit = true;
			mNoticeItem = item.notice;
			noticeId = id;
			if(item != null && "0".equals(item.isRead)){
				updateReadStatus(item);
			}//end update read
			Intent intent = new Intent("wx_family_notification_msg");
			intent.putExtra("id", id);
			mContext.sendBroadcast(intent);
			initData();
			getReplyList();
		}
	}
	
	private void showToast(String toast){
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	private void getReplyList() {
		Map<String, String> params = HttpRequestUtil
				.getCommonParams("myNoticeReplyList");
		// Answer goes to replyListHandler, which merges and re-renders.
		params.put("noticeId", Util.checkNull(noticeId));

		HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action",
				params, ReplyListResp.class, replyListHandler);
	}
	
	public WebView getWebView(){
		return mWebView;
	}
	
	public MediaPlayer getMediaPlayer(){
		return mMediaPlayer;
	}
	
	public void destory(){
		// Stops only while playing; the player object itself is kept.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
		mWebView.clearHistory();
		if(mTempFile != null && mTempFile.exists()){
			mTempFile.delete();
		}
	}
	
	private void updateReadStatus(MsgContentItem item) {
		// Without a primaryKey only the local table is updated. Otherwise the server is asked
		// first and the local row changes only after success, so a failed request leaves it unread
		// locally. Both paths key the row by noticeId.
		if (TextUtils.isEmpty(item.primaryKey)) {
			// 更新消息表状态
			NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(
					mContext, LoginUtil.getUserId(mContext));
			dbHelper.updateStatusById(noticeId);
		} else {
			// 请求服务器更新状态
			Map<String, String> reqMap = HttpRequestUtil
					.getCommonParams(CMD_UPDATE_NOTICE_READ);
			reqMap.put("msgids", item.primaryKey);
			HttpRequestUtil.sendHttpPostCommonRequest(mContext,
					"service/action", reqMap, NotificationListResp.class,
					new NetHandler(false) {
						@Override
						public void onSuccess(String errMsg, Message msg) {
							// 更新消息表状态
							NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(
									mContext, LoginUtil.getUserId(mContext));
							dbHelper.updateStatusById(noticeId);
						}
						@Override
						public void onFailed(String errCode, String errMsg, Message msg) {
						}
					});
		}// end update read
	}
	
	/**
	 * Methods the page calls through the JS name; WebView runs them on its own background thread,
	 * not the UI thread.
	 */
	public class WebviewUtil{
		
		@JavascriptInterface
		public void prepare(){
			if(mNoticeItem != null && !TextUtils.isEmpty(mNoticeItem.voiceUrl)){
				try {
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mContext, Uri.parse(mNoticeItem.voiceUrl));
					mMediaPlayer.prepare();
				} catch (IllegalArgumentException e) {//TODO异常暂无处理或者打印
				} catch (SecurityException e) {
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
			}
		}
	     
		@JavascriptInterface
		public void play(){
			try {
				// Errors from calling in a wrong player state, such as before prepare, are caught
				// and ignored.
				mMediaPlayer.start();
			} catch (Exception e) {//TODO异常暂无处理或者打印
			}
		}
	     
		@JavascriptInterface
		public void pause(){
			try {
				mMediaPlayer.pause();
			} catch (Exception e) {//TODO异常暂无处理或者打印
			}
		}
		
		@JavascriptInterface
		public void showImage(String index, String[] s){
			try {
				int count = 0;
				ArrayList<String> list = new ArrayList<String>();
				for(String string : s){
					// only skipped images before the tapped one shift its index
					if(!TextUtils.isEmpty(string) && string.startsWith("http://")){
						list.add(string);
					} else if(list.size() + count < Integer.parseInt(index)){
						count ++;
					}
				}
				Intent intent = new Intent(mContext, ImagesActivity.class);
				intent.putStringArrayListExtra("imageUrlList", list);
				intent.putExtra("index", Integer.parseInt(index) - count >= 0 ? Integer.parseInt(index) - count : 0);
				mContext.startActivity(intent);
			} catch (Exception e) {//TODO异常暂无处理或者打印
			}
		}
		
		@JavascriptInterface
		public void playVideo(){
			// Only reachable from the video block, which getVideoHtml builds only when a notice
			// and videoUrl exist.
			if(!TextUtils.isEmpty(mNoticeItem.videoUrl)){
				Intent intent = new Intent(mContext, FFmpegPreviewActivity.class);
				intent.putExtra("path", mNoticeItem.videoUrl);
				intent.putExtra("finish", true);
				mContext.startActivity(intent);
			}
		}
		
		@JavascriptInterface
		public void downloadFile(String fileName, String fileSize, String unit, String url){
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
}
