/*
 * Holds one process-wide list of DownloadObserver callbacks and passes a broadcast argument to
 * each one. Adding ignores null and duplicates, and deleting ignores absent entries. All three
 * operations lock the same instance, so another thread cannot change the list in the middle of a
 * broadcast.
 */
package com.syvafen.wx.family.logic.download;

import java.util.Vector;

public final class DownloadObservable {

	private static DownloadObservable instance;

	private Vector<DownloadObserver>	obs;

	private DownloadObservable() {
		obs = new Vector<DownloadObserver>();
	}
	public synchronized static DownloadObservable getInstance(){
		if (instance == null) {
			instance = new DownloadObservable();
		}
		return instance;
	}
	public synchronized void addObserver(DownloadObserver o) {
		if (o == null || obs == null || obs.contains(o)) {
			return;
		}
		obs.addElement(o);
	}
	public synchronized void deleteObserver(DownloadObserver o) {
		if ((o == null) || (obs == null) || obs.isEmpty() || (obs.contains(o) == false)) {
			return;
		}
		obs.removeElement(o);
	}
	public void notifyObservers(Object arg) {
		synchronized (this) {
			// Iterating from the end calls the most recently added observer first.
			for (int i = obs.size() - 1; i >= 0; i--) {
				DownloadObserver ob = obs.elementAt(i);
				ob.update(arg);
			}
		}
	}	
}
