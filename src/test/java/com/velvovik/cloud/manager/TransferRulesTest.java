/*
 * Exercises the app's upload and download transfer paths against an in-process test server whose
 * state is read and seeded directly. Upload tests wrap the server's own upload handler to record
 * each part's range header, in arrival order, into a shared list, and sometimes to corrupt or
 * refuse one part once. Each test then polls the server state until a file is committed, or polls
 * the local cache, before asserting. Download tests either prefill a partial temp file or make the
 * first blob request fail, and then check that the cached copy ends up byte-identical to the
 * server's blob.
 */
package com.velvovik.cloud.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.ServerTestBase;
import com.velvovik.cloud.activitys.FileDownloadNetworkChangeDialogActivity;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileData3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Handler;
import standin.Req;
import standin.Resp;
import standin.State;

/** The rules the transfers rest on: parts, CRC, the resume offset, 409, Range resume, the queue. */
public class TransferRulesTest extends ServerTestBase {

    /**
     * Part size the upload is expected to use; ranges are inclusive, so a 600000-byte file splits
     * into 0-262143, 262144-524287 and 524288-599999.
     */
    private static final int PART = 262144;

    /**
     * Ranges in the order the upload host received them. The handler adds to it under its own
     * lock, since it runs on server threads. JUnit makes a fresh test instance per test, so the
     * list starts empty each time.
     */
    private final List<String> ranges = new ArrayList<String>();

