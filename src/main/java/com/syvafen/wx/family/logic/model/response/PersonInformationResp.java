/*
 * Response carrying one ContactItem, read by Gson from the JSON key personalMessageBean.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.ContactItem;

/**
 * <p> Title: PersonInformationResp.java </p>
 */
public class PersonInformationResp extends CommonResp
{
	
	private static final long	serialVersionUID	= 8344345067601480392L;
	
	public ContactItem personalMessageBean;
	
}
