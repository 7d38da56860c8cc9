/*
 * Keeps an in-memory queue of download models backed by a DownloadModelProvider store, loading
 * stored models once on first use, and routes start, pause, delete and state queries to models
 * found by id. A new task reuses a queued model with the same id unless its initial URL changed,
 * in which case the old file and record are discarded first. Models borrow and return slots in a
 * small FileDownloadTask array. When a model finishes, its size is checked, a passing model is
 * removed, and the next waiting model is started. pauseAndResume and notifyFinish pause and
 * persist every model; the first restarts the previously active ones after a delay, while the
 * second closes the store and sets provider to null.
 */
package com.dx.download.multiplex;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.dx.xtol.uc.XTOL;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class DownloadManager implements Handler.Callback {
	/**
	 * Message code for the delayed restart that pauseAndResume posts and handleMessage consumes.
	 */
	final int RESTART = 1;
	private DownloadModelProvider provider;
	private Vector<DownloadModel> downloadQueue;
	private static final String TAG = DownloadManager.class.getName();
	Handler handler;

	/**
	 * Set on the first initAllTasks call, so the stored models are loaded into the queue at most
	 * once.
	 */
	private boolean initialized = false;
	static final int DOWNLOAD_TASK_CREATE = 1;
	static final int DOWNLOAD_TASK_PAUSE = 2;
	static final int DOWNLOAD_TASK_ERROR = 3;
	static final int DOWNLOAD_TASK_CLOSE = 4;
	static final int DOWNLOAD_TASK_DELETE = 5;
	static final int DOWNLOAD_TASK_FINISH = 6;
	public static final int MAX_DOWNLOAD_TASK = 3;
	/**
	 * MAX_DOWNLOAD_TASK - 1 gives 2 slots here; a null entry marks a free slot.
	 */
	private FileDownloadTask[] downloadTask = new FileDownloadTask[MAX_DOWNLOAD_TASK - 1];

	public DownloadManager() {
		provider = new DownloadModelProvider(XTOL.getActivity(), "download", null, 1);
		downloadQueue = new Vector<DownloadModel>(0);
	}

	/**
	 * Returns the first queued model that is running and not in error, or null if there is none.
	 */
	public synchronized DownloadModel getRunningTask(int type) {
		Iterator<DownloadModel> iterator = downloadQueue.iterator();
		while (iterator.hasNext()) {
			DownloadModel next = iterator.next();
			if (next != null && !next.isError() && next.isRun()) {
				return next;
			}
		}
		return null;
	}

	public void initAllTasks() {
		if (!initialized) {
			initialized = true;
			Vector<DownloadModel> modelList = provider.selectAll();
			if (modelList != null) {
				for (DownloadModel model : modelList) {
					model.setManager(this);
				}
				downloadQueue.addAll(modelList);
				// The loaded models have already been copied into downloadQueue, so emptying the
				// provider's list does not drop them.
				modelList.clear();
			}
		}
	}

	/**
	 * Picks the first waiting model in queue order; procFinised starts it once a download ends.
	 */
	public synchronized DownloadModel getNextRunningTasks() {
		for (DownloadModel downloadModel : downloadQueue) {
			if (downloadModel != null && downloadModel.isWait()) {
				return downloadModel;
			}
		}
		return null;
	}

	/**
	 * The stored record is deleted only when the queue actually held a model with this id and the
	 * provider has not been closed by notifyFinish.
	 */
	public void deleteDownloadModel(DownloadModel model) {
		if (model != null) {
			if (delete(downloadQueue, model)) {
				if (provider != null) {
					provider.delete(model);
				}
			}
		}
	}

	/**
	 * Matches on id rather than object identity, and returns immediately after remove, so the
	 * for-each iterator is never advanced over the changed Vector.
	 */
	private boolean delete(Vector<DownloadModel> items, DownloadModel item) {
		boolean isExist = false;
		for (DownloadModel i : items) {
			if (i.getId() == item.getId()) {
				items.remove(i);
				isExist = true;
				return isExist;
			}
		}
		return isExist;
	}

	/**
	 * Uses DownloadModel.equals, unlike the id-based searches used elsewhere.
	 */
	protected boolean isModelInDownloadQueue(DownloadModel model) {
		return downloadQueue.contains(model);
	}

	public DownloadModelProvider getProvider() {
		return provider;
	}

	public Vector<DownloadModel> getAllTasks() {
		initAllTasks();

		return downloadQueue;
	}

	public void addDonwloadTask(int actCode, String downloadUrl, String saveDir, String saveFileName,
			long saveFileSize, String md5, byte type, IDownloadListener mDownloadListener) {
		// 首先判断是否重复。
		// 1. 一样，需要判断下载地址是否发生变化
		// 2. 不一样
		DownloadModel temp = getDownloadModel(actCode, downloadUrl, saveFileSize);
		// temp is null when no model has this actCode, or when getDownloadModel discarded one
		// whose initial URL differed.
		if (temp == null) {
			temp = new DownloadModel(actCode, downloadUrl, saveDir, saveFileName, saveFileSize, type, this);
			temp.setDonwloadListener(mDownloadListener);
			temp.setCfgFileMD5(md5);
			addDownloadModel(temp);
			temp.toStart();
		} else {
			temp.setDonwloadListener(mDownloadListener);
			temp.toStart();
		}
	}

	private void addDownloadModel(DownloadModel downloadModel) {
		DownloadModel temp = searchDownloadModel(downloadQueue, downloadModel);
		boolean delete = false;
		if (temp == null) {
			delete = true;
		} else {
			if (needRedownload(temp, downloadModel)) {
				deleteDownloadModel(temp);
				delete = true;
			}
		}

		// Here delete being true means the new model is appended to the queue and inserted into
		// the store; an id match with the same URL adds nothing.
		if (delete) {
			synchronized (this) {
				downloadQueue.add(downloadModel);
				provider.insert(downloadModel);
			}
		}
	}

	/**
	 * Fills the first free slot; returns null when every slot already holds a task.
	 */
	protected FileDownloadTask getEmptyAndCreateTask(DownloadModel model) {
		FileDownloadTask temp = null;
		for (int i = 0; i < downloadTask.length; i++) {
			if (downloadTask[i] == null) {
				downloadTask[i] = new FileDownloadTask(model);
				temp = downloadTask[i];
				break;
			}
		}
		return temp;
	}

	/**
	 * Compares by reference and clears every slot that holds this exact task instance.
	 */
	protected void releaseDownloadTask(FileDownloadTask task) {
		for (int i = 0; i < downloadTask.length; i++) {
			if (downloadTask[i] == task) {
				downloadTask[i] = null;
			}
		}
	}

	/**
	 * A null listener returns false without any lookup; the listener is replaced only when it is a
	 * different instance.
	 */
	public boolean requestDownloadState(long modelId, IDownloadListener downloadListener) {
		boolean success = false;
		if (downloadListener != null) {
			DownloadModel temp = searchDownloadModel(downloadQueue, modelId);
			if (temp != null) {
				if (temp.getDownloadListener() == null || temp.getDownloadListener() != downloadListener) {
					temp.setDonwloadListener(downloadListener);
				}
				// Error, new or paused, running and waiting each report one callback and return true.
				// Any other state reports nothing and returns false.
				switch (temp.getState()) {
				case DownloadModel.STATE_ERROR:
					downloadListener.onDownloadError(temp.getErrorMsg(), temp.getDownloadPercent(), 0);
					success = true;
					break;
				case DownloadModel.STATE_NEW:
				case DownloadModel.STATE_PAUSE:
					downloadListener.onDownloadPause(temp.getDownloadPercent());
					success = true;
					break;
				case DownloadModel.STATE_RUN:
					downloadListener.onDownloadUpdate(temp.getDownloadPercent());
					success = true;
					break;
				case DownloadModel.STATE_WAIT:
					downloadListener.onDownloadWait(temp.getDownloadPercent());
					success = true;
					break;
				default:
					break;
				}
			}
		}
		return success;
	}

	public void downloadingNextAction(long model_id) {
		DownloadModel temp = searchDownloadModel(downloadQueue, model_id);
		if (temp != null) {
			temp.toNext();
			return;
		}
	}

	/**
	 * True only when a model with this id exists and its initial URL equals downloadUrl.
	 */
	public boolean isDonwloadModelExist(long modelId, String downloadUrl) {
		DownloadModel model = searchDownloadModel(downloadQueue, modelId);
		if (model != null && model.getInitDownloadUrl().equals(downloadUrl)) { return true; }
		return false;
	}

	public boolean isDownloadPause(long modelId) {
		DownloadModel temp = searchDownloadModel(downloadQueue, modelId);

		if (temp != null && temp.isPaused()) { return true; }

		return false;
	}

	/**
	 * True only means a model was found and asked to pause.
	 */
	public boolean stopDownload(long modelId) {
		DownloadModel temp = searchDownloadModel(downloadQueue, modelId);
		boolean success = false;
		if (temp != null) {
			temp.toPause();
			success = true;
		}

		return success;
	}

	/**
	 * When the model is found, it is paused before toDelete runs and is then dropped from the
	 * queue and the store; when it is not found, the listener receives false.
	 */
	public void deleteDownloadFile(long modelId, IDownloadListener downloadListener) {
		DownloadModel temp = searchDownloadModel(downloadQueue, modelId);
		if (temp != null) {
			temp.toPause();
			temp.toDelete();
			deleteDownloadModel(temp);
		} else {
			downloadListener.onDownloadModelDelete(false);
		}
	}

	/**
	 * Requires both URLs to be non-null and different; a null on either side keeps the old model.
	 */
	private boolean needRedownload(DownloadModel old, String newUrl) {
		if (old != null && newUrl != null && old.getInitDownloadUrl() != null
				&& !old.getInitDownloadUrl().equals(newUrl)) { return true; }

		return false;
	}

	/**
	 * Example: queued model id 7 with URL A, request with URL B: the file is deleted, the model is
	 * removed, and null is returned, so the caller creates a new model.
	 */
	public DownloadModel getDownloadModel(long modelId, String downloadUrl, long addFileSize) {
		DownloadModel temp = searchDownloadModel(downloadQueue, modelId);
		if (temp != null) {
			if (needRedownload(temp, downloadUrl)) {
				temp.deleteFile();
				deleteDownloadModel(temp);
				temp = null;
			}
		}
		return temp;
	}

	/**
	 * The model is removed only when checkSize passes, but processWhenOk is told the result either
	 * way; the next waiting model is then started.
	 */
	public synchronized void procFinised(DownloadModel downloadModel) {
		boolean checkOk = downloadModel.checkSize();
		if (checkOk) {
			deleteDownloadModel(downloadModel);
		}
		downloadModel.processWhenOk(checkOk);
		DownloadModel active_task = getNextRunningTasks();
		if (active_task != null) {
			active_task.toStart();
		}
	}

	/**
	 * Only models paused by the manager (STATE_MANAGER_PAUSE) are restarted; user-paused models
	 * stay paused.
	 */
	public void notifyDownloadTaskStart() {
		for (DownloadModel downloadModel : downloadQueue) {
			if (downloadModel.getState() == DownloadModel.STATE_MANAGER_PAUSE) {
				downloadModel.toStart();
			}
		}
	}

	private boolean needRedownload(DownloadModel old, DownloadModel newModel) {
		if (old != null && newModel != null && old.getInitDownloadUrl() != null && newModel.getInitDownloadUrl() != null
				&& !old.getInitDownloadUrl().equals(newModel.getInitDownloadUrl())) {
			return true;
		}

		return false;
	}

	private DownloadModel searchDownloadModel(Vector<DownloadModel> downloadQueue, DownloadModel downloadModel) {
		DownloadModel temp = null;
		Iterator<DownloadModel> iterator = downloadQueue.iterator();
		while (iterator.hasNext()) {
			DownloadModel next = iterator.next();
			if (next.getId() == downloadModel.getId()) {
				temp = next;
				break;
			}
		}
		return temp;
	}

	private synchronized DownloadModel searchDownloadModel(Vector<DownloadModel> downloadQueue, long id) {
		DownloadModel temp = null;
		Iterator<DownloadModel> iterator = downloadQueue.iterator();
		while (iterator.hasNext()) {
			DownloadModel next = iterator.next();
			if (next.getId() == id) {
				temp = next;
				break;
			}
		}
		return temp;
	}

	public void toNext(final DownloadModel model) {
		if (model == null) {
			return;
		}
		synchronized (this) {
			model.toNext();
		}
		return;
	}

	void notifyStart() {
		initAllTasks();

	}

	/**
	 * Example: two queued models with 3 MB and 2 MB left and fileSize 5 MB need 1 + 3 + 2 + 5 = 11
	 * MB free.
	 */
	public boolean hasEnoughStorage(long fileSize) {
		Vector<DownloadModel> vTasks = getAllTasks();
		Iterator<DownloadModel> iterator = vTasks.iterator();
		// 需要计算所有未完成任务剩余的空间，另外预留1M
		long needSize = 1024 * 1024;
		while (iterator.hasNext()) {
			DownloadModel next = iterator.next();
			if (next != null) {
				needSize += next.getLeftSize();
			}
		}
		needSize += fileSize;
		return hasEnoughSDStorage(needSize);
	}

	public boolean hasEnoughSDStorage(long needSize) {
		long SDCardAvailableCount = getSDCardAvailableCount();
		return SDCardAvailableCount >= needSize;
	}

	/**
	 * Free space is the available block count times the block size, e.g. 1000 blocks × 4096 bytes
	 * = 4,096,000 bytes.
	 */
	public static long getSDCardAvailableCount() {
		// 取得sdcard文件路径
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		// 获取block的SIZE
		long blockSize = stat.getBlockSize();
		// 获取BLOCK数量
		long availableBlocks = stat.getAvailableBlocks();
		// 空闲空间
		return availableBlocks * blockSize;
	}

	/**
	 * Each model is paused with toPause(false) and saved before the store is closed; afterwards,
	 * deleteDownloadModel no longer touches the store.
	 */
	public void notifyFinish() {
		for (DownloadModel downloadModel : downloadQueue) {
			if (downloadModel != null) {
				downloadModel.toPause(false);
				downloadModel.updateProvider();
			}
		}
		// 保存数据库，并关闭
		if (provider != null) {
			provider.close();
			provider = null;
		}
	}

	/**
	 * Records which models were waiting or running before pausing and saving all of them, so only
	 * those are resumed later.
	 */
	public void pauseAndResume() {
		Vector<DownloadModel> runModels = new Vector<DownloadModel>();
		for (DownloadModel downloadModel : downloadQueue) {
			if (downloadModel != null) {
				if (downloadModel.isWait() || downloadModel.isRun()) {
					runModels.add(downloadModel);
				}
				downloadModel.toPause(false);
				downloadModel.updateProvider();
			}
		}
		if (runModels.size() > 0) {
			if (handler == null) {
				// Created lazily with this manager as its callback, on the looper of the thread
				// that first calls this method.
				handler = new Handler(this);
			}
			// The message carries the recorded list, and handleMessage calls toNext on each of
			// those models 500 ms later.
			Message msg = handler.obtainMessage(RESTART, runModels);
			handler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Clears the type tag from the top 4 bits; only the low 4 bits of type survive the mask.
	 * Example: type 2 subtracts 0x2000000000000000.
	 */
	protected long extractId(long modelId, byte type) {
		return modelId - (((long) type << 60) & 0xf000000000000000L);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean success = false;
		switch (msg.what) {
		case RESTART:
			Vector<DownloadModel> runModels = (Vector<DownloadModel>) msg.obj;
			if (runModels != null) {
				for (DownloadModel downloadModel : runModels) {
					if (downloadModel != null) {
						downloadModel.toNext();
					}
				}
			}
			success = true;
			break;
		}
		return success;
	}
}
