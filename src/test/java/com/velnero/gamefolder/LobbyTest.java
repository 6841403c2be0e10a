/*
 * Drives the game lobby screen under Robolectric: paging of stored games, taps, long-press edit
 * mode with drag and delete, download control from the status icon, the add-game store page, the
 * permission dialog, the analytics report and the home broadcast. Games are stored before
 * openLobby builds the activity, because the screen reads them while it is set up. Cells are
 * reached through the DragLayout pager by their overall position. The touch helpers build
 * MotionEvents in pager coordinates and dispatch them to the pager. GameLobbyActivity.isEdit is
 * static, so tests read and set edit mode directly, and nextClick() comes before each further
 * click the lobby must accept.
 */
package com.velnero.gamefolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rlk.tanalytics.analytics.Analytics;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.bean.DataReportBean;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.db.DataReportDao;
import com.velnero.gamefolder.draglayout.DragLayout;
import com.velnero.gamefolder.lobbydata.AppListStore;
import com.velnero.gamefolder.lobbydata.DownloadState;
import com.velnero.gamefolder.lobbydata.DownloadTask;
import com.velnero.gamefolder.util.ContantUtil;
import com.transsion.core.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LobbyTest extends GameTestCase {

    private ActivityController<GameLobbyActivity> controller;
    private GameLobbyActivity lobby;
    /**
     * The pager holds one child per page of at most sixteen cells.
     */
    private DragLayout pager;

    private void openLobby() {
        controller = Robolectric.buildActivity(GameLobbyActivity.class).setup();
        lobby = controller.get();
        pager = lobby.findViewById(R.id.dragpager);
        idle();
    }

    private View cell(int position) {
        // The position counts across pages, so with seventeen games position 16 is the only cell
        // on the second page.
        return pager.getViewByPosition(position);
    }

    private String nameOf(int position) {
        return ((TextView) cell(position).findViewById(R.id.name_tv)).getText().toString();
    }

    /**
     * Game ids in the order getAllAppDate returns them; the loop variable shadows the app field,
     * hence this.app.
     */
    private List<String> storedOrder() {
        List<String> ids = new ArrayList<>();
        for (App app : AppDao.getInstance(this.app).getAllAppDate()) {
            ids.add(app.getAppId());
        }
        return ids;
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now and the meta state is 0; the event is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        pager.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Touches the middle of a cell. */
    private void touchCell(int action, int position) {
        View cell = cell(position);
        int[] pagerAt = new int[2];
        int[] cellAt = new int[2];
        pager.getLocationOnScreen(pagerAt);
        cell.getLocationOnScreen(cellAt);
        // The cell's screen position minus the pager's gives pager coordinates; with the pager at
        // (0, 100) and an 80 by 80 cell at (120, 340), the touch lands at (160, 280).
        touch(action, cellAt[0] - pagerAt[0] + cell.getWidth() / 2f, cellAt[1] - pagerAt[1] + cell.getHeight() / 2f);
    }

    /** Presses on a cell, as a finger does before the long press fires. */
    private void longPress(int position) {
        touchCell(MotionEvent.ACTION_DOWN, position);
        // performLongClick alone sends no touch, so the DOWN first gives the pager the start point
        // that a later MOVE drags from.
        cell(position).performLongClick();
        idle();
    }

    @Test
    public void showsStoredGamesSixteenToAPageWithADotPerPage() {
        // Seventeen games make two pages and two dots. Setting g17 to status 0 makes its status
        // icon visible, while the games with status 2017 keep theirs GONE.
        storeGames(17, 2017);
        AppDao.getInstance(app).updateAppStatus("g17", 0);
        openLobby();

        assertEquals(2, pager.getChildCount());
        assertEquals(2, ((LinearLayout) lobby.findViewById(R.id.points)).getChildCount());
        assertEquals("Game g1", nameOf(0));
        assertEquals("Game g16", nameOf(15));
        assertEquals("Game g17", nameOf(16));
        assertEquals(View.GONE, cell(0).findViewById(R.id.status_icon).getVisibility());
        assertEquals(View.VISIBLE, cell(16).findViewById(R.id.status_icon).getVisibility());
        // Outside edit mode the delete marks are INVISIBLE.
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.delet_iv).getVisibility());
    }

    @Test
    public void tapOpensTheLoadingScreenAndCountsPlays() {
        storeGames(2, 2017);
        openLobby();

        // A tap starts GameLoadingActivity with the tapped App in "appInfo"; the second tap after
        // nextClick brings g2's playNum to 2.
        cell(1).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GameLoadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("g2", ((App) started.getParcelableExtra("appInfo")).getAppId());
        nextClick();
        cell(1).performClick();
        idle();
        assertEquals(2, DataReportDao.getInstance(app).getReportData("g2").playNum);
    }

    @Test
    public void longPressEntersEditModeAndDragAtTheEdgeMovesAGameToTheNextPage() {
        storeGames(17, 2017);
        openLobby();

        longPress(0);
        assertTrue(GameLobbyActivity.isEdit);
        assertTrue(pager.isDraggable());
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.delet_iv).getVisibility());

        // Held past the right edge, the dragged game goes to the last place of the next page.
        // The finger lifts while the page still snaps.
        touch(MotionEvent.ACTION_MOVE, pager.getWidth() + 20, pager.getHeight() / 2f);
        // The finger is held 20 px past the right edge for 900 ms so the pager turns the page
        // while the drag is still going on.
        idleFor(900);
        touch(MotionEvent.ACTION_UP, pager.getWidth() / 2f, pager.getHeight() / 2f);
        // Drawing frames lets the page snap finish after the finger lifts, so getCurScreen reports
        // the new page.
        drawFrames(lobby.getWindow().getDecorView(), 10);
        assertEquals(1, pager.getCurScreen());

        // g1 is stored last, at index 16, and every other game moves up one place, so g2 is now
        // first.
        List<String> order = storedOrder();
        assertEquals("g2", order.get(0));
        assertEquals("g1", order.get(16));
        assertFalse(pager.isDraggable());
    }

    @Test
    public void afterADeleteADragStoresPositionsInTheOrderShownAlsoAfterARestart() throws Exception {
        storeGames(6, 2017);
        openLobby();
        longPress(1);
        // Lifting the finger ends the long-press gesture, so the tap on the delete mark is a
        // separate click.
        touchCell(MotionEvent.ACTION_UP, 1);
        cell(1).findViewById(R.id.delet_iv).performClick();
        nextClick();
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After g2 is deleted the cells are g1, g3, g4, g5, g6; pressing cell 3 (g5) and dropping
        // it on cell 1 gives g1, g5, g3, g4, g6.
        longPress(3);
        touchCell(MotionEvent.ACTION_MOVE, 1);
        drawFrames(lobby.getWindow().getDecorView(), 10);
        touchCell(MotionEvent.ACTION_UP, 1);
        idle();

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            shown.add(nameOf(i));
        }
        assertEquals(List.of("Game g1", "Game g5", "Game g3", "Game g4", "Game g6"), shown);
        List<App> stored = AppDao.getInstance(app).getAllAppDate();
        // The stored positions run 0 to 4 with no gap where g2 was deleted, and they follow the
        // order shown on screen.
        for (int i = 0; i < stored.size(); i++) {
            assertEquals(i, stored.get(i).getPosition());
            assertEquals(shown.get(i), stored.get(i).getAppName());
        }
        controller.pause().stop().destroy();
        // Clearing the manager's static instance makes the reopened lobby load from the database
        // rather than from the list kept in memory, so the order has to survive a restart.
        setStatic(GameLobbyManager.class, "gameLobbyManager", null);
        openLobby();
        for (int i = 0; i < 5; i++) {
            assertEquals(shown.get(i), nameOf(i));
        }
    }

    @Test
    public void longPressIsRefusedWhileADownloadIsPending() throws Exception {
        // A game with status 0 and a started download task counts as pending, so a long press does
        // not enter edit mode.
        storeGames(1, 0);
        openLobby();
        DownloadTask task = new DownloadTask(server.baseUrl() + "/games/g1.zip", temp.newFolder().getPath(), "g1.zip", "Game g1", null, "g1");
        AppListStore.getInstance(app).startTask(task);

        longPress(0);
        assertFalse(GameLobbyActivity.isEdit);
        // The task is paused so its download does not keep running after the test.
        AppListStore.getInstance(app).pauseTask(task);
    }

    @Test
    public void deleteMarkAsksThenRemovesTheGameItsDownloadAndFiles() throws Exception {
        // g1 has a paused task and a zip file at the task's path, so the delete has three things
        // to remove: the record, the task and the file.
        storeGames(2, 2019);
        openLobby();
        DownloadTask task = new DownloadTask(server.baseUrl() + "/games/g1.zip",
                AppContextHolder.getDownloadDir().getPath(), "g1.zip", "Game g1", null, "g1");
        AppListStore.getInstance(app).addTaskPaused(task);
        File zip = new File(task.getFilePath(), task.getFileName());
        assertTrue(zip.createNewFile());
        // A long press on any cell turns on edit mode for all cells, so the delete mark of cell 0
        // can be tapped.
        longPress(1);

        cell(0).findViewById(R.id.delet_iv).performClick();
        AlertDialog dialog = (AlertDialog) waitForDialog();
        nextClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, storedOrder().size());
        assertEquals("g2", storedOrder().get(0));
        assertTrue(AppListStore.getInstance(app).getAllTasks().isEmpty());
        assertFalse(zip.exists());
        // The delete is counted once in g1's report.
        assertEquals(1, DataReportDao.getInstance(app).getReportData("g1").deleteNum);
        assertEquals("Game g2", nameOf(0));
    }

    @Test
    public void statusIconStartsAndPausesTheDownloadAndTheCellShowsProgress() throws Exception {
        byte[] zip = new byte[100 * 1024];
        App game = game("g1", 0, 0);
        // The 100 KiB zip is served only up to half its length, so the progress settles at exactly
        // 50%.
        game.setAppDownloadUrl(hangingZipUrl(zip, zip.length / 2));
        AppDao.getInstance(app).insertDate(game);
        useWifi();
        openLobby();

        nextClick();
        cell(0).findViewById(R.id.status_icon).performClick();
        final TextView progress = cell(0).findViewById(R.id.progress_content);
        waitUntil("half of the zip is shown", () -> "50%".equals(progress.getText().toString()));
        // While the download runs, the game's status is 2018; a second tap on the status icon
        // pauses the task and sets status 2019.
        assertEquals(2018, manager().getAppList().get(0).getStatus());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(50, ((VerticalProgressBar) cell(0).findViewById(R.id.icon_progress)).getProgress());

        nextClick();
        cell(0).findViewById(R.id.status_icon).performClick();
        idle();
        assertEquals(2019, manager().getAppList().get(0).getStatus());
        assertEquals(DownloadState.PAUSE, AppListStore.getInstance(app).getAllTasks().get(0).getState());
    }

    @Test
    public void addGameOpensTheStorePageOrSaysThereIsNoNetwork() {
        openLobby();
        nextClick();
        lobby.findViewById(R.id.addGame).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(GameSourceWebActivity.class.getName(), store.getComponent().getClassName());
        // With nothing saved in the "gamelobby" preferences, the store page gets the default page
        // id; after "p9" is saved, that value is sent instead.
        assertEquals(ContantUtil.DEFAULT_PAGEID, store.getStringExtra("pageId"));

        SharedPreferencesUtil.getInstance("gamelobby").putString("pageId", "p9");
        SharedPreferencesUtil.getInstance("gamelobby").putString("homeUrl", "http://127.0.0.1/store?a=1");
        nextClick();
        lobby.findViewById(R.id.addGame).performClick();
        assertEquals("p9", shadowOf(app).getNextStartedActivity().getStringExtra("pageId"));

        goOffline();
        nextClick();
        lobby.findViewById(R.id.addGame).performClick();
        // Offline, no activity is started and a no_network toast is shown, but the tap is still
        // counted: all three taps add up to addNum 3.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(3, DataReportDao.getInstance(app).getReportData("123456").addNum);
    }

    @Test
    public void backAndATapOutsideLeaveEditModeThenBackCloses() {
        storeGames(1, 2017);
        openLobby();
        longPress(0);
        // A lone ACTION_UP near the corner does not leave edit mode; back and a click on the pager
        // do.
        touch(MotionEvent.ACTION_UP, 1, 1);
        assertTrue(GameLobbyActivity.isEdit);

        lobby.onBackPressed();
        assertFalse(GameLobbyActivity.isEdit);
        assertFalse(lobby.isFinishing());

        GameLobbyActivity.isEdit = true;
        pager.performClick();
        assertFalse(GameLobbyActivity.isEdit);

        // Back outside edit mode finishes the lobby.
        lobby.onBackPressed();
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void titleBarBackCloses() {
        openLobby();
        lobby.findViewById(R.id.game_title_bar_back).performClick();
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void deniedStoragePermissionOffersTheAppSettings() {
        openLobby();
        // Denying storage for request code 1 shows a dialog whose positive button opens this app's
        // details in Settings and finishes the lobby.
        lobby.onRequestPermissionsResult(1, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void aDayAfterTheFirstStartUsageIsPostedToTheHostsAnalytics() throws Exception {
        final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
        ContantUtil.setAnalytics(new Analytics() {
            @Override
            public void post(String event, Bundle bundle) {
                posted.add(event + " " + bundle.getString("card_id"));
            }
        });
        storeGames(1, 2017);
        // These stored counts for g1 show up in the posted click_item string.
        DataReportDao.getInstance(app).insertData(new DataReportBean("g1", "Game g1", 3, 1, 0, 2));
        final SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance("gamelobby");
        openLobby();
        // On a first start the lobby only records both report time stamps and posts nothing.
        waitUntil("the first start records both stamps",
                () -> prefs.getLong("dataReportTime0", 0) != 0 && prefs.getLong("dataReportTime1", 0) != 0);
        assertTrue(posted.isEmpty());

        // Moving both stamps back two days makes the next start due for both the start event and
        // the click_item report.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        prefs.putLong("dataReportTime0", twoDaysAgo);
        prefs.putLong("dataReportTime1", twoDaysAgo);
        openLobby();
        waitUntil("both reports are posted", () -> posted.size() == 2);

        assertEquals("start gamelobby_main", posted.get(0));
        assertEquals("click_item {shortcut#click#Game g1:3,shortcut#delete#Game g1:1,loadbtn#play#Game g1:2,homebtn#click#add:0}",
                posted.get(1));
    }

    @Test
    public void homeBroadcastClosesAScreenThatIsNotOnTop() {
        openLobby();
        // A broadcast with this action finishes the lobby.
        app.sendBroadcast(new Intent("transsion.zeroscreen.broadcast.home"));
        idle();
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void pageCountRoundsUpAndDeletingThePageItLastGameDropsItsDot() throws Exception {
        storeGames(17, 2017);
        openLobby();
        // Deleting g17, the only game on page two, leaves sixteen games on one page; with a single
        // page no dots are shown, and cell 15 is still there.
        longPress(16);
        cell(16).findViewById(R.id.delet_iv).performClick();
        nextClick();
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, pager.getChildCount());
        assertEquals(0, ((ViewGroup) lobby.findViewById(R.id.points)).getChildCount());
        assertNotNull(cell(15));
    }
}
