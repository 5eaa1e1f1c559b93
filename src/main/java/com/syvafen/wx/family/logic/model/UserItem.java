/*
 * Holds a parent user's id, avatar path, name, sex, phone and password, plus a list of that user's
 * children. The children list has no initializer, so it is null until a caller assigns one.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户信息数据模型
 * Class: com.syvafen.wx.family.logic.model.UserItem.java
 */
public class UserItem implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 用户ID
     */
    public String userId;

    //家长头像
    public String parentPath;

    public String isWXUser;

    /**
     * 家长姓名
     */
    public String parentsName;

    /**
     * 家长性别
     */
    public String parentSex;

    /**
     * 扩展字段，用户保存数据
     */
    public String phone;
    public String password;
    
    // 学生列表
    public ArrayList<ChildrenItem> children;   
    
    
}