    @org.junit.Before
    public void log() {
        // Sends Robolectric's log output to standard out so app logs show in test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /**
     * Writes size pseudo-random bytes into external storage, seeded by the name's hash, so a given
     * name always yields the same content.
     */
    private File local(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** Queues the upload of the file into the folder, as the upload list does for each waiting file. */
    private void upload(File file, String folder) {
        // The remote path is plain concatenation, so the folder must end with "/".
        CloudApi.getInstance().enqueueUpload(1, folder + file.getName(), Uri.fromFile(file), file.length(), 0, "", 0L);
    }

    /**
     * Hashes the local file with SHA-1, then polls until the server's node at that path on mount 1
     * carries the same hash. It locks the server state because server threads change it.
     */
    private void waitForCommit(final String path, final File file) throws Exception {
        final String hash = State.sha1(Files.readAllBytes(file.toPath()));
        waitUntil("commit of " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.getState()) {
                    State.Node node = server.getState().node(1, path);
                    return node != null && hash.equals(node.filehash);
                }
            }
        });
    }

    /** Sees every part the upload host gets, and can spoil one on the way as a bad line would. */
    private void watchParts(final String spoilRange) throws Exception {
        watchParts(spoilRange, null);
    }

    /** As above; given an answer, the host answers the part of that range once with it instead. */
    private void watchParts(final String range, final Resp answer) throws Exception {
        // The original handler is taken before the wrapper is added, so the wrapper can pass each
        // request on to it.
        final Handler upload = handlerOf("/upload/");
        server.addPrefix("/upload/upload_part", new Handler() {
            // Set after the first matching part, so a resent part of the same range reaches the
            // original handler unchanged.
            private boolean spoiled;

            @Override
            public Resp handle(Req req) throws Exception {
                String sent = req.headers.get("x-gk-upload-range");
                synchronized (ranges) {
                    ranges.add(sent);
                }
                // With a null range, String.equals(null) is false, so every part just passes
                // through and is recorded.
                if (sent.equals(range) && !spoiled) {
                    spoiled = true;
                    if (answer != null) {
                        return answer;
                    }
                    // XOR with 0x55 always changes the byte, so the stored bytes no longer match
                    // what the client computed for this part; the body must be longer than 10
                    // bytes.
                    req.body[10] ^= 0x55;
                }
                return upload.handle(req);
            }
        });
    }

    /** The stand-in's own handler of a path prefix. */
    @SuppressWarnings("unchecked")
    private Handler handlerOf(String prefix) throws Exception {
        // getDeclaredField looks only at the server's runtime class, so the map must be declared
        // there and not inherited.
        Field field = server.getClass().getDeclaredField("prefixes");
        field.setAccessible(true);
        return ((Map<String, Handler>) field.get(server)).get(prefix);
    }

    @Test
    public void sendsPartsWithTheirRangesAndResendsAPartThatFailsItsCrc() throws Exception {
        signIn("alice@example.com", "alice-password");
        watchParts("262144-524287");
        File file = local("parts.bin", 600000);
        upload(file, "Reports/");
        waitForCommit("Reports/parts.bin", file);
        // The second range appears twice: its first copy was spoiled and the client sent it again.
        assertEquals(Arrays.asList("0-262143", "262144-524287", "262144-524287", "524288-599999"), ranges);
    }

    @Test
    public void aPartAnsweredWithAServerErrorIsSentAgainWithItsOwnBytes() throws Exception {
        signIn("alice@example.com", "alice-password");
        // Only the first send of the second part gets the error answer; the resend goes to the
        // real host.
        watchParts("262144-524287", Resp.error(50300, "Service unavailable"));
        File file = local("busy.bin", 900000);
        byte[] data = Files.readAllBytes(file.toPath());
        upload(file, "Reports/");
        waitForCommit("Reports/busy.bin", file);
        // The committed blob must equal the local bytes, proving the resent part carried its own
        // range's data.
        assertArrayEquals(data, server.getState().blob(State.sha1(data)));
        // 900000 bytes give four parts; the last runs from 786432 to 899999.
        assertEquals(Arrays.asList("0-262143", "262144-524287", "262144-524287", "524288-786431", "786432-899999"), ranges);
    }

    @Test
    public void fiftyFilesQueuedAtOnceAllReachTheServerAndThePassEnds() throws Exception {
        // All fifty files have identical content, so the server must still record each path
        // separately.
        ArrayList<FileData> files = new ArrayList<FileData>();
        for (int i = 0; i < 50; i++) {
            File file = new File(Environment.getExternalStorageDirectory(), "copy" + i + ".txt");
            Files.write(file.toPath(), "The same short note.\n".getBytes("UTF-8"));
            files.add(new FileData(file.getName(), file.length(), file.getPath(), false, file.lastModified()));
        }
        new FileUploader<FileData>(files, signIn("alice@example.com", "alice-password")).start(false, "Reports/", 1);
        // Taken right after start, so this is the dialog the uploader showed, which must close
        // when the pass ends.
        final Dialog preparing = ShadowDialog.getLatestDialog();
        final State st = server.getState();
        waitUntil("the files on the server and the preparing dialog closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (st) {
                    // Expects the fifty new files plus one more entry already under Reports.
                    return !preparing.isShowing() && st.children(1, "Reports").size() == 1 + 50;
                }
            }
        });
    }

    @Test
    public void resumesFromTheOffsetTheServerHolds() throws Exception {
        signIn("alice@example.com", "alice-password");
        watchParts(null);
        File file = local("resume.bin", 700000);
        byte[] data = Files.readAllBytes(file.toPath());
        State st = server.getState();
        // Seeds a pending file and an open session under the server lock, as if the first part had
        // already arrived.
        synchronized (st) {
            // an earlier run sent the first part before the app was stopped
            State.Pending p = new State.Pending();
            p.pathhash = st.newPathHash(1, "Reports/resume.bin");
            p.mount = 1;
            p.fullpath = "Reports/resume.bin";
            p.filehash = State.sha1(data);
            p.filesize = data.length;
            // Ties the session to the signed-in member, so the client's session lookup can find
            // it.
            p.member = server.memberOfToken(CloudApi.getInstance().getToken());
            st.pending.put(p.pathhash, p);
            State.Session s = new State.Session();
            s.id = "earlier";
            s.pathhash = p.pathhash;
            s.filename = "resume.bin";
            s.filehash = p.filehash;
            s.filesize = p.filesize;
            s.mount = 1;
            s.member = p.member;
            // Tells the client the server already holds 262144 bytes, so sending should start at
            // that offset.
            s.received = PART;
            st.sessions.put(s.id, s);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            sent.write(data, 0, PART);
            // Holds the first part's bytes so the committed blob covers all 700000 bytes and
            // matches the file's hash.
            st.sessionData.put(s.id, sent);
        }
        upload(file, "Reports/");
        waitForCommit("Reports/resume.bin", file);
        // The first range is absent because the client resumed at the offset instead of resending
        // from zero.
        assertEquals(Arrays.asList("262144-524287", "524288-699999"), ranges);
    }

    @Test
    public void aPausedQueueSendsNothingUntilResumedAndACancelAbortsTheSession() throws Exception {
        signIn("alice@example.com", "alice-password");
        watchParts(null);
        TaskQueue queue = GKApplication.getInstance().getUploadQueue();
        // While paused, the upload may open a session but must send no parts.
        queue.pause();
        File first = local("first.bin", 300000);
        upload(first, "Reports/");
        waitUntil("upload session", sessionFor("Reports/first.bin", true));
        assertEquals(0, ranges.size());
        queue.resume();
        waitForCommit("Reports/first.bin", first);

        queue.pause();
        File second = local("second.bin", 300000);
        upload(second, "Reports/");
        waitUntil("upload session", sessionFor("Reports/second.bin", true));
        // Cancels the second file while the queue is still paused, before any part of it is sent.
        DownloadManager.getInstance().cancelTask(app, "Reports/second.bin", 1);
        waitUntil("aborted session", sessionFor("Reports/second.bin", false));
        queue.resume();
        // Only the first file's two parts (300000 bytes: 0-262143 and 262144-299999) were ever
        // sent.
        assertEquals(Arrays.asList("0-262143", "262144-299999"), ranges);
        assertNull(server.getState().node(1, "Reports/second.bin"));
    }

    /**
     * The callable returns present when a session exists whose pending entry has this path, and
     * !present when none does. With present false, waiting ends once the session is gone.
     */
    private Callable<Boolean> sessionFor(final String path, final boolean present) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                State st = server.getState();
                synchronized (st) {
                    for (State.Session s : st.sessions.values()) {
                        State.Pending p = st.pending.get(s.pathhash);
                        if (p != null && p.fullpath.equals(path)) {
                            return present;
                        }
                    }
                    return !present;
                }
            }
        };
    }

    @Test
    public void aDownloadResumesWithARangeFromThePartialFile() throws Exception {
        signIn("alice@example.com", "alice-password");
        FileData3 file = CloudApi.getInstance().fetchFileInfo("Documents/notes.md", 1, "");
        final byte[] content = server.getState().blob(file.getFilehash());
        // The partial download lives at a temp path keyed by the file hash; its first 20 bytes are
        // prefilled here.
        File partial = new File(AppSettings.getTempCacheDir(file.getFilehash()));
        partial.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(partial);
        out.write(content, 0, 20);
        out.close();

        FileOpener.getInstance().cacheFile(app, file);
        // Passes only if the client fetched the rest and joined it to the 20 bytes already on
        // disk.
        assertCachedCopy(file, content);
    }

    @Test
    public void aDownloadAnsweredWithAServerErrorStaysPendingAndIsFetchedWholeWhenTheNetworkReturns() throws Exception {
        signIn("alice@example.com", "alice-password");
        final FileData3 file = CloudApi.getInstance().fetchFileInfo("Documents/notes.md", 1, "");
        final byte[] content = server.getState().blob(file.getFilehash());
        final Handler blob = handlerOf("/blob/");
        final AtomicBoolean failed = new AtomicBoolean();
        server.addPrefix("/blob/", new Handler() {
            @Override
            public Resp handle(Req req) throws Exception {
                // getAndSet returns false only on the first call, so exactly one blob request gets
                // the error answer and later ones are served.
                return failed.getAndSet(true) ? blob.handle(req) : Resp.error(50300, "Service unavailable");
            }
        });

        FileOpener.getInstance().cacheFile(app, file);
        waitUntil("answered download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the failure has been served and the download queue has nothing left
                // to run.
                return failed.get() && !GKApplication.getInstance().getDownloadQueue().hasPendingTasks();
            }
        });
        Cursor row = DownloadManager.getInstance().queryDownload(app, file.getFullpath(), 1);
        row.moveToFirst();
        assertEquals(DownloadManager.STATUS_PENDING, row.getInt(row.getColumnIndex("status")));
        row.close();
        // After the failed attempt, no cached copy may exist under the final local path.
        assertFalse(new File(CloudHelper.getLocalPath(file.getFilehash(), file.getFilename())).exists());

        // Reporting Wi-Fi as connected is expected to retry the pending download and fetch it
        // whole.
        connect(ConnectivityManager.TYPE_WIFI);
        assertCachedCopy(file, content);
    }

    /** Waits until the file's cached copy is whole, and compares its plain bytes with the server's. */
    private void assertCachedCopy(final FileData3 file, byte[] content) throws Exception {
        waitUntil("cached copy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the cache check accepts the file at its listed hash, size and name.
                return CloudHelper.isFileCached(file.getFilehash(), file.getFilesize(), file.getFilename());
            }
        });
        File plain = new File(app.getCacheDir(), "plain");
        FileMover.getInstance().copyFile(new File(CloudHelper.getLocalPath(file.getFilehash(), file.getFilename())), plain);
        assertArrayEquals(content, Files.readAllBytes(plain.toPath()));
    }

    @Test
    public void switchingToMobileDataWithMoreThanFiveMegabytesToFetchAsksFirst() throws Exception {
        signIn("alice@example.com", "alice-password");
        // 6 * 1024 * 1024 = 6291456 bytes, over the five-megabyte threshold named by the test.
        byte[] data = new byte[6 * 1024 * 1024];
        new Random(6).nextBytes(data);
        State st = server.getState();
        synchronized (st) {
            st.putBlob(data);
            st.commitFile(1, "Reports/film.bin", State.sha1(data), data.length, 1, "create", 0);
        }
        // Pausing keeps the download queued, so bytes are still left to fetch when the network
        // changes.
        GKApplication.getInstance().pauseDownloadTasks();
        FileOpener.getInstance().cacheFile(app, CloudApi.getInstance().fetchFileInfo("Reports/film.bin", 1, ""));

        // Wi-Fi first, so the next call is a switch from Wi-Fi to mobile data.
        connect(ConnectivityManager.TYPE_WIFI);
        connect(ConnectivityManager.TYPE_MOBILE);
        Intent ask = waitForStart(FileDownloadNetworkChangeDialogActivity.class);
        // The dialog's extra must carry the whole remaining size, here all 6291456 bytes.
        assertEquals(data.length, ask.getLongExtra("file_cache_size", 0));
        // Resumes the download tasks paused above.
        GKApplication.getInstance().resumeDownloadTasks();
    }

    /**
     * Makes the given network type the active one, broadcasts the connectivity change, and idles
     * the main looper so registered receivers run before returning.
     */
    private void connect(int type) throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
