/*
 * Drives the game loading screen under Robolectric and checks what it shows and what lands in the
 * game database and on disk. The paths covered are download, unzip, Play, refresh, switching
 * games, ads, back and shortcuts. Every test starts the activity through open or openGame, which
 * builds it with the given intent, keeps its controller for later newIntent calls and idles the
 * main looper before any check runs. Games are fetched from the shared zips folder, so a test that
 * writes, truncates or leaves out a zip there decides whether the next download or unzip succeeds.
 * waitForStatus and waitForPlay poll the status text, because downloading and unzipping finish
 * asynchronously.
 */
package com.velnero.gamefolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.db.DataReportDao;
import com.velnero.gamefolder.util.ConstantUtil;
import com.velnero.gamefolder.util.GameFileUtil;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.transsion.core.utils.ScreenUtil;
import com.zero.iad.core.ad.TAdNative;
import com.zero.iad.core.bean.TAdNativeInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoadingTest extends GameTestCase {

    /**
     * Kept so a test can hand a new intent to the activity that is already running, as when the
     * screen moves from g1 to g2, instead of building a second one.
     */
    private ActivityController<GameLoadingActivity> controller;
    /**
     * Always the activity from the latest open call; status() and every view lookup read from it,
     * so opening again switches which screen the checks see.
     */
    private GameLoadingActivity loading;

    private GameLoadingActivity open(Intent intent) {
        // Setting the class here lets callers pass a bare Intent that carries only extras.
        intent.setClass(app, GameLoadingActivity.class);
        controller = Robolectric.buildActivity(GameLoadingActivity.class, intent).setup();
        loading = controller.get();
        // Idling after setup runs the work posted during creation, so the caller's first assertion
        // sees the screen after that work.
        idle();
        return loading;
    }

    private GameLoadingActivity openGame(App game) {
        // The "appInfo" extra carries the whole App. The "gameId" extra used by shortcuts and
        // newIntent carries only an id, which the screen must look up among stored games.
        return open(new Intent().putExtra("appInfo", game));
    }

    private String status() {
        return ((TextView) loading.findViewById(R.id.tv_status)).getText().toString();
    }

    private void waitForStatus(final int text) throws InterruptedException {
        // The string resource is resolved on every poll and compared with the current tv_status
        // text; the description names the awaited text so a timeout says what never appeared.
        waitUntil("the screen says " + app.getString(text), () -> app.getString(text).equals(status()));
    }

    /** Waits until the game is unzipped and its Play button is up, five seconds later. */
    private void waitForPlay() throws InterruptedException {
        waitForStatus(R.string.loading);
        // The loading text must show first, which means the unzip has started; only then is the
        // clock moved on by 5000 ms, the delay after which Play is expected.
        idleFor(5000);
        assertEquals(app.getString(R.string.play), status());
        // Checking that the button is clickable as well as the text proves that a tap on it will
        // be taken, not only that the label changed.
        assertTrue(loading.findViewById(R.id.iv_loading).isClickable());
    }

    @Test
    public void aNewGameIsDownloadedUnzippedAndThenOffersPlay() throws Exception {
        // The network has to be up before the screen opens, because the screen decides at start
        // whether to download; the shortcut test opens offline and gets a no-network toast
        // instead.
        useWifi();
        openGame(game("g1", 0, 0));
        waitForPlay();

        // The progress text holds a slash, a downloaded/total form.
        assertTrue(((TextView) loading.findViewById(R.id.tv_progress)).getText().toString().contains("/"));
        assertTrue(new File(GameFileUtil.getH5GamePath("g1"), "index.html").isFile());
        App stored = AppDao.getInstance(app).getGameInfo("g1");
        assertEquals(2017, stored.getStatus());
        assertEquals("file://" + GameFileUtil.getH5GamePath("g1") + "/index.html", stored.getAppLocalPath());
        assertEquals("Game g1", ((TextView) loading.findViewById(R.id.tv_game_title)).getText().toString());
    }

    @Test
    public void aSecondGameThatReachesTheOpenScreenIsFetchedAndOffersPlay() throws Exception {
        useWifi();
        openGame(game("g1", 0, 0));
        waitForPlay();

        // g2's zip is written and its record stored before the new intent arrives, because a
        // "gameId" intent is resolved from stored games; an unknown id goes back to the lobby, as
        // the removed-shortcut test shows.
        writeGameZip(new File(zips, "g2.zip"), 1000);
        AppDao.getInstance(app).insertDate(game("g2", 1, 0));
        // newIntent reuses the running activity, so the screen has to drop g1 and load g2 itself.
        controller.newIntent(new Intent(app, GameLoadingActivity.class).putExtra("gameId", "g2"));
        waitForPlay();
        assertTrue(GameFileUtil.isGameUnzipped("g2"));
        assertEquals("Game g2", ((TextView) loading.findViewById(R.id.tv_game_title)).getText().toString());
    }

    @Test
    public void aDownloadThatEndsAfterTheScreenMovedToAnotherGameStaysWithItsOwnGame() throws Exception {
        // g2 is set up as already unpacked: its folder holds an index.html whose content is "g2",
        // plus the unzip success marker, and its record has status 2017 and a local path.
        File ready = new File(GameFileUtil.getH5GamePath("g2"));
        ready.mkdirs();
        Files.write(new File(ready, "index.html").toPath(), "g2".getBytes("UTF-8"));
        new File(ready, ConstantUtil.UNZIP_SUCCESS_FILE_NAME).createNewFile();
        App g2 = game("g2", 1, 2017);
        g2.setAppLocalPath("file://" + ready + "/index.html");
        AppDao.getInstance(app).insertDate(g2);
        App g1 = game("g1", 0, 0);
        // g1's zip is served from hangingZipUrl, so g1's download is still running when the screen
        // moves to g2; release.countDown() lets it go on afterwards.
        g1.setAppDownloadUrl(hangingZipUrl(Files.readAllBytes(new File(zips, "g1.zip").toPath()), 20000));
        useWifi();
        openGame(g1);
        controller.newIntent(new Intent(app, GameLoadingActivity.class).putExtra("gameId", "g2"));
        release.countDown();

        // The wait reads g1's database record, not the screen, which is showing g2 by then.
        waitUntil("g1 is downloaded", () -> AppDao.getInstance(app).getGameInfo("g1").getStatus() == 2017);
        waitForPlay();
        // g2's index.html still holds "g2", so the late g1 download and unzip wrote into g1's own
        // folder and not into the folder of the game on screen.
        assertEquals("g2", new String(Files.readAllBytes(new File(ready, "index.html").toPath()), "UTF-8"));
        assertTrue(new File(AppDao.getInstance(app).getGameInfo("g1").getAppLocalPath()).isFile());
    }

    @Test
    public void aZipWithANestedFileAndNoFolderEntryUnpacksAndOffersPlay() throws Exception {
        // The zip has "img/logo.txt" but no "img/" folder entry, so the unzip must create the
        // parent folder itself.
        Files.write(new File(zips, "g1.zip").toPath(), zipOf("index.html", "img/logo.txt"));
        useWifi();
        openGame(game("g1", 0, 0));
        waitForPlay();
        assertTrue(new File(GameFileUtil.getH5GamePath("g1"), "img/logo.txt").isFile());
    }

    @Test
    public void aShortcutOfARemovedGameGoesBackToTheLobby() {
        // No game "gone" is stored, so the screen starts the lobby, shows the shortcut_deleted
        // toast and finishes itself.
        open(new Intent().putExtra("gameId", "gone"));
        assertEquals(GameLobbyActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.shortcut_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void aFailedDownloadOffersRefreshWhichTriesAgain() throws Exception {
        useWifi();
        // No g2.zip exists in the zips folder yet, so the download cannot succeed; the screen
        // offers refresh and stores status 2021.
        openGame(game("g2", 0, 0));
        waitForStatus(R.string.refresh);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(2021, AppDao.getInstance(app).getGameInfo("g2").getStatus());

        // Writing the zip only now proves that the refresh click makes a new attempt rather than
        // reusing the failed result.
        writeGameZip(new File(zips, "g2.zip"), 1000);
        loading.findViewById(R.id.iv_refresh).performClick();
        waitForPlay();
    }

    @Test
    public void afterTwoFailedUnzipsTheZipIsFetchedAnew() throws Exception {
        byte[] whole = Files.readAllBytes(new File(zips, "g1.zip").toPath());
        // Only the first 2000 bytes of the zip are kept, so the download succeeds but the unzip
        // cannot.
        Files.write(new File(zips, "g1.zip").toPath(), java.util.Arrays.copyOf(whole, 2000));
        useWifi();
        openGame(game("g1", 0, 0));
        waitForStatus(R.string.refresh);
        assertFalse(GameFileUtil.isGameUnzipped("g1"));

        // The first refresh unzips the same broken file again, so the screen lands on refresh a
        // second time.
        loading.findViewById(R.id.iv_refresh).performClick();
        waitForStatus(R.string.refresh);

        // After the second failed unzip a refresh downloads the zip again, so the whole zip
        // written now is what gets unpacked.
        writeGameZip(new File(zips, "g1.zip"), 1000);
        loading.findViewById(R.id.iv_refresh).performClick();
        waitForPlay();
        assertTrue(GameFileUtil.isGameUnzipped("g1"));
    }

    @Test
    public void unzippingKeepsEveryEntryInsideTheGameFolder() throws Exception {
        File folder = temp.newFolder("game");
        // The "js/" folder entry and the nested "js/main.js" both unpack inside the target folder,
        // and unzipStream returns true.
        assertTrue(GameFileUtil.unzipStream(new ByteArrayInputStream(zipOf("index.html", "js/", "js/main.js")), folder));
        assertTrue(new File(folder, "js/main.js").isFile());

        File inside = temp.newFolder("inside");
        // "../outside.html" would resolve to the parent of the target; unzipStream returns false
        // and nothing is written beside the folder.
        assertFalse(GameFileUtil.unzipStream(new ByteArrayInputStream(zipOf("../outside.html")), inside));
        assertFalse(new File(temp.getRoot(), "outside.html").exists());
    }

    /**
     * Builds an in-memory zip in which each file entry's content is its own name in UTF-8; a name
     * ending in "/" becomes a folder entry with no data.
     */
    private static byte[] zipOf(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream through try-with-resources writes the zip's central
        // directory, so toByteArray below returns a complete archive.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes("UTF-8"));
                }
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void theSlotIdSplitsIntoThisScreensAndTheGameOverPlacement() {
        App game = game("g1", 0, 2017);
        // A comma splits the slot id: "p1" is used for this screen's placement and "p2" is cached
        // for the game-over placement.
        game.setSlotId("p1,p2");
        openGame(game);
        assertEquals("p1", loading.mPlacementIds);
        assertEquals("p2", h5GameContantUtil.mCachedPlacementIds);

        game.setSlotId("only-one");
        // With this slotId extra the screen uses the fixed ids asserted below, and the "only-one"
        // slot id does not matter.
        open(new Intent().putExtra("appInfo", game).putExtra("slotId", "HIOSLauncher_ZeroScreen_GameLobby_SlotId"));
        assertEquals("hios_loading", loading.mPlacementIds);
        assertEquals("hios_result", h5GameContantUtil.mCachedPlacementIds);
    }

    @Test
    public void backGoesToTheLobby() {
        openGame(game("g1", 0, 2017));
        loading.findViewById(R.id.tv_bottom_back_lobby).performClick();
        assertEquals(GameLobbyActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void anAdIsLaidOutUnderTheGameAndNoAdLeavesTheScreenAsItIs() {
        openGame(game("g1", 0, 2017));
        ViewGroup container = loading.findViewById(R.id.ll_ad_container);
        // With no test ad set, nothing is added to the container and it stays INVISIBLE, so the
        // layout keeps its normal form.
        assertEquals(0, container.getChildCount());
        assertEquals(View.INVISIBLE, container.getVisibility());

        // The test ad has a title, body and button text but null images, so the ad icon is later
        // GONE.
        TAdNative.setTestAd(new TAdNativeInfo("Ad title", "about", "Install", null, null));
        openGame(game("g1", 0, 2017));
        // The clock is moved on so that the ad work posted after opening has run before the layout
        // is checked.
        idleFor(600);
        container = loading.findViewById(R.id.ll_ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("Ad title", ((TextView) container.findViewById(R.id.tv_ad_title)).getText().toString());
        assertEquals("Install", ((TextView) container.findViewById(R.id.btn_download)).getText().toString());
        assertEquals(View.GONE, container.findViewById(R.id.iv_ad_icon).getVisibility());
        // With an ad shown, the play area is moved down by 50 dp and the ad background is
        // stretched to twice its width.
        assertEquals(ScreenUtil.dip2px(50), loading.findViewById(R.id.rl_play_layout).getTranslationY(), 0.5f);
        assertEquals(2f, loading.findViewById(R.id.ll_ads_container_bg).getScaleX(), 0.01f);
    }

    @Test
    public void playOpensTheGameAndCountsTheClick() throws Exception {
        useWifi();
        openGame(game("g1", 0, 0));
        waitForPlay();

        // Play starts GameActivity with the App in the "app" extra, adds one to g1's gameClickNum
        // and finishes the loading screen.
        loading.findViewById(R.id.iv_loading).performClick();
        Intent play = shadowOf(loading).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("g1", ((App) play.getParcelableExtra("app")).getAppId());
        assertEquals(1, DataReportDao.getInstance(app).getReportData("g1").gameClickNum);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void aShortcutIsPinnedOnceTheGameIsReadyAndDisabledWhenShortcutsAreRemoved() throws Exception {
        // g1.png, copied from the app's default game icon, is put next to the zips so the shortcut
        // has a real image as its icon.
        try (FileOutputStream icon = new FileOutputStream(new File(zips, "g1.png"))) {
            icon.write(Files.readAllBytes(new File("src/main/res/mipmap/game_default_icon.png").toPath()));
        }
        // Opening offline gives a no_network toast and no download, so a shortcut tap before the
        // game is ready only shows the add_shortcut toast.
        goOffline();
        openGame(game("g1", 0, 0));
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        loading.findViewById(R.id.tv_bottom_shortcut).performClick();
        assertEquals(app.getString(R.string.add_shortcut), ShadowToast.getTextOfLatestToast());

        useWifi();
        // Once online, refresh downloads and unpacks the game; only then does the shortcut button
        // pin.
        loading.findViewById(R.id.iv_refresh).performClick();
        waitForPlay();
        loading.findViewById(R.id.tv_bottom_shortcut).performClick();
        ShortcutManager shortcuts = (ShortcutManager) app.getSystemService(Context.SHORTCUT_SERVICE);
        // The shortcut is pinned asynchronously, so the test polls the pinned list before reading
        // it.
        waitUntil("the shortcut is pinned", () -> !shortcuts.getPinnedShortcuts().isEmpty());
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        // The shortcut's id is the game's name, and its intent opens GameLoadingActivity with a
        // "gameId" extra, the same path the removed-shortcut test exercises.
        assertEquals("Game g1", pinned.getId());
        assertEquals("g1", pinned.getIntent().getStringExtra("gameId"));
        assertEquals(GameLoadingActivity.class.getName(), pinned.getIntent().getComponent().getClassName());

        manager().uninstallDeleteShortcut(app);
        // The shadow has no public getter for disabled shortcuts, so its static map is read by
        // reflection; get(null) works because the field is static.
        java.lang.reflect.Field disabled = ShadowShortcutManager.class.getDeclaredField("disabledPinnedShortcuts");
        disabled.setAccessible(true);
        assertTrue(((java.util.Map<?, ?>) disabled.get(null)).containsKey("Game g1"));
    }
}
