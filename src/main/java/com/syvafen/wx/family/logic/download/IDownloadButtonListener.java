/*
 * Callback for a download button press, given the item and its list position.
 */
package com.syvafen.wx.family.logic.download;

import com.syvafen.wx.family.logic.model.DownloadItem;

/**
 * 监听下载按钮
 * 
 */
public interface IDownloadButtonListener {

	public void onButtonClick(DownloadItem info, int position);
}
