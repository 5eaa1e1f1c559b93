package com.syvafen.wx.family.logic.model;

/**
 * 申请登录时的父母信息
 */

public class ApplyParentItem {
    /**
     * One entry per parent or guardian in ApplyInfoItem.parents.
     */
    public String name;//姓名
    public String appellation;//称谓
    public String postion;//职位
    public String phone;//电话号码
    public String workUnit;//工作单位
}
