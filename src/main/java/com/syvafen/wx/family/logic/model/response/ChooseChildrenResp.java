/*
 * Response carrying a class id and name, a group id, and a school id and name, each as a plain
 * string.
 */
package com.syvafen.wx.family.logic.model.response;

public class ChooseChildrenResp extends CommonResp
{

	private static final long	serialVersionUID	= 6360403432624361983L;

	public String				classinfoId;

	public String				classinfoName;

	public String				groupId;

	public String				schoolId;

	public String				schoolName;
}
