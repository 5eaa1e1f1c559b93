/*
 * Names one school with its id and the code of its address.
 */
package com.syvafen.wx.family.logic.model;

public class SchoolItem {
    public String schoolName; //学校名字
    public String schoolId; //学校的id
    public String addressCode;//学校地址id
}
