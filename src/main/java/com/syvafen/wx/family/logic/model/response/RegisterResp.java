/*
 * Response whose UserItem payload comes from the JSON key "data" and is reached through a getter
 * and setter.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.UserItem;

public class RegisterResp extends CommonResp
{

	private static final long	serialVersionUID	= 1L;

	@SerializedName("data")
	private UserItem			userItem			= null;

	public UserItem getUserItem()
	{
		return userItem;
	}

	public void setUserItem( UserItem userItem )
	{
		this.userItem = userItem;
	}

}
