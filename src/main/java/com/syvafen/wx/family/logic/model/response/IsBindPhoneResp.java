/*
 * Response whose payload under the JSON key "data" is held privately as an IsBindPhoneItem and
 * reached through a getter and setter.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.IsBindPhoneItem;

public class IsBindPhoneResp extends CommonResp
{

	private static final long	serialVersionUID	= 4268790976005477700L;

	/**
	 * Stays null when the JSON has no data key.
	 */
	@SerializedName("data")
	private IsBindPhoneItem		item;

	public IsBindPhoneItem getItem()
	{
		return item;
	}

	public void setItem( IsBindPhoneItem item )
	{
		this.item = item;
	}

}
