/*
 * Response carrying a list of ExamScoreItem entries, read by Gson from the JSON key subjectScores.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.ExamScoreItem;

import java.util.ArrayList;

public class ExamScoreResp extends CommonResp
{
	private static final long	serialVersionUID	= -1204798873191725972L;

	public ArrayList<ExamScoreItem>	subjectScores;
}
