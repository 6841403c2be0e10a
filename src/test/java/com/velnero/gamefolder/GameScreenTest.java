/*
 * Robolectric tests of GameActivity. They cover loading the unzipped game's page into the WebView,
 * the bottom bar buttons, and the JavaScript bridge named transacme that shows a cached native ad
 * through AdDlgActivity. They also cover pinning a shortcut. Ads come from TAdNative's test ad and
 * icons from the local server. The last test swaps the default uncaught exception handler so
 * crashes on background threads are caught.
 */
package com.velnero.gamefolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.zero.iad.core.ad.TAdNative;
import com.zero.iad.core.bean.TAdNativeInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class GameScreenTest extends GameTestCase {

    private GameActivity game;

    /**
     * Keeps the activity in game so the helpers below can find its views. The main looper runs
     * after setup so posted work has already happened.
     */
    private GameActivity play(App app) {
        game = Robolectric.buildActivity(GameActivity.class, new Intent(this.app, GameActivity.class).putExtra("app", app)).setup().get();
        idle();
        return game;
    }

    private App unzipped() {
        App app = game("g1", 0, 2017);
        // A local path marks the game as unzipped, and the activity is expected to load exactly
        // this address.
        app.setAppLocalPath("file:///sdcard/h5games/g1/index.html");
        return app;
    }

    private WebView webView() {
        return game.findViewById(R.id.ll_game);
    }

    private GamePlayWebAdInterface bridge() {
        // The bridge is read from the WebView's shadow under the name the page calls it by.
        return (GamePlayWebAdInterface) shadowOf(webView()).getJavascriptInterface("transacme");
    }

    private String serveIcon() throws Exception {
        // Copies the app's default icon into the served folder, so the ad and shortcut images have
        // a real PNG to decode.
        Files.copy(new File("src/main/res/mipmap/game_default_icon.png").toPath(), new File(zips, "g1.png").toPath());
        return server.baseUrl() + "/games/g1.png";
    }

    @Test
    public void theGamePageIsLoadedReloadedAndLeftForTheLobby() {
        play(unzipped());
        assertEquals("file:///sdcard/h5games/g1/index.html", shadowOf(webView()).getLastLoadedUrl());
        assertNotNull(bridge());
        bridge().onResourceLoaded();

        // Loading a blank page first shows that reload restores the game's address instead of
        // repeating the last page loaded.
        webView().loadUrl("about:blank");
        game.findViewById(R.id.tv_bottom_reload).performClick();
        assertEquals("file:///sdcard/h5games/g1/index.html", shadowOf(webView()).getLastLoadedUrl());

        game.findViewById(R.id.tv_bottom_back_lobby).performClick();
        assertEquals(GameLobbyActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void theGamesAdCallShowsTheCachedAdAndClosingItRefreshesTheAd() throws Exception {
        String icon = serveIcon();
        TAdNative.setTestAd(new TAdNativeInfo("Ad title", "about", "Install", icon, icon));
        play(unzipped());
        // The ad's icon and image load in the background, so the test waits for both in the cached
        // entry before calling onAdShow.
        waitUntil("the ad's pictures are in", () -> h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).icon != null
                && h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).imageview != null);

        bridge().onAdShow();
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(AdDlgActivity.class.getName(), shown.intent.getComponent().getClassName());
        AdDlgActivity dialog = Robolectric.buildActivity(AdDlgActivity.class, shown.intent).setup().get();
        ViewGroup container = dialog.findViewById(R.id.ll_ads_container_dialog);
        assertEquals("Ad title", ((TextView) container.findViewById(R.id.tv_ad_title)).getText().toString());
        assertEquals("Install", ((TextView) container.findViewById(R.id.btn_download)).getText().toString());

        dialog.findViewById(R.id.iv_hot_games_close).performClick();
        assertTrue(dialog.isFinishing());
        // Closing the ad returns AD_RESULT_CODE. Feeding that result back to the game must replace
        // the cached TAdNative, meaning a new ad was requested.
        assertEquals(GameActivity.AD_RESULT_CODE, shadowOf(dialog).getResultCode());
        TAdNative cached = h5GameContantUtil.mCachedTAdNatives;
        shadowOf(game).receiveResult(shown.intent, GameActivity.AD_RESULT_CODE, null);
        assertNotSame(cached, h5GameContantUtil.mCachedTAdNatives);
    }

    @Test
    public void withNoAdTheGamesAdCallOnlyAsksForAnotherAd() {
        play(unzipped());
        // With no test ad set, the first ad load fails and the cache entry is flagged needRefresh.
        TAdNative failed = h5GameContantUtil.mCachedTAdNatives;
        assertFalse(failed.isAdLoaded());
        assertTrue(h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).needRefresh);

        bridge().onAdShow();
        // No ad screen starts, but the cached TAdNative is still replaced by a new request.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertNotSame(failed, h5GameContantUtil.mCachedTAdNatives);
    }

    @Test
    public void theGameScreenPinsTheGamesShortcut() throws Exception {
        App app = unzipped();
        app.setAppIconUrl(serveIcon());
        play(app);
        game.findViewById(R.id.tv_bottom_shortcut).performClick();
        ShortcutManager shortcuts = (ShortcutManager) this.app.getSystemService(Context.SHORTCUT_SERVICE);
        // Pinning waits for the icon to download, so the test polls for it.
        waitUntil("the shortcut is pinned", () -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("Game g1", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
    }

    @Test
    public void leavingBeforeTheShortcutsIconArrivesIsNoCrash() throws Exception {
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        // An uncaught exception on another thread would not fail the test by itself; this handler
        // records it so the assertion below can.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            App app = unzipped();
            // The icon server sends no bytes and holds until release, so the icon is still loading
            // when the activity is destroyed.
            app.setAppIconUrl(hangingZipUrl(new byte[10], 0));
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
                    new Intent(this.app, GameActivity.class).putExtra("app", app)).setup();
            controller.get().findViewById(R.id.tv_bottom_shortcut).performClick();
            controller.pause().stop().destroy();
            // Releasing after destroy makes the icon arrive late. The loop then runs the main
            // looper for up to 3 s, the window in which a late callback would crash.
            release.countDown();
            long end = System.currentTimeMillis() + 3000;
            while (crash.get() == null && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
            assertNull(crash.get());
        } finally {
            // Restored so later tests keep the handler that was there before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
