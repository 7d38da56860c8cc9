/*
 * Tracks one download's target, expected size, bytes done and state, and keeps its worker thread
 * and the main thread in step. toStart asks the manager for a FileDownloadTask. That task then
 * calls onConnected, write for each chunk, and toError. Each call is checked under the model's
 * lock against the task the model currently holds, so pausing or deleting makes a stale task stop
 * at its next chunk.
 */
package com.dx.download.multiplex;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * One download in the queue. Its states are the ones that DownloadManager reads. A model runs on
 * a task slot of its manager, or waits for one; its listener hears of it on the main thread.
 */
public class DownloadModel {
	static final int STATE_NEW = 0;
	static final int STATE_FINISH = 1;
	static final int STATE_RUN = 2;
	static final int STATE_PAUSE = 3;
	static final int STATE_WAIT = 4;
	static final int STATE_ERROR = 5;
	// Paused by the manager, not the user: DownloadManager.notifyDownloadTaskStart restarts it.
	static final int STATE_MANAGER_PAUSE = 6;

	private final long id;
	private final String downloadUrl;
	final String saveDir;
	final String saveFileName;
	// Expected size in bytes; 0 takes the server's length.
	volatile long size;
	final byte type;
	private String md5;
	/**
	 * DownloadModelProvider.selectAll also sets this directly when it restores a queue.
	 */
	volatile int state = STATE_NEW;
	/**
	 * Bytes already in the file. The next task resumes from here with a Range header, and
	 * deleteFile resets it to 0.
	 */
	volatile long downloadedSize;
	private String errorMsg;
	private DownloadManager manager;
	/**
	 * Only this task may write. deleteFile clears it, so that task's next write is refused.
	 */
	private volatile FileDownloadTask task;
	private volatile IDownloadListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public DownloadModel(long id, String downloadUrl, String saveDir, String saveFileName, long size, byte type,
			DownloadManager manager) {
		this.id = id;
		this.downloadUrl = downloadUrl;
		this.saveDir = saveDir;
		this.saveFileName = saveFileName;
		this.size = size;
		this.type = type;
		this.manager = manager;
	}

	public long getId() {
		return id;
	}

	public String getInitDownloadUrl() {
		return downloadUrl;
	}

