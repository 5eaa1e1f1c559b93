package com.syvafen.wx.family.logic.model;

import java.util.ArrayList;

/**
 * 学生申请家长身份时的信息
 */

public class ApplyInfoItem {
    public int schoolId;
    public String familyName;//家庭的名字
    public int schoolType;//学校类型
    public String studentName; //学生的姓名
    public int sex;//学生的性别
    public String graduateSchool;//毕业院校
    public String idNumber;//身份证号
    public int gradeId; //年级的id
    public String homeAddress;// 家庭地址
    public String homeTown;//祖籍

    /**
     * Starts empty rather than null, so callers can add parents directly.
     */
    public ArrayList<ApplyParentItem> parents = new ArrayList<ApplyParentItem>();//家长或者监护人的集合
}
