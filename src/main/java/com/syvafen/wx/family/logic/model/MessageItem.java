package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

public class MessageItem implements Serializable {
    /**
     * Fixed serial id; earlier serialized messages still load while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    //消息来源
    public String from;
    //消息时间
    public String msgTime;
    // 消息接收时间
    public String recTime;
    //消息发送者（家长）id
    public String userId;
    //消息发送者（家长）角色
    public String role;
    //消息发送者（家长）头像
    public String userHeader;
    //消息发送者（家长）姓名
    public String userName;
    //消息发送者（家长）称谓
    public String userAppellation;
    //消息发送学生ID
    public String to;
    //消息群组ID
    public String groupId;
    //消息内容：文本、档案的时候为路径，语音为路径+消息时长
    public String text;
    //缩略图下载路径
    public String thumbnailRemotePath;
    //缩略图sd卡路径
    public String thumbLocalPath;
    //消息本地保存路径
    public String msgLocalPath;
    //消息内容类型:文本、图片、语音
    public String messageBodyType;
    //对话详情：修改未读已读状态
    public String isRead;
    //语音是否播放
    public String isPlayed;
    //文件是否下载
    public String isDownload;
    //语音时长、图片大小
    public String fileLength;
    //班级id
    public String classinfoId;
    //学校id

    public String schoolId;
    //是否是发来的信息 0:自己发送 1:发来的信息
    public String isFrom;
    //未读数量
    public String unReadCount;
    //语音时间
    public String duration;
    public String messageId;
    public String status;

    /**
     * Starts as true for every new instance; only an explicit assignment clears it.
     */
    public boolean send = true;





    /**
     * 消息类型枚举
     */
    public enum MessageType {
        /**
         * 文字消息
         */
        TEXT,
        /**
         * 图片消息
         */
        IMAGE,
        /**
         * 视频消息
         */
        VIDEO,
        /**
         * 音频消息
         */
        AUDIO,
        /**
         * gps消息
         */
        GPS,
        /**
         * 其他消息
         */
        OTHER
    }



    

}
