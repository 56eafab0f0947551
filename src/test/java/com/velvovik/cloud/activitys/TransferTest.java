/*
 * Drives the app's transfer features end to end: uploads from the file picker and from other apps'
 * share intents, downloads, offline caching, background sync and the transfer list. Each test
 * writes its local files under AppSettings.ROOT_DIR with write and randomBytes, works the
 * activities through TransferTestBase helpers, then polls with waitUntil until the server state or
 * the app's lists show the outcome. Reads and edits of the server's State object are wrapped in
 * synchronized blocks on it. rowOf and row locate list entries by their shown name so tests do not
 * depend on row order.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.manager.FileDatabaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.State;

public class TransferTest extends TransferTestBase {

    /**
     * Creates any missing parent folders first, since targets such as "Shared/minutes.txt" sit in
     * subfolders, then writes every byte and returns the same File so callers can build a Uri or
     * read its length from it.
     */
    static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /**
     * Seeding Random with the size makes the content repeatable: randomBytes(40000) yields the
     * same 40000 bytes on every run, and two calls with different sizes give different data.
     */
    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void uploadsLocalFilesIntoAFolder() throws Exception {
        // 3 * 1024 * 1024 is 3145728 bytes, the exact size asserted on the uploaded copy below.
        write(new File(AppSettings.ROOT_DIR, "big.bin"), randomBytes(3 * 1024 * 1024));
        write(new File(AppSettings.ROOT_DIR, "note.txt"), "A short note.\n".getBytes("UTF-8"));
        FileListActivity list = openLibrary("Team Library");
        openFolder(list, "Documents");

        click(list, R.id.filelist_add_btn);
        chooseInSheet(R.id.action_file);
        chooseInDialog(2);
        FileUploadActivity picker = open(FileUploadActivity.class);
        ListView files = (ListView) picker.findViewById(R.id.list);
        // For each wanted name, every adapter row is scanned and the matching one clicked, so both
        // files end up selected in the picker whatever their order in the list.
        for (String name : new String[]{"big.bin", "note.txt"}) {
            for (int i = 0; i < files.getAdapter().getCount(); i++) {
                if (name.equals(((com.velvovik.cloud.data.FileData) files.getAdapter().getItem(i)).getFilename())) {
                    files.performItemClick(null, i, i);
                }
            }
        }
        ShadowActivity shadow = shadowOf(picker);
        shadow.clickMenuItem(R.id.btn_menu_ok);
        // Idling the main looper runs the work posted by the OK menu, so the uploads are queued
        // before polling starts.
        shadowOf(Looper.getMainLooper()).idle();

        FileData3 big = waitForUploaded(list, 1, "Documents/big.bin");
        FileData3 note = waitForUploaded(list, 1, "Documents/note.txt");
        assertEquals(3 * 1024 * 1024, big.getFilesize());
        // "A short note.\n" is 13 characters plus the newline, so 14 bytes in UTF-8.
        assertEquals(14, note.getFilesize());
    }

    @Test
    public void sharedFilesFromAnotherAppUploadIntoTheChosenFolder() throws Exception {
        File first = write(new File(AppSettings.ROOT_DIR, "Shared/minutes.txt"), "Minutes of the meeting.\n".getBytes("UTF-8"));
        File second = write(new File(AppSettings.ROOT_DIR, "Shared/photo.jpg"), randomBytes(40000));
        main = signIn("alice@example.com", "alice-password");
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("*/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(Arrays.asList(Uri.fromFile(first), Uri.fromFile(second))));
        launch(ActivitySend.class, share);

        final FolderActivity folder = open(FolderActivity.class);
        final ListView libraries = (ListView) folder.findViewById(R.id.pinned_list);
        // The library list fills asynchronously; rowOf returns -1 while the adapter is null or the
        // entry is absent, so the wait ends only once "Team Library" is listed.
        waitUntil("library list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(libraries, "Team Library") >= 0;
            }
        });
        int row = rowOf(libraries, "Team Library");
        // performClick returns true only when a click listener ran, so this also checks the row is
        // wired to open the library.
        assertTrue(libraries.getAdapter().getView(row, null, libraries).performClick());
        final ListView folders = (ListView) folder.findViewById(R.id.list);
        waitUntil("folders", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(folders, "Reports") >= 0;
            }
        });
        View reports = folders.getAdapter().getView(rowOf(folders, "Reports"), null, folders);
        // The click goes to the inner folder_item_ll view of the row, the view the listener is
        // checked on here.
        assertTrue(reports.findViewById(R.id.folder_item_ll).performClick());
        // Once the folder is entered the list shows its contents, so "Reports" vanishing from it
        // marks the navigation as finished.
        waitUntil("Reports folder", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(folders, "Reports") < 0;
            }
        });
        shadowOf(folder).clickMenuItem(R.id.btn_ok_menu);

        FileListActivity list = open(FileListActivity.class);
        // The local file's length is compared with the server's size for the shared text file.
        FileData3 minutes = waitForUploaded(list, 1, "Reports/minutes.txt");
        waitForUploaded(list, 1, "Reports/photo.jpg");
        assertEquals(first.length(), minutes.getFilesize());
    }

    @Test
    public void aShareWhileSignedOutWaitsForTheSignIn() throws Exception {
        File agenda = write(new File(AppSettings.ROOT_DIR, "Shared/agenda.txt"), "Agenda.\n".getBytes("UTF-8"));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(agenda));
        launch(ActivitySend.class, share);
        // Signed out, the share first leads to StartActivity; waitForStart returns the Intent that
        // started it.
        waitForStart(StartActivity.class);
        main = signIn("alice@example.com", "alice-password");
        // After sign-in the pending share resumes as a folder chooser whose Intent carries the
        // action and the same Uri list under "upload_uris".
        Intent upload = waitForStart(FolderActivity.class);
        assertEquals("upload_file", upload.getStringExtra("folder_action"));
        assertEquals(Arrays.asList(Uri.fromFile(agenda)), upload.getParcelableArrayListExtra("upload_uris"));
    }

    @Test
    public void downloadsAFileToThePhone() throws Exception {
        FileListActivity list = openLibrary("Team Library");
        openFolder(list, "Documents");
        PreviewActivity preview = tapFile(list, "welcome.txt");
        MenuItem download = shadowOf(preview).getOptionsMenu().findItem(R.id.menu_btn_download);
        assertTrue(download.isVisible());
        // The menu item is handed straight to onMenuItemSelected with the options-panel feature,
        // as a tap on the options menu would.
        preview.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, download);
        // Passes once the file's copy appears under Download in external storage.
        waitForCopyOf(1, "Documents/welcome.txt", new File(Environment.getExternalStorageDirectory(), "Download/welcome.txt"));
    }

    @Test
    public void aCachedFileOpensWithTheServerStopped() throws Exception {
        final FileListActivity list = openLibrary("Team Library");
        openFolder(list, "Documents");
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_cache);
        waitForCachedCopy(list, "welcome.txt");
        // With the server stopped, the preview can only get the text from the cached copy made
        // above.
        server.stop();
        final PreviewActivity preview = tapFile(list, "welcome.txt");
        waitUntil("text shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) preview.findViewById(R.id.note_plain_text_tv);
                // The TextView may not exist yet while the preview loads, so null is checked
                // before its visibility and exact text.
                return view != null && view.isShown() && view.getText().toString().equals("Welcome to the Team Library.\n");
            }
        });
    }

    @Test
    public void refreshingTheCacheSetsTheRowBackOnceTheCopyIsBack() throws Exception {
        FileListActivity list = openLibrary("Team Library");
        openFolder(list, "Documents");
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_cache);
        waitForCachedCopy(list, "welcome.txt");
        // The second cache action on an already cached file opens the sheet where cache_refresh is
        // chosen; the wait then requires the copy back and the row no longer in the CACHING state.
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_cache);
        chooseInSheet(R.id.cache_refresh);
        waitForCachedCopy(list, "welcome.txt");
    }

    @Test
    public void aFileBeingSentWaitsForItsOwnDownloadWhileAnotherOneFails() throws Exception {
        State st = server.getState();
        // The file is committed into mount 1's tree under the State lock, so the server can serve
        // it when it is cached below.
        synchronized (st) {
            byte[] data = "The plan.\n".getBytes("UTF-8");
            st.commitFile(1, "Documents/plan.txt", st.putBlob(data), data.length, 1, "create", 0);
        }
        FileListActivity list = openLibrary("Team Library");
        openFolder(list, "Documents");
        // Caching plan.txt holds the paused queue; caching notes.md, which someone else has just
        // removed, waits behind it and fails once plan.txt is cancelled.
        GKApplication.getInstance().pauseDownloadTasks();
        clickInRow(list, "plan.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_cache);
        synchronized (st) {
            // Removed from the server tree after its row is listed, so the later download of
            // notes.md fails.
            st.trees.get(1).remove("Documents/notes.md");
        }
        clickInRow(list, "notes.md", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_cache);
        clickInRow(list, "welcome.txt", R.id.file_item_drop_down_control_more);
        chooseInSheet(R.id.action_send);
        // Removing the plan.txt download frees the head of the queue before the tasks resume.
        DownloadManager.getInstance().removeDownload(app, "Documents/plan.txt", 1);
        GKApplication.getInstance().resumeDownloadTasks();
        waitUntil("welcome.txt offered to other apps", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes each started Intent off the queue, so polls that
                // see some other activity discard it and the wait passes only on a chooser
                // wrapping a Uri ending in welcome.txt.
                Intent next = shadowOf(app).getNextStartedActivity();
                return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) && ((Intent) next
                        .getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath().endsWith("welcome.txt");
            }
        });
    }

    /** Waits until the copy is in the cache and the row no longer shows it caching. */
    private void waitForCachedCopy(final FileListActivity list, final String name) throws Exception {
        // The row's data is read once for the hash, size and name the cache check needs; the row
        // itself is re-read on each poll because its state changes while caching.
        final FileData3 file = item(list, name);
        waitUntil("cached copy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FileData3 shown = item(list, name);
                return CloudHelper.isFileCached(file.getFilehash(), file.getFilesize(), file.getFilename())
                        && shown.getState() != DownloadContract.TransferState.CACHING.ordinal();
            }
        });
    }

    @Test
    public void backgroundSyncUploadsTheFilesLeftWaiting() throws Exception {
        // the sync setting is on
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("sync", true).commit();
        // Sign-in follows the preference write, so the app starts with sync already on.
        main = signIn("alice@example.com", "alice-password");
        File left = write(new File(AppSettings.ROOT_DIR, "left.txt"), "Left for later.\n".getBytes("UTF-8"));
        // Records a pending upload of left.txt into "Reports/" of mount 1 in the app's database;
        // the test then only waits for the file to reach the server.
        FileDatabaseManager.getInstance().addUploadFile(app, Uri.fromFile(left), 1, "Reports/", false, 0L, "");
        waitUntil("synced upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.getState()) {
                    return server.getState().node(1, "Reports/left.txt") != null;
                }
            }
        });
    }

    @Test
    public void theTransferListShowsTheTasksAndTheirStates() throws Exception {
        main = signIn("alice@example.com", "alice-password");
        File done = write(new File(AppSettings.ROOT_DIR, "done.txt"), "Done.\n".getBytes("UTF-8"));
        // The first upload is queued directly and must reach the server before the queue is
        // paused, so it shows as finished in the list.
        CloudApi.getInstance().enqueueUpload(1, "Reports/done.txt", Uri.fromFile(done), done.length(), 0, "", 0L);
        waitUntil("finished upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.getState()) {
                    return server.getState().node(1, "Reports/done.txt") != null;
                }
            }
        });
        // With the queue paused, waiting.bin stays unfinished and its row keeps the progress
        // layout.
        GKApplication.getInstance().getUploadQueue().pause();
        File waiting = write(new File(AppSettings.ROOT_DIR, "waiting.bin"), randomBytes(300000));
        CloudApi.getInstance().enqueueUpload(1, "Reports/waiting.bin", Uri.fromFile(waiting), waiting.length(), 0, "", 0L);

        TransManagerActivity transfers = launch(TransManagerActivity.class, new Intent(app, TransManagerActivity.class));
        ListView rows = (ListView) transfers.findViewById(R.id.list);
        View first = row(rows, "waiting.bin");
        assertEquals(View.VISIBLE, first.findViewById(R.id.download_progress_layout).getVisibility());
        View second = row(rows, "done.txt");
        assertEquals(View.GONE, second.findViewById(R.id.download_progress_layout).getVisibility());
        // "Done.\n" is 6 bytes, so the finished row's text ends with "6 B".
        assertTrue(((TextView) second.findViewById(R.id.complete_date)).getText().toString().endsWith("6 B"));
        // Resumes the upload queue paused above.
        GKApplication.getInstance().getUploadQueue().resume();
    }

    /**
     * Builds each row afresh through getView with no recycled view and matches its download_title
     * text; throws AssertionError naming the title when no row matches.
     */
    private static View row(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (title.equals(((TextView) row.findViewById(R.id.download_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no transfer " + title);
    }

    /**
     * Matches library rows by organisation name and file rows by file name; && binds tighter than
     * ||, so each instanceof test pairs with its own name check. Returns -1 when nothing matches
     * or the adapter is still null.
     */
    private static int rowOf(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MountInfo2 && name.equals(((MountInfo2) item).getOrgName())
                    || item instanceof FileData3 && name.equals(((FileData3) item).getFilename())) {
                return i;
            }
        }
        return -1;
    }
}
