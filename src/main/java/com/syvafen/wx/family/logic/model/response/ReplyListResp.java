/*
 * Response holding a list of ReplyItem entries, read by Gson from the JSON key smsbackList.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.ReplyItem;

import java.util.ArrayList;

public class ReplyListResp extends CommonResp
{

    private static final long       serialVersionUID = -3042784723500150850L;

    public ArrayList<ReplyItem>     smsbackList;

}
