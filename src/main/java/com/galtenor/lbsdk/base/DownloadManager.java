/*
 * Keeps one process-wide map of downloads keyed by item id. add registers an item and starts a
 * DownloadThread for it. complete either hands the finished item to its callback or drops it from
 * the map when it has none.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

public class DownloadManager {

	public static final String TAG = "DownloadManager";

	interface DownloadCallback {
		void onComplete(DownloadItem item);
	}

	private static DownloadManager instance;

	private Map<String, DownloadItem> tasks;

	private DownloadManager() {
		tasks = new Hashtable<String, DownloadItem>();
	}

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}

		return instance;
	}

	private void startWorker(DownloadItem item, Context context) {
		DownloadThread worker = new DownloadThread(this, item, context);
		worker.start();
	}

	public void add(DownloadItem item, Context context) {

		// An id already in the map is ignored, and no second thread is started for it.
		if (tasks.get(item.id) != null) {
			return;
		}

		tasks.put(item.id, item);

		startWorker(item, context);
	}

	public void remove(String id) {
		tasks.remove(id);
	}

	/**
	 * When a callback exists, the item stays registered until remove(id) is called.
	 */
	public void complete(DownloadItem item) {
		if (item.callback != null) {
			item.callback.onComplete(item);
		}
		else {
			tasks.remove(item.id);
		}
	}

	/**
	 * Returns 0 for an id that is not registered.
	 */
	public int getStatus(String id) {

		DownloadItem item = tasks.get(id);
		if (item != null) {
			return item.status;
		}
		else {
			return 0;
		}
	}

}
