package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

/**
 * 通讯录信息数据模型
 * Class: com.syvafen.wx.family.logic.model.ContactItem.java 
 *
 */
public class ContactItem implements Serializable{

	/**
	 * Explicit serial id; changing it makes earlier serialized contacts fail to deserialize.
	 */
	private static final long serialVersionUID = -8173653263608146188L;
	//家长id
	public String id;
	public String userId;
    //家长头像路径
    public String portraitPath;
    //家长称呼
    public String appellation;
    //家长姓名
    public String parentsName;
    //班级姓名
    public String classinfoName;
    //手机号
    public String phone;
    //是否是老师
    public String flag;
    //老师ID
    public String contactId;
    //老师角色
    public String role;
    
    /**
     * 学生名
     */
    public String name;
    /**
     * These arrays are not initialized here and may be null.
     */
    public String[] appellations;
    public String[] classinfoNames;
    public String[] classinfoIds;
    

    public String studentId;
    /**
     * 是否为好友：0：否 1：是
     */
    public String isFriend;
    /**
     * 家长头像
     */
    public String parentPath;

    public String sex; //性别 0：男 1：女
}
