/*
 * Pairs an uploaded resource's path with its id.
 */
package com.syvafen.wx.family.logic.model;

/**
 * 上传文件实体类
 */
public class UploadFileItem {
    public String resourcePath;
    public String resourceId;
}
