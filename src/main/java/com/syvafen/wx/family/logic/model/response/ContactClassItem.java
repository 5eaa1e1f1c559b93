/*
 * Plain holder for one teacher's phone, portrait path, id, name and role fields.
 */
package com.syvafen.wx.family.logic.model.response;

public class ContactClassItem
{
	public String	phone;

	public String	portraitPath;

	public String	teacherId;

	public String	teacherName;

	public String	teacherRole;

	public String	teacherRoleName;
}
