/*
 * Response returning one contactId string as a public field.
 */
package com.syvafen.wx.family.logic.model.response;

public class ContactAddResp extends CommonResp
{
	private static final long	serialVersionUID	= 1269557688195069125L;

	public String				contactId;
}
