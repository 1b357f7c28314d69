/*
 * Holds one download's id, source URL, expected MD5, target path, status, callback and tag, and
 * checks a finished file by hashing it against the expected MD5.
 */
package com.galtenor.lbsdk.base;

import com.galtenor.lbsdk.util.Logger;

import java.io.File;

class DownloadItem {

	public String id;
	public String url;
	public String md5;
	public String path;

	public int status;
	protected DownloadManager.DownloadCallback callback;
	public Object tag;

	protected int attempts;

	public DownloadItem(String id, String url, String md5, String path, DownloadManager.DownloadCallback callback, Object tag) {

		this.id = id;
		this.url = url;
		this.md5 = md5;
		this.path = path;
		this.callback = callback;
		this.tag = tag;

		// Items start at 1, while DownloadManager.getStatus reports 0 for ids it does not hold.
		status = 1;
		attempts = 0;
	}

	/**
	 * Returns false if the file is missing, or if its hash is null or differs; only the hash
	 * mismatch case is logged.
	 */
	public boolean isValid() {

		File file = new File(path);
		if (!file.exists()) {
			return false;
		}

		String real = BaseUtil.getFileMd5(path);
		if (real != null && real.equals(md5)) {
			return true;
		}

		Logger.log(DownloadManager.TAG, "verify failed, id=" + id + ", md5=" + md5 + ", real=" + real);

		return false;
	}

}
