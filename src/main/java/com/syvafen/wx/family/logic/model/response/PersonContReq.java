/*
 * Response holding the personalContacts list of ContactClassItem entries, each carrying one
 * teacher's contact details.
 */
package com.syvafen.wx.family.logic.model.response;

import java.util.ArrayList;

/**
 * <p> Title: PersonContReq.java </p>
 */
public class PersonContReq extends CommonResp
{
    private static final long serialVersionUID = -8832907582797183738L;
    
    public ArrayList<ContactClassItem> personalContacts;
    
}
