/*
 * Response exposing one public LoadItem, read from the JSON key loadItem.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.LoadItem;

public class LoadResp extends CommonResp
{
	public LoadItem	loadItem;
}
