/*
 * Receives the course of a download: start or wait, pause, percent updates, the MD5 check, then
 * finish or error, and deletion. In onDownloadError the second argument carries the percent
 * reached.
 */
package com.dx.download.multiplex;

/**
 * What a download reports, on the main thread. The int arguments are percents.
 */
public interface IDownloadListener {
	void onDownloadStart(int processed_bytes);

	void onDownloadPause(int processed_bytes);

	void onDownloadWait(int processed_bytes);

	void onDownloadUpdate(int processed_bytes);

	void onDownloadSpeed(float speed);

	void onDownloadError(String errorReason, int error_type, int method_type);

	void onDownloadCheckMD5Start();

	void onDownloadCheckMD5End(boolean isMD5Correct);

	void onDownloadFinish(boolean isSuccess);

	void onDownloadModelDelete(boolean isDeleted);
}
