/*
 * Response holding a list of ApplyItem entries, read by Gson from the JSON key predictionList.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.ApplyItem;

import java.util.ArrayList;

public class ApplyListResp extends CommonResp
{

	private static final long	serialVersionUID	= 429975420565574998L;

	public ArrayList<ApplyItem>	predictionList;

}
