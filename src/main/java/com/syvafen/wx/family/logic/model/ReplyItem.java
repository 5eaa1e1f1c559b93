package com.syvafen.wx.family.logic.model;

/**
 * 回复的详细信息
 */

public class ReplyItem {
    public String content;//回复的具体内容
    /**
     * The time is kept as an unparsed string.
     */
    public String createTime; //回复的时间
}
