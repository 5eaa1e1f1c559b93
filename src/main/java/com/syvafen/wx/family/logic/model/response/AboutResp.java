/*
 * Response wrapper whose payload arrives under the JSON key "data" and is exposed through a getter
 * and setter as an AboutItem.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.AboutItem;

public class AboutResp extends CommonResp
{

	private static final long	serialVersionUID	= 1L;

	@SerializedName("data")
	private AboutItem			aboutItem;

	public AboutItem getAboutItem()
	{
		return aboutItem;
	}

	public void setAboutItem( AboutItem aboutItem )
	{
		this.aboutItem = aboutItem;
	}

}
