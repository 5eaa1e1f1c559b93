/*
 * Carries one chat or notice message: sender details, timing, group and student targets, text or
 * media paths, and an optional embedded notice. Because the class is Serializable, any object
 * stored in notice must be serializable too, and MsgNoticeItem is.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

public class MsgContentItem implements Serializable {
	private static final long serialVersionUID = -7610801953078571174L;

    public String type;

    public String id;
    /**
     * 房间号/发送者
     */
    public String from;
    public String userId;
    public String userAppellation;
    public String userName;
    public String role;
    /**
     * 发送时间
     */
    public String time;
    /**
     * 班级自增id
     */
    public String groupId;
    /**
     * 学生id
     */
    public String studentId;
    /**
     * 职位0班主任/1科任
     */
    public String classType;
    /**
     * 内容/语音时长/文件名
     */
    public String text;
    // 文件地址
    public String audioPath;
    //视频地址
    public String videoPath;
    //视频缩略图地址
    public String videoImgPath;
    //发送人头像
    public String header;
    public String noticeId;
    
    public MsgNoticeItem notice;

    /**
     * cmd 0---单人消息 1---多人消息
     */
    public String cmd;
    public String sendtime;
    public String primaryKey;
    public String isRead;
    //未读数量
    public int unReadCount;
    /**
     * Starts true for every new instance, while unReadCount above starts at 0.
     */
    public boolean send = true;
}
