/*
 * Describes one child linked to the account: identity, class, school, chat group and teacher phone
 * visibility, all as strings.
 */
package com.syvafen.wx.family.logic.model;

/**
 * 孩子信息数据
 */

public class ChildrenItem {
    /**
     * Every id here, including studentId and schoolId, is kept as a String, not a number.
     */
    public String id;
    public String studentId;
    public String schoolId;
    public String appellation;
    /**
     * 孩子的姓名
     */
    public String studentName;
    /**
     * 孩子的性别
     */
    public String sex;

    public String createTime; //加入的时间

    /**
     * 班级的姓名
     */
    public String classinfoName;

    public String classinfoId; //班级的id

    public String portraitPath;

    public String groupId;

    public String schoolName;

    /**
     * 老师电话对家长的可见性
     */
    public String teachphoVisibleToParent;

}
