/*
 * Groups the schools of one area under that area's name and code.
 */
package com.syvafen.wx.family.logic.model;

import java.util.ArrayList;

/**
 * 所有城市下的学校信息
 */
public class AreaItem {
    public String addressName;
    public String addressCode;
    public ArrayList<SchoolItem> list;
}