	public int getState() {
		return state;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	String getCfgFileMD5() {
		return md5;
	}

	public void setCfgFileMD5(String md5) {
		this.md5 = md5;
	}

	public IDownloadListener getDownloadListener() {
		return listener;
	}

	public void setDonwloadListener(IDownloadListener listener) {
		this.listener = listener;
	}

	DownloadManager getManager() {
		return manager;
	}

	void setManager(DownloadManager manager) {
		this.manager = manager;
	}

	File getSaveFile() {
		return new File(saveDir, saveFileName);
	}

	public boolean isRun() {
		return state == STATE_RUN;
	}

	public boolean isWait() {
		return state == STATE_WAIT;
	}

	public boolean isPaused() {
		return state == STATE_PAUSE || state == STATE_MANAGER_PAUSE;
	}

	public boolean isError() {
		return state == STATE_ERROR;
	}

	public int getDownloadPercent() {
		// Gives a truncated integer percent: 32768 of 65536 bytes gives 50, and an unknown size
		// gives 0.
		return size > 0 ? (int) (downloadedSize * 100 / size) : 0;
	}

	public long getLeftSize() {
		return Math.max(size - downloadedSize, 0);
	}

	/**
	 * The listener is read when the post runs, not when it is queued, so a listener set in between
	 * still gets the call.
	 */
	void notifyListener(final Consumer<IDownloadListener> call) {
		mainHandler.post(new Runnable() {
			public void run() {
				IDownloadListener current = listener;
				if (current != null) {
					call.accept(current);
				}
			}
		});
	}

	/**
	 * Takes a free task slot of the manager, or waits for one.
	 */
	public synchronized void toStart() {
		if (isRun()) {
			return;
		}
		final int percent = getDownloadPercent();
		// null means no slot is free, so the model is only marked waiting.
		FileDownloadTask newTask = manager.getEmptyAndCreateTask(this);
		if (newTask == null) {
			state = STATE_WAIT;
			notifyListener(l -> l.onDownloadWait(percent));
			return;
		}
		state = STATE_RUN;
		// Set before start so that the new thread's first isRunBy check already matches it.
		task = newTask;
		notifyListener(l -> l.onDownloadStart(percent));
		newTask.start();
	}

	public void toPause() {
		toPause(true);
	}

	/**
	 * A running or waiting model stops; the task sees it before its next write and gives its slot
	 * back.
	 */
	public synchronized void toPause(boolean byUser) {
		// A user pause also turns a manager pause into STATE_PAUSE.
		if (isRun() || isWait() || (byUser && state == STATE_MANAGER_PAUSE)) {
			state = byUser ? STATE_PAUSE : STATE_MANAGER_PAUSE;
			final int percent = getDownloadPercent();
			notifyListener(l -> l.onDownloadPause(percent));
		}
	}

	/**
	 * Pauses a running or waiting model, and starts any other.
	 */
	public void toNext() {
		// Finished, errored, new and paused models all go to toStart.
		if (isRun() || isWait()) {
			toPause();
		} else {
			toStart();
		}
	}

	public void toDelete() {
		deleteFile();
		notifyListener(l -> l.onDownloadModelDelete(true));
	}

	/**
	 * Drops the file; a task still running on it writes no more.
	 */
	public synchronized void deleteFile() {
		// Cleared first, and under the same lock that write takes, so no chunk lands after the
		// file is deleted.
		task = null;
		getSaveFile().delete();
		downloadedSize = 0;
	}

	public void updateProvider() {
		DownloadModelProvider provider = manager.getProvider();
		if (provider != null) {
			provider.update(this);
		}
	}

	public boolean checkSize() {
		// With no size expected the check always passes. Otherwise the file must match exactly, so
		// 4000 bytes against 4001 expected fails.
		return size <= 0 || getSaveFile().length() == size;
	}

	public void processWhenOk(final boolean isOk) {
		state = isOk ? STATE_FINISH : STATE_ERROR;
		if (!isOk) {
			errorMsg = "size mismatch";
		}
		notifyListener(l -> l.onDownloadFinish(isOk));
	}

	synchronized boolean isRunBy(FileDownloadTask current) {
		return isRun() && task == current;
	}

	/**
	 * The server answered: the download goes on from offset, of offset + length bytes.
	 */
	synchronized void onConnected(long offset, long length) {
		downloadedSize = offset;
		// Only an unknown size is learned: a 206 from offset 32768 with 32768 bytes left gives
		// 65536. A length of -1 (none sent) leaves the size unknown.
		if (size <= 0 && length >= 0) {
			size = offset + length;
		}
	}

	/**
	 * Writes what the task read, while the task is still the model's running one.
	 */
	synchronized boolean write(FileDownloadTask current, OutputStream out, byte[] buffer, int count)
			throws IOException {
		if (!isRunBy(current)) {
			return false;
		}
		int percent = getDownloadPercent();
		out.write(buffer, 0, count);
		downloadedSize += count;
		final int newPercent = getDownloadPercent();
		// Notifies at most once per whole-percent step, not once per chunk.
		if (newPercent != percent) {
			notifyListener(l -> l.onDownloadUpdate(newPercent));
		}
		return true;
	}

	synchronized void toError(FileDownloadTask current, final String msg) {
		if (isRunBy(current)) {
			state = STATE_ERROR;
			errorMsg = msg;
			final int percent = getDownloadPercent();
			// The percent goes in as the listener's second argument and 0 as the third.
			notifyListener(l -> l.onDownloadError(msg, percent, 0));
		}
	}
}
