/*
 * Passes static calls to one shared DownloadManager. notifyStart has to run before downloadFile or
 * stopDownloadGameFile, because both call sManager without a null check.
 */
package com.dx.download;

import com.dx.download.multiplex.DownloadManager;
import com.dx.download.multiplex.IDownloadListener;

/**
 * The static front of the download queue. notifyFinish saves and closes the queue; the next
 * notifyStart makes a new manager and loads the stored queue again.
 */
public class FileDownload {
	private static DownloadManager sManager;

	public static void notifyStart() {
		if (sManager == null) {
			sManager = new DownloadManager();
		}
		// Runs on every notifyStart, not only when a new manager has just been made.
		sManager.initAllTasks();
	}

	public static void downloadFile(int id, String url, String saveDir, String saveFileName, long saveFileSize,
			String md5, IDownloadListener listener) {
		// Every download queued from here gets type 0.
		sManager.addDonwloadTask(id, url, saveDir, saveFileName, saveFileSize, md5, (byte) 0, listener);
	}

	public static boolean stopDownloadGameFile(int id) {
		return sManager.stopDownload(id);
	}

	public static void notifyFinish() {
		if (sManager != null) {
			sManager.notifyFinish();
			sManager = null;
		}
	}
}
