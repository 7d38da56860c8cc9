/*
 * Runs the download stack end to end under Robolectric against a real HTTP server on loopback.
 * XTOL.showDownloadView covers resource zips and APKs, and DownloadManager is called directly for
 * pause, resume, restore and size checks. Each test starts a fresh XTOL activity and resets the
 * game's event handler, and finish closes the shared FileDownload queue. waitFor pumps the main
 * looper, so posted listener calls actually run while the worker threads make progress.
 */
package com.dx.download.multiplex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import com.dx.download.FileDownload;
import com.dx.xtol.uc.R;
import com.dx.xtol.uc.XTOL;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import libgame.ShadowMainEventHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The alert text that every failing download must show, compared exactly.
     */
    private static final String DOWNLOAD_ERROR = "下载出错, 请重新启动继续下载.";
    // A small file server on loopback. With a gate, a whole-file answer stops halfway until it opens;
    // with cut, it ends there.
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private static volatile CountDownLatch gate;
    private static volatile boolean cut;
    /**
     * Range header of the latest request, or null when none was sent.
     */
    private static volatile String lastRange;
    private static HttpServer server;

    private final List<String> events = new ArrayList<>();
    /**
     * Records each callback as its name plus its arguments, for example onDownloadPause[50].
     */
    private final IDownloadListener listener = (IDownloadListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { IDownloadListener.class }, (proxy, method, args) -> {
                events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });
    private XTOL xtol;
    private String dir;

    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a request held at the gate from blocking the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            String range = lastRange = exchange.getRequestHeaders().getFirst("Range");
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Drops every non-digit, so bytes=32768- gives 32768; only open-ended ranges parse
            // this way.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Only whole-file answers are split: 64 KiB with a gate sends its first 32768 bytes
            // and then waits.
            int half = range == null && (gate != null || cut) ? body.length / 2 : 0;
            // The declared length is what remains after the offset, for example 32768 for
            // bytes=32768- of 64 KiB.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, half);
                out.flush();
                // Closing after half leaves the client short of the declared length.
                if (cut) {
                    return;
                }
                if (half > 0) {
                    // Waits at most 10 s, so a gate that is never opened does not hold the server
                    // forever.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, from + half, body.length - from - half);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @Before
    public void start() {
        ShadowMainEventHandler.reset();
        served.clear();
        gate = null;
        cut = false;
        // setup runs create, start and resume, so each test gets a live XTOL.
        xtol = Robolectric.buildActivity(XTOL.class).setup().get();
        dir = xtol.getFilesDir().getPath();
    }

    @After
    public void finish() {
        // Releases FileDownload's shared manager between tests.
        FileDownload.notifyFinish();
    }

    private static String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded by size, so the same size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds. Each round advances the main looper 10 ms so posted
        // callbacks run, then sleeps 10 ms so worker threads can move.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static boolean downloadErrorShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert counts, and only when it carries exactly the error text.
        return alert != null && DOWNLOAD_ERROR.equals(shadowOf(alert).getMessage());
    }

    private byte[] saved(String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private static byte[] zipOf(String name, byte[] data) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        return zip.toByteArray();
    }

    @Test
    public void resourceZipIsUnpackedIntoTheFilesDirAndTheGameTold() throws Exception {
        served.put("/res.zip", zipOf("res/a.txt", "a".getBytes()));
        xtol.showDownloadView(url("/res.zip"), "res.zip", XTOL.DWL_ALL_RES);
        waitFor(() -> ShadowMainEventHandler.downloadEndPath != null);

        // The files dir with a trailing separator is both the end path and the resource path.
        assertEquals(dir + File.separator, ShadowMainEventHandler.downloadEndPath);
        assertEquals(dir + File.separator, ShadowMainEventHandler.resPath);
        assertEquals("a", new String(saved("res/a.txt")));
        // The archive itself is gone once it has been unpacked.
        assertFalse(new File(dir, "res.zip").exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress bar reached 100 and the dialog has closed.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progessbar)).getProgress());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingFileShowsTheErrorDialog() throws Exception {
        // The server answers 404 for an unknown path.
        xtol.showDownloadView(url("/none.zip"), "none.zip", XTOL.DWL_ALL_RES);
        waitFor(DownloadTest::downloadErrorShown);
    }

    @Test
    public void brokenZipIsAnErrorAndTheGameIsNotTold() throws Exception {
        byte[] zip = zipOf("res/a.txt", randomBytes(3000));
        // Half a zip lacks its central directory, so unpacking fails even though the download
        // itself completed.
        served.put("/res.zip", Arrays.copyOf(zip, zip.length / 2));
        xtol.showDownloadView(url("/res.zip"), "res.zip", XTOL.DWL_ALL_RES);
        waitFor(DownloadTest::downloadErrorShown);
        assertNull(ShadowMainEventHandler.downloadEndPath);
    }

    @Test
    public void apkGoesToTheSdCardAndIsInstalledAndNoSdCardIsAnError() throws Exception {
        byte[] apk = randomBytes(3000);
        served.put("/game.apk", apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        xtol.showDownloadView(url("/game.apk"), "game.apk", XTOL.DWL_UPDATE_APK);
        waitFor(() -> shadowOf(xtol).peekNextStartedActivity() != null);

        Intent install = shadowOf(xtol).getNextStartedActivity();
        // APKs go to .xtol/download on external storage, and the install intent points at that
        // file.
        File file = new File(Environment.getExternalStorageDirectory(), ".xtol/download/game.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // With storage removed, the same request must end in the error alert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        xtol.showDownloadView(url("/game.apk"), "game.apk", XTOL.DWL_UPDATE_APK);
        waitFor(DownloadTest::downloadErrorShown);
    }

    @Test
    public void cutApkDownloadIsAnErrorAndNotInstalled() throws Exception {
        served.put("/game.apk", randomBytes(3000));
        // The server stops after 1500 of the 3000 bytes, so the file must not count as complete.
        cut = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        xtol.showDownloadView(url("/game.apk"), "game.apk", XTOL.DWL_UPDATE_APK);
        waitFor(DownloadTest::downloadErrorShown);
        assertNull(shadowOf(xtol).peekNextStartedActivity());
    }

    @Test
    public void stoppedDownloadIsPausedAndResumesToTheServersBytes() throws Exception {
        // With a gate, the server pauses at 32768 of 65536 bytes, so progress stops at exactly 50.
        byte[] big = randomBytes(64 * 1024);
        served.put("/big", big);
        gate = new CountDownLatch(1);
        DownloadManager manager = new DownloadManager();
        manager.initAllTasks();
        // Size 0 lets the model learn 65536 from the 200 answer; a null md5 skips the check.
        manager.addDonwloadTask(1, url("/big"), dir, "big.bin", 0, null, (byte) 0, listener);
        waitFor(() -> events.contains("onDownloadUpdate[50]"));

        // The task is still blocked at the gate; after the stop, its next write is refused.
        assertTrue(manager.stopDownload(1));
        events.clear();
        // The listener is expected to hear the current state again, a pause at 50.
        assertTrue(manager.requestDownloadState(1, listener));
        assertEquals("[onDownloadPause[50]]", events.toString());

        // The old connection may now finish, but its chunks no longer reach the file;
        // downloadingNextAction starts a new task.
        gate.countDown();
        manager.downloadingNextAction(1);
        waitFor(() -> events.contains("onDownloadFinish[true]"));
        // The new request asked for the bytes after the 32768 already saved.
        assertEquals("bytes=32768-", lastRange);
        assertArrayEquals(big, saved("big.bin"));
    }

    @Test
    public void storedQueueIsRestoredByANewManager() throws Exception {
        DownloadManager first = new DownloadManager();
        first.initAllTasks();
        first.addDonwloadTask(2, url("/later"), dir, "later.bin", 0, null, (byte) 0, listener);
        // /later is not served yet, so the first try fails on a 404 and ends in error.
        waitFor(() -> first.getAllTasks().get(0).isError());
        // The queue, error entry included, is stored for the next manager.
        first.notifyFinish();

        DownloadManager second = new DownloadManager();
        second.initAllTasks();
        assertEquals(url("/later"), second.getAllTasks().get(0).getInitDownloadUrl());
        byte[] later = randomBytes(5000);
        served.put("/later", later);
        // The same id and URL again, now with the file served.
        second.addDonwloadTask(2, url("/later"), dir, "later.bin", 0, null, (byte) 0, listener);
        waitFor(() -> events.contains("onDownloadFinish[true]"));
        assertArrayEquals(later, saved("later.bin"));
        // The finished entry is expected to be gone, as an empty list in a fresh manager shows.
        assertTrue(new DownloadManager().getAllTasks().isEmpty());
    }

    @Test
    public void wrongSizeStaysQueuedAndANewUrlOrADeleteDropsTheFile() throws Exception {
        byte[] a = randomBytes(4000);
        byte[] b = randomBytes(3000);
        served.put("/a", a);
        served.put("/b", b);
        DownloadManager manager = new DownloadManager();
        manager.initAllTasks();
        // One byte more than is served: the size check fails, onDownloadFinish[false] follows, and
        // the entry stays queued.
        manager.addDonwloadTask(3, url("/a"), dir, "c.bin", a.length + 1, null, (byte) 0, listener);
        waitFor(() -> events.contains("onDownloadFinish[false]"));
        assertEquals(1, manager.getAllTasks().size());

        // The same id with another URL and no size: b is downloaded into c.bin, and the entry then
        // leaves the queue.
        manager.addDonwloadTask(3, url("/b"), dir, "c.bin", 0, null, (byte) 0, listener);
        waitFor(() -> events.contains("onDownloadFinish[true]"));
        assertArrayEquals(b, saved("c.bin"));
        assertTrue(manager.getAllTasks().isEmpty());

        events.clear();
        // A second size mismatch, this time removed with deleteDownloadFile.
        manager.addDonwloadTask(4, url("/a"), dir, "d.bin", a.length + 1, null, (byte) 0, listener);
        waitFor(() -> events.contains("onDownloadFinish[false]"));
        manager.deleteDownloadFile(4, listener);
        assertFalse(new File(dir, "d.bin").exists());
        assertTrue(manager.getAllTasks().isEmpty());
        // The delete reaches storage too.
        assertTrue(new DownloadManager().getAllTasks().isEmpty());
    }
}
