/*
 * Holds one chat message's id, source, avatar and text as a serializable plain object.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

public class ChatMessageItem implements Serializable{
    private static final long serialVersionUID = 1L;

    public String id;
    //消息来源
    public String from;
    //消息头像
    public String header;
    //消息文本
    public String text;
    
}
