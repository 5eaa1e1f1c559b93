/*
 * Response whose VersionItem payload comes from the JSON key clientUpdate rather than from the
 * field name versionItem.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.VersionItem;

public class VersionResp extends CommonResp
{

	private static final long	serialVersionUID	= 1L;

	/**
	 * Stays null when the JSON lacks a clientUpdate key.
	 */
	@SerializedName("clientUpdate")
	private VersionItem				versionItem			= null;

	public VersionItem getVersionItem()
	{
		return versionItem;
	}

	public void setVersionItem( VersionItem versionItem )
	{
		this.versionItem = versionItem;
	}

}
