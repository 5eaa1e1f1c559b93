/*
 * Holds one comment's id together with the commenter's name and the comment text.
 */
package com.syvafen.wx.family.logic.model;

/**
 * 评论的具体信息
 */

public class CommentItem {
    public String id;
    public String name; //评论者的姓名
    public String content;//评论的内容
}
