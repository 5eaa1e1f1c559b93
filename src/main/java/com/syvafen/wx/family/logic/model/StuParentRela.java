/*
 * Maps one parent to one student, recording the parent's name, phone and appellation, both ids,
 * the link id, a contact type and a main-contact marker. Unlike the other models here, its fields
 * are private and reached only through plain getters and setters that store and return values
 * unchanged. Id and flag fields are ints, so an unset one reads as 0 rather than null.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

/**
 * 家长与学生的映射关系
 */
public class StuParentRela implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 学生ID
     */
    private int studentId;

    /**
     * Kept as a String, so leading zeros or a plus sign survive.
     */
    private String parentPhone;

    /**
     * 家长姓名
     */
    private String parentName;

    /**
     * 称谓
     */
    private String appellation;

    /**
     * 家长ID
     */
    private int parentsId;

    /**
     * 家长与学生对应ID
     */
    private int parentsStudentId;

    /**
     * 联系人类型
     */
    private int contactsType;

    /**
     * 是否为主要联系人
     */
    private int isMain;

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentPhone() {
        return parentPhone;
    }

    public void setParentPhone(String parentPhone) {
        this.parentPhone = parentPhone;
    }

    public String getAppellation() {
        return appellation;
    }

    public void setAppellation(String appellation) {
        this.appellation = appellation;
    }

    public int getParentsId() {
        return parentsId;
    }

    public void setParentsId(int parentsId) {
        this.parentsId = parentsId;
    }

    public int getParentsStudentId() {
        return parentsStudentId;
    }

    public void setParentsStudentId(int parentsStudentId) {
        this.parentsStudentId = parentsStudentId;
    }

    public int getContactsType() {
        return contactsType;
    }

    public void setContactsType(int contactsType) {
        this.contactsType = contactsType;
    }

    /**
     * Returns the raw int, not a boolean; nothing here gives meaning to particular values.
     */
    public int getIsMain() {
        return isMain;
    }

    public void setIsMain(int isMain) {
        this.isMain = isMain;
    }
}
