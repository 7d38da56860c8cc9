/*
 * Shows a full-screen dialog that downloads one file through FileDownload, then either hands it to
 * the package installer or unpacks it where it was saved. The constructor splits its argument into
 * a URL and a file name. onCreate picks the save directory, calls notifyStart and starts the
 * download with this dialog as the listener. onDownloadFinish either launches ACTION_VIEW on an
 * APK or swaps the visible layer and starts an UnzipTask thread. That thread reports back only
 * through mHandler messages, so handleMessage does the follow-up UI work. Every failure ends in a
 * dialog whose OK button kills the process.
 */
package com.dx.xtol.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.dx.download.FileDownload;
import com.dx.download.multiplex.IDownloadListener;
import com.dx.util.Logger;
import com.dx.xtol.event.MainEventHandler;
import com.dx.xtol.uc.R;
import com.dx.xtol.uc.XTOL;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadDialog extends Dialog implements IDownloadListener, Handler.Callback {

    /**
     * Message codes that UnzipTask.run posts to mHandler and that handleMessage switches on.
     */
    private static final int MSG_UNZIP_FINISH = 1;
    private static final int MSG_UNZIP_ERROR = 2;
    ProgressBar mProgressBar;
    Handler mHandler;
    String mDownloadUrl;
    /**
     * Compared only with XTOL.DWL_UPDATE_APK; any other value makes the downloaded file be treated
     * as a zip archive to extract.
     */
    int mDownloadType;
    String mFileName;
    /**
     * Stays null if onCreate stops at the storage check; onDownloadFinish and handleMessage build
     * paths from it.
     */
    String mFilePath = null;
    View mInstallView;
    View mDownloadView;

    public DownloadDialog(Context context, final String url_name, int dType)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Splits at the last "|", so earlier bars stay in the URL: "x|y|f.zip" gives URL "x|y" and
        // name "f.zip". With no "|", lastIndexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        mDownloadUrl = url_name.substring(0, url_name.lastIndexOf("|"));
        mDownloadType = dType;
        mFileName = url_name.substring(url_name.lastIndexOf("|") + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("Benson", "[DownloadDialog] onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_download);
        mProgressBar = (ProgressBar) findViewById(R.id.download_progessbar);
        mInstallView = findViewById(R.id.layer_install);
        mDownloadView = findViewById(R.id.layer_download);
        // Handler(Callback) binds to the looper of the thread running onCreate, so messages sent
        // from the unzip thread are handled on that thread by handleMessage.
        mHandler = new Handler(this);
        // Paired with the notifyFinish calls in cancelDownload and in the error dialog's OK
        // handler.
        FileDownload.notifyStart();
        File file;
        // 类型 2 为 APK 下载，保存到 SD 卡
        if(mDownloadType == XTOL.DWL_UPDATE_APK)
        {
            String sdState = Environment.getExternalStorageState();
            // Without mounted external storage the error dialog appears, no download starts and
            // mFilePath stays null.
            if (!Environment.MEDIA_MOUNTED.equals(sdState))
            {
                onDownloadError(
                        "没有检测到SD卡",
                        0, -1);
                return;
            }

            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.xtol/download");
        }
        else
        {
            file = getContext().getFilesDir();
        }
        Logger.debug("Benson",
                "[DownloadDialog] download url:" + mDownloadUrl + ", mFileName:" + mFileName + ", SaveFilePath:"
                        + file.getPath());
        // Kept so onDownloadFinish can join it with mFileName to find the saved file.
        mFilePath = file.getPath();
        // Task index 0 is the same index that cancelDownload stops, and this dialog receives all
        // progress and finish callbacks.
        FileDownload.downloadFile(0, mDownloadUrl, mFilePath, mFileName, 0, null, DownloadDialog.this);
    }

    private void cancelDownload()
    {
        FileDownload.stopDownloadGameFile(0);
        FileDownload.notifyFinish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is intercepted; all other keys get the default Dialog handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            new AlertDialog.Builder(getContext()).setTitle("提示")
                    .setMessage("是否要取消下载?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK stops download 0 and ends the whole process; the negative button
                            // closes the prompt and leaves the download running.
                            cancelDownload();
                            // 退出程序
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).create().show();

            // Returning true keeps the default back handling from dismissing the dialog while the
            // prompt is shown.
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        Logger.debug("Benson", "[DownloadDialog] onStop");
        super.onStop();
    }

    @Override
    public void onDownloadStart(int processed_bytes) {

        Logger.info("Benson", "[DownloadDialog] onDownloadStart");

    }

    @Override
    public void onDownloadPause(int processed_bytes) {

        Logger.info("Benson", "[DownloadDialog] onDownloadPause");

    }

    @Override
    public void onDownloadWait(int processed_bytes) {

        Logger.info("Benson", "[DownloadDialog] onDownloadWait");

    }

    @Override
    public void onDownloadUpdate(int processed_bytes) {

        // The listener value is passed unscaled, so it must be in the same units as the progress
        // bar's maximum.
        mProgressBar.setProgress(processed_bytes);
    }

    @Override
    public void onDownloadSpeed(float speed) {

    }

    @Override
    public void onDownloadError(String errorReason, int error_type, int method_type) {

        Logger.info("Benson", "[DownloadDialog] onDownloadError");
        new AlertDialog.Builder(getContext()).setTitle("提示")
                .setMessage("下载出错, 请重新启动继续下载.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reports the finish to FileDownload before the process is killed.
                        FileDownload.notifyFinish();
                        // 退出程序
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).create().show();
    }

    @Override
    public void onDownloadCheckMD5Start() {

        Logger.info("Benson", "[DownloadDialog] onDownloadCheckMD5Start");
    }

    @Override
    public void onDownloadCheckMD5End(boolean isMD5Correct) {

        Logger.info("Benson", "[DownloadDialog] onDownloadCheckMD5End");

    }

    @Override
    public void onDownloadFinish(boolean isSuccess) {
        Logger.info("Benson", "[DownloadDialog] onDownloadFinish isSuccess : " + isSuccess + " mDownloadType:" + mDownloadType);
        // A failed download goes through the same error dialog as every other failure.
        if (!isSuccess)
        {
            onDownloadError("下载失败", 0, -1);
            return;
        }

        if(mDownloadType == XTOL.DWL_UPDATE_APK)
        {
            // Rebuilds the path the download was written to: mFilePath, then the separator, then
            // mFileName.
            File f = new File(mFilePath + File.separator + mFileName);
            Logger.info("Benson", "[DownloadDialog] install apk file : " + f.getPath());
            Intent intent = new Intent();
            // NEW_TASK lets startActivity launch the installer even when the context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            getContext().startActivity(intent);
        }
        else
        {
            // Hides the progress layer and shows the install layer while extraction runs on a
            // background thread, so the UI thread is not blocked.
            mDownloadView.setVisibility(View.INVISIBLE);
            mInstallView.setVisibility(View.VISIBLE);
            // The archive is extracted into its own directory, which is mFilePath.
            UnzipTask unzipTask = new UnzipTask(mFilePath + File.separator + mFileName);
            unzipTask.start();
        }
    }

    @Override
    public void onDownloadModelDelete(boolean isDeleted) {

        Logger.info("Benson", "[DownloadDialog] onDownloadModelDelete");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown message codes return false, which lets Handler fall back to its own
        // handleMessage.
        boolean ret = false;

        switch (msg.what)
        {
            case MSG_UNZIP_FINISH:
                // Both notifications get the directory with a trailing separator, so a save
                // directory "/d" is passed as "/d/".
                MainEventHandler.NotifyUpdateFilePath(mFilePath + File.separator);
                MainEventHandler.NotifyDownloadEnd(mFilePath + File.separator);
                dismiss();
                ret = true;
                break;
            case MSG_UNZIP_ERROR:
                onDownloadError("解压失败", 0, -1);
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * Extracts the downloaded archive off the UI thread and reports the outcome only through
     * mHandler.
     */
    class UnzipTask implements Runnable{
        String mZipFilePath;

        UnzipTask(String path)
        {
            mZipFilePath = path;
        }

        public void start()
        {
            // Each call creates and starts a new thread, so calling start twice would run two
            // extractions on the same file.
            Thread thread = new Thread(this);
            thread.start();
        }

        /**
         * 将Zip文件解压缩到其所在目录
         * @param file 待解压的Zip文件路径
         * @return 解压是否成功
         */
        public boolean unzip(String file)
        {
            Logger.debug("Benson", "unzip file=" + file);
            File f = new File(file);
            // A missing path or a directory returns false without logging; otherwise extraction
            // targets the zip's parent directory.
            if (f.exists() && f.isFile()) {
                String saveDirectory = f.getParent();
                return unzip(file, saveDirectory);
            } else {
                return false;
            }
        }

        /**
         * Resolves an entry name against the base directory and compares canonical paths. For
         * example, base "/d" with entry "../e" resolves to "/e" and throws. Appending the
         * separator to the prefix stops "/dx" from matching base "/d".
         */
        private File entryFile(String baseDir, String name) throws IOException
        {
            File target = new File(baseDir, name);
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry is outside of the target directory: " + name);
            }
            return target;
        }

        /**
         * Reads entries in archive order, creating directory entries and copying file entries in
         * 64 KiB chunks. An exception inside a file entry returns false at once and leaves the
         * entries already written on disk. Failures outside a file entry are caught by the outer
         * catch.
         */
        public boolean unzip(String zipFile, String saveDirectory)
        {
            Logger.debug("Benson", "-------unZipFile File Start-------");
            Logger.debug("Benson", "[unzip] file=" + zipFile + ",saveDirectoryPath=" + saveDirectory);
            boolean isSuccess = true;
            ZipInputStream inZip = null;
            FileInputStream fisZip = null;
            try {
                File unZipFile = new File(zipFile);
                if (unZipFile.exists() && unZipFile.isFile()) {
                    Logger.debug("Benson", "unZipFile length=" + unZipFile.length());


                    fisZip = new FileInputStream(unZipFile);
                    inZip = new ZipInputStream(fisZip);

                    // 尝试打开zipFile，不能打开时抛出异常
                    FileInputStream fisZipStream = new FileInputStream(unZipFile);
                    if (fisZipStream != null) {
                        fisZipStream.close();
                    }

                    File file;
                    ZipEntry zipEntry;

                    // 创建保存目录
                    File mSaveDirectory = new File(saveDirectory);
                    if (!mSaveDirectory.exists()) {
                        mSaveDirectory.mkdirs();
                    }

                    // 获取这个压缩文件的所有条目
                    while ((zipEntry = inZip.getNextEntry()) != null) {
                        if (zipEntry.isDirectory()) {
                            // 如果条目是一个目录，则创建该目录
                            String name = zipEntry.getName();
                            // Directory entries go through the same containment check. A failed
                            // mkdirs is only logged, and extraction continues.
                            file = entryFile(mSaveDirectory.getAbsolutePath(), name);
                            if (!file.exists()) {
                                if (!file.mkdirs()) {
                                    Logger.debug("Benson", "Create foler in " + file.getAbsolutePath() + " failed");
                                }
                            }
                            inZip.closeEntry();
                            Logger.debug("Benson", "UnZip folder : " + file.getPath());
                        } else {
                            FileOutputStream fos = null;
                            DataOutputStream dos = null;
                            try {
                                // 如果条目是一个文件，则创建该文件

                                // 文件如果在子目录中，创建相应的子目录
                                File myFile = entryFile(mSaveDirectory.getAbsolutePath(), zipEntry.getName());
                                // A file entry may sit under directories that never appear as
                                // separate entries, so missing parents are created here.
                                File parentDir = myFile.getParentFile();
                                if (parentDir != null) {//如果不是根目录
                                    if (!parentDir.exists()) {
                                        parentDir.mkdirs();
                                    }
                                }

                                // 初始化输出流
                                fos = new FileOutputStream(myFile);
                                dos = new DataOutputStream(fos);
                                byte[] b = new byte[65536];// 建立一个缓存区
                                int len = 0;// 读取输入流
                                // read returns -1 at the end of the current entry, not the end of
                                // the archive.
                                while ((len = inZip.read(b)) != -1) {
                                    dos.write(b, 0, len);
                                }
                                inZip.closeEntry();// 关闭文件条目
                                Logger.debug("Benson", "UnZip file : " + myFile.getPath());
                            } catch (Exception ex) {
                                Logger.debug("Benson", "unzip error. file:" + zipEntry.getName());
                                Logger.error("Benson", "", ex);
                                // Returning here still runs this finally and the outer finally, so
                                // the output streams and the zip streams are closed.
                                return false;
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (Exception ex) {
                                    }
                                }
                                if (dos != null) {
                                    try {
                                        dos.close();
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A zip path that is missing or is not a file gives false without opening
                    // anything.
                    isSuccess = false;
                }
            } catch (Exception ex) {
                Logger.debug("Benson", "unzip error.");
                Logger.error("Benson", "", ex);
                isSuccess = false;
            } finally {
                Logger.debug("Benson", "-------unZipFile File End-------");
                // inZip is only non-null after fisZip was opened, so fisZip is non-null when it is
                // closed here.
                if (inZip != null) {
                    try {
                        inZip.close();
                        fisZip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // True only if the archive existed and every entry was extracted.
            return isSuccess;

        }

        @Override
        public void run() {
            boolean isSuccess = unzip(mZipFilePath);

            // delete zip file
            File file = new File(mZipFilePath);
            // The zip is deleted whether or not extraction succeeded, so after a failure the file
            // has to be downloaded again.
            if (file.exists())
            {
                file.delete();
            }

            // Posts the result to the handler thread after 100 ms. handleMessage then either
            // notifies MainEventHandler and dismisses, or shows the error dialog, so no UI work is
            // done on this thread.
            mHandler.sendEmptyMessageDelayed(isSuccess ? MSG_UNZIP_FINISH : MSG_UNZIP_ERROR, 100);
        }
    }
}
