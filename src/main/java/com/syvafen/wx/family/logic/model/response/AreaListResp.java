/*
 * Response carrying a list of AreaItem entries.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.AreaItem;

import java.util.ArrayList;

/**
 * <p> Title: AreaListResp.java </p>
 * 
 */
public class AreaListResp extends CommonResp
{

	private static final long serialVersionUID = -1644078746680465223L;

	/**
	 * Gson fills this list from the JSON key addressInfo rather than from the field name areaList.
	 */
	@SerializedName("addressInfo")
	public ArrayList<AreaItem> areaList;

}
