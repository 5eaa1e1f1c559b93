/*
 * Receives each argument that DownloadObservable broadcasts to its registered observers.
 */
package com.syvafen.wx.family.logic.download;

public interface DownloadObserver {
	public void update(Object arg);
}
