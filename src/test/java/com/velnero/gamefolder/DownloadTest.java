/*
 * Robolectric tests that drive GameLobbyManager's downloads against the local game server and a
 * hanging server. They check the Apps table status, the AppListStore tasks, the DownloadDao rows,
 * the files written, the notification, and the events a Listener records. The status values these
 * tests expect are 2017 when finished, 2018 while downloading, 2019 when paused and 2021 on
 * failure. Tests that never call useWifi run on the default network, where the data-use dialog
 * appears.
 */
package com.velnero.gamefolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.db.DownloadDao;
import com.velnero.gamefolder.lobbydata.AppListStore;
import com.velnero.gamefolder.lobbydata.DownloadState;
import com.velnero.gamefolder.lobbydata.DownloadTask;
import com.velnero.gamefolder.view.DataFlowDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadTest extends GameTestCase {

    /** Hears a game's download events as a screen does, each as "event id". */
    static class Listener implements DownloadCallback2 {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void onDownloadQueued(String appId) {
            events.add("queued " + appId);
        }

        public void onDownloadStarted(String appId) {
            events.add("started " + appId);
        }

        public void onDownloadProgress(String appId, long current, long total) {
            if (current > total) {
                fail("progress " + current + " of " + total);
            }
        }

        public void onDownloadPaused(String appId) {
            events.add("paused " + appId);
        }

        public void onDownloadCompleted(String appId, String path) {
            // Only the file name is kept, so the expected lists do not depend on the download
            // folder's path.
            events.add("completed " + appId + " " + new File(path).getName());
        }

        public void onDownloadFailed(String appId) {
            events.add("failed " + appId);
        }
    }

    private final Listener listener = new Listener();

    private App stored(App game) {
        AppDao.getInstance(app).insertDate(game);
        return game;
    }

    private int statusOf(String appId) {
        return AppDao.getInstance(app).getGameInfo(appId).getStatus();
    }

    private Activity screen() {
        return Robolectric.buildActivity(GameLobbyActivity.class).setup().get();
    }

    private void download(App game) {
        // Each download builds a new lobby activity to pass as the screen, then runs the main
        // looper so queued UI work, such as showing the dialog, happens.
        manager().StartDownLoadTask(new WeakReference<>(screen()), game, listener);
        idle();
    }

    /**
     * Where the app writes a game's zip; the copy the server sends lives in zips.
     */
    private File zipOf(String appId) {
        return new File(AppContextHolder.getDownloadDir(), appId + ".zip");
    }

    private void waitForStatus(final String appId, final int status) throws InterruptedException {
        waitUntil(appId + " has status " + status, () -> statusOf(appId) == status);
    }

    @Test
    public void onMobileDataTheDialogAsksAndContinueDownloadsWithNoReminderForTheDay() throws Exception {
        // g2's zip is written here because the base class serves only g1.
        writeGameZip(new File(zips, "g2.zip"), 1000);
        App first = stored(game("g1", 0, 0));
        App second = stored(game("g2", 1, 0));

        download(first);
        DataFlowDialog dialog = (DataFlowDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog holds the download back: nothing is written until the user chooses.
        assertFalse(zipOf("g1").exists());
        ((CheckBox) dialog.findViewById(R.id.cb_dialog_check)).setChecked(true);
        dialog.findViewById(R.id.tv_dialog_continue).performClick();
        waitForStatus("g1", 2017);
        assertFalse(dialog.isShowing());
        assertArrayEquals(Files.readAllBytes(new File(zips, "g1.zip").toPath()), Files.readAllBytes(zipOf("g1").toPath()));
        // The user's choice is kept on the task as allowMobileData 1.
        assertEquals(1, AppListStore.getInstance(app).getAllTasks().get(0).getAllowMobileData());

        download(second);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        waitForStatus("g2", 2017);
        assertEquals(List.of("queued g1", "started g1", "completed g1 g1.zip", "queued g2", "started g2", "completed g2 g2.zip"),
                listener.events);
    }

    @Test
    public void cancelInTheDialogQueuesTheGamePaused() throws Exception {
        App game = stored(game("g1", 0, 0));
        download(game);
        // Cancel still queues the task, but in PAUSE state both in memory and in the DownloadDao
        // row, and the listener hears only a pause.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
        idle();

        assertEquals(2019, statusOf("g1"));
        DownloadTask task = AppListStore.getInstance(app).getAllTasks().get(0);
        assertEquals(DownloadState.PAUSE, task.getState());
        assertEquals(DownloadState.PAUSE, DownloadDao.getInstance(app).queryByUrl(game.getAppDownloadUrl()).getState());
        assertFalse(zipOf("g1").exists());
        assertEquals(List.of("paused g1"), listener.events);
    }

    @Test
    public void theDialogIsSkippedOnWifiForAnAcceptedTaskAndNeedsAScreen() throws Exception {
        App game = stored(game("g1", 0, 0));
        // Without a screen reference the call adds no task.
        manager().StartDownLoadTask(null, game, listener);
        assertTrue(AppListStore.getInstance(app).getAllTasks().isEmpty());

        // A task already stored paused with allowMobileData 1 counts as accepted, so the later
        // download on mobile data shows no dialog.
        DownloadTask accepted = new DownloadTask(game.getAppDownloadUrl(), AppContextHolder.getDownloadDir().getPath(),
                "g1.zip", "Game g1", null, "g1");
        accepted.setAllowMobileData(1);
        AppListStore.getInstance(app).addTaskPaused(accepted);
        download(game);
        assertNull(ShadowDialog.getLatestDialog());
        waitForStatus("g1", 2017);

        // On wifi, a new game with no stored task also skips the dialog.
        useWifi();
        writeGameZip(new File(zips, "g2.zip"), 1000);
        download(stored(game("g2", 1, 0)));
        assertNull(ShadowDialog.getLatestDialog());
        waitForStatus("g2", 2017);
    }

    @Test
    public void pauseStopsWritingAndResumeAsksForTheRestWithARange() throws Exception {
        byte[] zip = Files.readAllBytes(new File(zips, "g1.zip").toPath());
        App game = game("g1", 0, 0);
        // The hanging server sends 40000 bytes and then blocks until release, so the download
        // stalls partway through the file.
        game.setAppDownloadUrl(hangingZipUrl(zip, 40000));
        stored(game);
        useWifi();

        download(game);
        // Waits until both the file length and the task's finishedSize reach 40000, so the pause
        // comes after the stored progress has caught up.
        waitUntil("part is written", () -> zipOf("g1").length() == 40000
                && AppListStore.getInstance(app).getAllTasks().get(0).getFinishedSize() == 40000);
        manager().pauseDownload(game);
        idle();
        assertEquals(2019, statusOf("g1"));
        // A paused task leaves the pending list.
        assertTrue(AppListStore.getInstance(app).getPendingList().isEmpty());
        // Releasing lets the server send the rest over the old connection. The 200 ms sleep gives
        // that stream time to be written, so a file still at 40000 bytes shows the paused download
        // no longer writes.
        release.countDown();
        Thread.sleep(200);
        assertEquals(40000, zipOf("g1").length());

        download(game);
        waitForStatus("g1", 2017);
        // The first request had no Range header, recorded as the text null. The resume asks for
        // bytes from 40000; the server answers 206 with the rest, and the joined file equals the
        // source zip.
        assertEquals(List.of("null", "bytes=40000-"), ranges);
        assertArrayEquals(zip, Files.readAllBytes(zipOf("g1").toPath()));
        assertEquals(List.of("queued g1", "started g1", "paused g1", "queued g1", "started g1", "completed g1 g1.zip"),
                listener.events);
    }

    @Test
    public void priorityStartPausesTheOtherDownloadsAndResumesThemLater() throws Exception {
        byte[] zip = Files.readAllBytes(new File(zips, "g1.zip").toPath());
        // g1 stalls after 10000 bytes and release is never counted down here, so g1 stays at 2018
        // until something pauses it.
        App running = game("g1", 0, 0);
        running.setAppDownloadUrl(hangingZipUrl(zip, 10000));
        stored(running);
        writeGameZip(new File(zips, "g2.zip"), 1000);
        App wanted = stored(game("g2", 1, 0));
        useWifi();
        download(running);
        waitForStatus("g1", 2018);

        // A priority start is expected to pause the running g1 at once and start g2.
        manager().insertStartDownLoad(wanted, listener, new WeakReference<>(screen()));
        idle();
        assertEquals(2019, statusOf("g1"));
        waitForStatus("g2", 2017);
        writeGameZip(new File(zips, "g3.zip"), 1000);
        manager().insertStartDownLoad(stored(game("g3", 2, 0)), listener, new WeakReference<>(screen()));
        waitForStatus("g3", 2017);

        // Advancing the main looper by 2000 ms lets delayed work run, after which g1 must resume.
        // Its request carries a Range, so the hanging server sends the rest immediately without
        // release.
        idleFor(2000);
        waitForStatus("g1", 2017);
        assertArrayEquals(zip, Files.readAllBytes(zipOf("g1").toPath()));
    }

    @Test
    public void aDeadAddressFailsTheDownload() throws Exception {
        App game = game("g1", 0, 0);
        // Port 1 on loopback is expected to refuse the connection, so the download fails.
        game.setAppDownloadUrl("http://127.0.0.1:1/g1.zip");
        useWifi();
        download(stored(game));
        waitForStatus("g1", 2021);
        assertEquals(DownloadState.FAILED, AppListStore.getInstance(app).getAllTasks().get(0).getState());
        assertEquals(List.of("queued g1", "started g1", "failed g1"), listener.events);
    }

    @Test
    public void aTaskWithNowhereToGoIsRefusedWithAMessage() {
        // An empty folder path makes startTask throw IllegalArgumentException, with a message
        // naming the task's title.
        DownloadTask task = new DownloadTask(server.baseUrl() + "/games/g1.zip", "", "g1.zip", "Game g1", null, "g1");
        try {
            AppListStore.getInstance(app).startTask(task);
            fail("started a task with no folder");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("Game g1"));
        }
    }

    @Test
    public void theNotificationShowsTheGameAndItsStateAndOpensItsLoadingScreen() throws Exception {
        useWifi();
        download(stored(game("g1", 0, 0)));
        waitForStatus("g1", 2017);
        idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's custom content view is inflated so its texts can be read.
        View content = posted.get(0).contentView.apply(app, null);
        assertEquals("Game g1", ((TextView) content.findViewById(R.id.notify_text)).getText().toString());
        assertEquals(app.getString(R.string.download_finished), ((TextView) content.findViewById(R.id.notify_state)).getText().toString());

        // Tapping the notification opens GameLoadingActivity, with the game as appInfo carrying
        // the finished status.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(GameLoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("g1", ((App) open.getParcelableExtra("appInfo")).getAppId());
        assertEquals(2017, ((App) open.getParcelableExtra("appInfo")).getStatus());
    }

    @Test
    public void anUnfinishedDownloadResumesWhenTheAppStartsAgain() throws Exception {
        byte[] zip = Files.readAllBytes(new File(zips, "g1.zip").toPath());
        // firstBytes is 0, so a request from byte 0 would get nothing until release; the download
        // finishing proves the resume used a Range.
        String url = hangingZipUrl(zip, 0);
        // g1 is stored at 2018, with 5000 bytes already on disk and a DOWNLOADING row to match.
        App game = game("g1", 0, 2018);
        game.setAppDownloadUrl(url);
        File folder = app.getExternalFilesDir("download");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "g1.zip"))) {
            out.write(zip, 0, 5000);
        }
        DownloadTask left = new DownloadTask(url, folder.getPath(), "g1.zip", "Game g1", null, "g1");
        left.setState(DownloadState.DOWNLOADING);
        left.setFinishedSize(5000);
        DownloadDao.getInstance(app).insert(left);
        // g2 is a paused row whose sizes exceed 2^31. It checks that sizes survive as longs and
        // that paused tasks are not resumed.
        DownloadTask paused = new DownloadTask(server.baseUrl() + "/games/g2.zip", folder.getPath(), "g2.zip", "Game g2", null, "g2");
        paused.setState(DownloadState.PAUSE);
        paused.setFinishedSize(2500000000L);
        paused.setTotalSize(3000000000L);
        DownloadDao.getInstance(app).insert(paused);

        // No download call is made; the unfinished task is expected to resume on its own from the
        // stored rows.
        AppDao.getInstance(app).insertDate(game);
        waitForStatus("g1", 2017);
        // The only request asks for bytes from 5000, matching the stored finishedSize.
        assertEquals(List.of("bytes=5000-"), ranges);
        assertArrayEquals(zip, Files.readAllBytes(new File(folder, "g1.zip").toPath()));
        assertEquals(DownloadState.PAUSE, DownloadDao.getInstance(app).queryByUrl(paused.getUrl()).getState());
        assertEquals(2500000000L, DownloadDao.getInstance(app).queryByUrl(paused.getUrl()).getFinishedSize());
        // The paused task is second in the store, and its total size survives as a long.
        assertEquals(3000000000L, AppListStore.getInstance(app).getAllTasks().get(1).getTotalSize());
    }
}
