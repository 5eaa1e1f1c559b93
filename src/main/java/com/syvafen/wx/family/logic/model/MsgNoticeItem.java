/*
 * Holds the full contents of one school notice: sender, target classes, title and body, publish
 * time, school, media links, attachments and sharing flags. It can travel inside the notice field
 * of a serializable MsgContentItem, so it implements Serializable itself. Its attachment list
 * holds ResourceItem objects, which are also Serializable.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * 通知具体信息对象
 * 
 */

public class MsgNoticeItem implements Serializable {

	private static final long serialVersionUID = -1286272074936471305L;

	/**
	 * 通知id
	 */
	public String noticeId;
	/**
	 * 发送人
	 */
	public String sendUser;
	/**
	 * 发送班级
	 */
	public String classIds;
	/**
	 * 标题
	 */
	public String title;
	/**
	 * 通知内容
	 */
	public String content;
	/**
	 * 发布时间
	 */
	public String publishTime;
	/**
	 * 学校ID
	 */
	public String schoolId;
	/**
	 * 学校名称
	 */
	public String schoolName;
	//音频url
	public String voiceUrl;
	//视频url
	public String videoUrl;
	//视频预览图url
	public String videoImgUrl;
	/**
	 * 附件集合
	 */
	public ArrayList<ResourceItem> lstResource;
	/**
	 * 答谢标记
	 */
	public String shareMark;
	/**
	 * 是否允许家长分享：1-允许；其他-不允许。
	 */
	public String isShare;
}
