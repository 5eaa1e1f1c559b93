/*
 * Response with a chatStatus string and two separate ContactItem lists, one for parent contacts
 * and one for teacher contacts.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.ContactItem;

import java.util.ArrayList;

public class ContactResp extends CommonResp
{
	private static final long		serialVersionUID	= -830760141557151744L;

	public String					chatStatus;

	public ArrayList<ContactItem>	parentContacts;

	public ArrayList<ContactItem>	teacherContacts;

}
