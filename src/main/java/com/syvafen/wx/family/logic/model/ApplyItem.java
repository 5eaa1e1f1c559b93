package com.syvafen.wx.family.logic.model;

/**
 * 申请状态
 */
public class ApplyItem {
    public String schoolName; //学校Name
    /**
     * Status is kept as a raw string and never parsed here.
     */
    public String status; //状态
    public String predictionId; //可以取消的id
    public String studentName; //学生的名字
    public String approveTime;//审核的时间
}
