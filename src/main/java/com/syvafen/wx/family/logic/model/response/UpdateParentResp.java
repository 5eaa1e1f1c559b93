/*
 * Response wrapping a single StuParentRela, held privately and reached through a getter and
 * setter; Gson reads it from the key stuParentRela.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.StuParentRela;

public class UpdateParentResp extends CommonResp
{
	private static final long serialVersionUID = 1L;
	private StuParentRela stuParentRela;
	public StuParentRela getStuParentRela()
	{
		return stuParentRela;
	}
	public void setStuParentRela( StuParentRela stuParentRela )
	{
		this.stuParentRela = stuParentRela;
	}
}
