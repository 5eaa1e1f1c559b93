package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.FeedBackItem;

import java.util.ArrayList;

public class FeedbackListResp extends CommonResp
{

	private static final long		serialVersionUID	= 3888132476050262899L;

	/**
	 * The annotation maps the server's key feedbackList onto this field, so renaming the field stays safe.
	 */
	@SerializedName("feedbackList")
	public ArrayList<FeedBackItem>	feedBackList;

}
