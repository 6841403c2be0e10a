/*
 * Drives GameSourceWebActivity, the store's web page, against a local server. It covers the
 * address the page is opened with, which carries device details and the stored games grouped by
 * status. It also covers how the WebView client keeps navigation on the page's own scheme and
 * host. Finally it exercises the JavaScript bridge calls that add, pause, continue, play and exit,
 * each answered by a javascript: URL loaded into the WebView. openStore must run before lastUrl,
 * and downloads finish on other threads, so the tests poll lastUrl until the expected answer
 * appears.
 */
package com.velnero.gamefolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.lobbydata.AppListStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends GameTestCase {

    /**
     * The activity under test, set by openStore. lastUrl and the bridge calls need it.
     */
    private GameSourceWebActivity store;

    /**
     * homeUrl already has the query a=1. The expected address shows that the page's parameters are
     * appended after it with &.
     */
    private GameSourceWebActivity openStore() {
        Intent intent = new Intent(app, GameSourceWebActivity.class)
                .putExtra("pageId", "p1").putExtra("homeUrl", "http://127.0.0.1/store?a=1");
        store = Robolectric.buildActivity(GameSourceWebActivity.class, intent).setup().get();
        idle();
        return store;
    }

    private String lastUrl() {
        return shadowOf((WebView) store.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Polls rather than asserting once, because the javascript: answer arrives only after a
     * download that runs off the test thread.
     */
    private void waitForPage(final String url) throws InterruptedException {
        waitUntil("the page is told " + url, () -> url.equals(lastUrl()));
    }

    /**
     * A full game record as the page sends it: empty iconUrl and slotId, appSize "1" and floorType
     * "1". The bare record in the last test lacks these fields and is refused.
     */
    private static String json(String id, String url) {
        return "{\"appId\":\"" + id + "\",\"appName\":\"Game " + id + "\",\"downloadUrl\":\"" + url
                + "\",\"iconUrl\":\"\",\"packageName\":\"game." + id + "\",\"slotId\":\"\",\"appSize\":\"1\",\"floorType\":\"1\"}";
    }

    @Test
    public void theStorePageGetsTheDeviceAndTheGamesByStatus() {
        // Six games g0 to g5. In the expected address, status 2017 gives completedList g0,g5, 2019
        // gives pausedList g1, 2021 gives failedList g2, 2018 gives downloadingList g3 and 2027
        // gives inQueueList g4.
        int[] statuses = {2017, 2019, 2021, 2018, 2027, 2017};
        for (int i = 0; i < statuses.length; i++) {
            AppDao.getInstance(app).insertDate(game("g" + i, i, statuses[i]));
        }
        // Granted so that the phone's ids can be read for the address.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // From 404451234567890, the first three digits 404 become country and the next two, 45,
        // become operator.
        shadowOf(phone).setSubscriberId("404451234567890");
        shadowOf(phone).setImei("356938035643809");
        openStore();
        assertEquals("http://127.0.0.1/store?a=1&pageId=p1&brand=" + Build.BRAND + "&country=404&model=" + Build.MODEL
                + "&source=gameLobby&device=phone&operator=45&completedList=g0,g5&pausedList=g1&failedList=g2"
                + "&downloadingList=g3&inQueueList=g4", lastUrl());
    }

    @Test
    public void theStorePageStaysOnItsOwnSecureOrigin() {
        openStore();
        WebView page = store.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Same scheme and host stays in the WebView (false). Another host, or https instead of
        // http, is overridden (true).
        assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1/store/game?id=g1"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://other.example/store?a=1"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://127.0.0.1/store?a=1"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
    }

    @Test
    public void thePageAddsAGameWhichDownloadsAndThePageHearsItCanBePlayed() throws Exception {
        useWifi();
        openStore();
        // Once g1's zip is fetched, the page is told it can be played. The game is stored with
        // status 2017 and the name the page sent.
        store.actionFromJsWithAppInfo(json("g1", server.baseUrl() + "/games/g1.zip"));
        waitForPage("javascript:appStatusToPlayById('g1')");
        App stored = AppDao.getInstance(app).getGameInfo("g1");
        assertEquals(2017, stored.getStatus());
        assertEquals("Game g1", stored.getAppName());

        // Play opens the loading screen with the stored App as "appInfo".
        store.actionFromJsToPlay("g1");
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(GameLoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("g1", ((App) loading.getParcelableExtra("appInfo")).getAppId());

        // Exit opens the lobby and finishes the store.
        store.actionFromJsToExit();
        assertEquals(GameLobbyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
    }

    @Test
    public void thePagePausesAndContinuesADownload() throws Exception {
        byte[] zip = java.nio.file.Files.readAllBytes(new java.io.File(zips, "g1.zip").toPath());
        useWifi();
        openStore();
        // The local address sends the first 20000 bytes of g1.zip and then holds. Waiting for
        // exactly 20000 finished bytes makes the pause land mid-download.
        store.actionFromJsWithAppInfo(json("g1", hangingZipUrl(zip, 20000)));
        waitForPage("javascript:appStatusToDownloadById('g1')");
        waitUntil("part is downloaded", () -> AppListStore.getInstance(app).getAllTasks().get(0).getFinishedSize() == 20000);

        // Pausing stores status 2019 and tells the page appStatusToPauseById.
        store.actionFromJsToPause("g1");
        waitForPage("javascript:appStatusToPauseById('g1')");
        assertEquals(2019, AppDao.getInstance(app).getGameInfo("g1").getStatus());

        // Continuing finishes the download, so the page hears that the game can be played.
        store.actionFromJsToContinue("g1");
        waitForPage("javascript:appStatusToPlayById('g1')");
    }

    @Test
    public void withNoRoomOrWithoutTheGamesDetailsThePageHearsTheGameFailed() throws Exception {
        openStore();
        // A record with only appId and appName fails at once, with no network in use.
        store.actionFromJsWithAppInfo("{\"appId\":\"g2\",\"appName\":\"Game g2\"}");
        idle();
        assertEquals("javascript:appStatusToFailById('g2')", lastUrl());

        // External storage is reported as 100 blocks with 10 free and available. The add treats
        // this as too little room: it shows no_storage and tells the page the game failed.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        store.actionFromJsWithAppInfo(json("g1", server.baseUrl() + "/games/g1.zip"));
        idle();
        assertEquals(app.getString(R.string.no_storage), ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:appStatusToFailById('g1')", lastUrl());
    }
}
