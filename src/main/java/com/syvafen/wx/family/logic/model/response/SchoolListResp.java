/*
 * Response holding the schoolInfoList of SchoolItem entries; the field stays null when that key is
 * absent.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.SchoolItem;

import java.util.ArrayList;

/**
 * <p> Title: SchoolListResp.java </p>
 * 
 */
public class SchoolListResp extends CommonResp
{

    private static final long      serialVersionUID = -5714878123363289487L;

    public ArrayList<SchoolItem>   schoolInfoList;
}
