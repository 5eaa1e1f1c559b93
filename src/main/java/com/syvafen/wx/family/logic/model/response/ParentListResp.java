/*
 * Response wrapping a private list of StuParentRela entries, filled by Gson from the key
 * stuParentRelaList and reached through a plain getter and setter.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.StuParentRela;

import java.util.ArrayList;

public class ParentListResp extends CommonResp
{
    private static final long serialVersionUID = 1L;
    private ArrayList<StuParentRela> stuParentRelaList;

    public ArrayList<StuParentRela> getStuParentRelaList()
    {
        return stuParentRelaList;
    }

    public void setStuParentRelaList( ArrayList<StuParentRela> stuParentRelaList )
    {
        this.stuParentRelaList = stuParentRelaList;
    }
}
