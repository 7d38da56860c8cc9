/*
 * Downloads one model on its own thread. It connects, asks for the bytes past what the file
 * already holds, streams chunks through DownloadModel.write, and checks an optional MD5. run
 * always hands the slot back through releaseDownloadTask. Only after that, and only for a download
 * that ended while the model still owned it, does it call procFinised.
 */
package com.dx.download.multiplex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The worker of one model: fetches its URL into its file, resuming a partial file with a Range
 * request, until the model stops running it.
 */
public class FileDownloadTask extends Thread {
	private final DownloadModel model;

	public FileDownloadTask(DownloadModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		DownloadManager manager = model.getManager();
		boolean finished = false;
		try {
			finished = download();
		} catch (IOException e) {
			model.toError(this, e.toString());
		} finally {
			// In finally so that a failed or stopped task frees its slot as well.
			manager.releaseDownloadTask(this);
		}
		if (finished) {
			manager.procFinised(model);
		}
	}

	private boolean download() throws IOException {
		long offset = model.downloadedSize;
		File file = model.getSaveFile();
		file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(model.getInitDownloadUrl()).openConnection();
		if (offset > 0) {
			conn.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK) {
			// A 200 means the whole file is coming, so writing restarts at 0 and the file is
			// truncated.
			offset = 0;
		} else if (code != HttpURLConnection.HTTP_PARTIAL) {
			throw new IOException("HTTP " + code + " " + model.getInitDownloadUrl());
		}
		model.onConnected(offset, conn.getContentLengthLong());
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, offset > 0)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (!model.write(this, out, buffer, count)) {
					// A refused write means the model was paused, deleted or handed to another
					// task; run then reports no finish.
					return false;
				}
			}
		}
		String md5 = model.getCfgFileMD5();
		if (md5 != null) {
			model.notifyListener(IDownloadListener::onDownloadCheckMD5Start);
			// Compared ignoring case against the lowercase hex digest.
			final boolean correct = md5.equalsIgnoreCase(md5Of(file));
			model.notifyListener(l -> l.onDownloadCheckMD5End(correct));
			if (!correct) {
				throw new IOException("MD5 mismatch " + file);
			}
		}
		// A pause that arrives after the last chunk still cancels the finish.
		return model.isRunBy(this);
	}

	private static String md5Of(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			// %032x keeps the leading zeros that BigInteger drops, so the text is always 32
			// digits.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
