/*
 * Response adding one public name string to the common response fields.
 */
package com.syvafen.wx.family.logic.model.response;

public class ApplyDetailResp extends CommonResp
{

    private static final long	serialVersionUID	= -701217914255400175L;

    public String	            name;

}
