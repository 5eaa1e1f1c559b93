package com.syvafen.wx.family.logic.model;

/**
 * 作业的具体信息
 */

public class WorkItem {
    public String id; //作业的id
    public String name; //作业的姓名
    public String teacher;//老师
    /**
     * The time is kept as a string and never parsed here.
     */
    public String time; //时间
}
