/*
 * Response holding a parent's profile strings, phone, user id and a list of ChildrenItem entries.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.ChildrenItem;

import java.util.ArrayList;

public class LoginResp extends CommonResp
{

	private static final long	serialVersionUID	= 1L;

	public ArrayList<ChildrenItem>	children;

	/**
	 * This flag and isWXUser are typed as String, so callers compare text rather than test a
	 * boolean.
	 */
	public String				isActive;

	public String				isWXUser;

	public String				parentPath;

	public String				parentSex;

	public String				parentsName;

	public String				phone;

	public String				userId;

}
