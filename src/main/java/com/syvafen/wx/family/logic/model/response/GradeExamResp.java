/*
 * Response listing ExamItem entries together with a grade name and a school year.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.ExamItem;

import java.util.ArrayList;

/**
 * <p> Title: GradeExamResp.java </p>
 * 
 */
public class GradeExamResp extends CommonResp
{

	private static final long		serialVersionUID	= 3850648165867349508L;

	public ArrayList<ExamItem>		examinationList;

	public String					gradeName;

	/**
	 * Typed as int, so it stays 0 when the JSON has no schoolYear key.
	 */
	public int						schoolYear;

}
