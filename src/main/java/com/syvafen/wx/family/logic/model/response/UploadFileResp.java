/*
 * Response describing an uploaded resource: its id and paths, a file type, a message id and a list
 * of UploadFileItem entries.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.UploadFileItem;

import java.util.ArrayList;

public class UploadFileResp extends CommonResp
{
	private static final long		serialVersionUID	= -2398382653996814529L;

	/**
	 * The keys registResourceId, registResourcePath and registResourcePathAll map onto the three
	 * img fields that follow.
	 */
	@SerializedName("registResourceId")
	public String					imgId;

	@SerializedName("registResourcePath")
	public String					imgPath;

	@SerializedName("registResourcePathAll")
	public String					imgPathAll;
	public String					fileType;
	public String					msgId;

	public ArrayList<UploadFileItem> resourceList;		// 资源列表
}
