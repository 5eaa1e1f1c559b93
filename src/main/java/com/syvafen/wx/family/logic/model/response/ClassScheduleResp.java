/*
 * Response adding a single url string to the common response fields.
 */
package com.syvafen.wx.family.logic.model.response;

public class ClassScheduleResp extends CommonResp
{

    private static final long serialVersionUID = -1502670956902001241L;

    public String             url;

}
