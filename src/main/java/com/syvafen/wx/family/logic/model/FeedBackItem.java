package com.syvafen.wx.family.logic.model;

/**
 * 意见反馈的具体内容
 */

public class FeedBackItem {
    public String feebbackId; //意见反馈的id
    public String content;//意见反馈的内容
    public String replyTime; //回复的时间
    public String replyContent; //回复的具体内容
    public String createName;//创建人名字
    public String replyName;// 回复人的名字
    /**
     * Times are kept as unparsed strings.
     */
    public String createTime;//创建的时间
}
