/*
 * Checks the game lobby's server calls against a local server: the game list request and its
 * failure, the "more games" entry, starting a game, the two JSON parsers, HttpRequester, and how
 * the ad slot key is saved. Answers come back asynchronously, so each test polls with waitUntil or
 * runs pending work with idle before it asserts. The tests also share state outside each object:
 * the "gamelobby" preferences, where the store's pageId and the slot key are written, and static
 * fields of h5GameContantUtil. The first test points h5GameContantUtil.URL at a refused port part
 * way through, so every request after that line fails.
 */
package com.velnero.gamefolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.bean.WebData;
import com.velnero.gamefolder.external.ui.GameExternalUIManager;
import com.velnero.gamefolder.http.HttpRequester;
import com.velnero.gamefolder.util.ContantUtil;
import com.velnero.gamefolder.util.JsonUtil;
import com.velnero.gamefolder.util.WebDataParser;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.transsion.core.utils.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ServerTest extends GameTestCase {

    /** Keeps what GameLobbyManager.getAllGamesList hands its callback. */
    static class Games implements GameLobbyManager.GameListCallBack {
        /**
         * Null until a callback runs. It then holds either the List or a "failed " string, so a
         * test can wait for non-null to cover both outcomes and cast afterwards.
         */
        final AtomicReference<Object> answer = new AtomicReference<>();

        public void requestSuccess(List<App> appList) {
            answer.set(appList);
        }

        public void requestFailure(Exception e) {
            // A null exception gives "failed null". The first test expects exactly that text, so
            // the lobby's failure path passes null here.
            answer.set("failed " + e);
        }
    }

    /**
     * The "gamelobby" preferences. The tests read the saved pageId and ad_slotId_key from them to
     * see what the code under test stored.
     */
    private SharedPreferencesUtil prefs() {
        return SharedPreferencesUtil.getInstance("gamelobby");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theGameListComesFromTheServerAndAFailureSaysSo() throws Exception {
        final Games games = new Games();
        // Country "IN". The served list holds one game, g1, so the size is 1.
        manager().getAllGamesList("IN", games);
        waitUntil("the games arrive", () -> games.answer.get() != null);
        List<App> list = (List<App>) games.answer.get();
        assertEquals(1, list.size());
        assertEquals("g1", list.get(0).getAppId());
        // The download address is the local server's base followed by /games/g1.zip, so the served
        // address is handed on as it is.
        assertEquals(server.baseUrl() + "/games/g1.zip", list.get(0).getAppDownloadUrl());

        // Port 1 on the loopback address refuses the connection, so the next list request reaches
        // requestFailure.
        h5GameContantUtil.URL = "http://127.0.0.1:1/leo-api/api?api_code=leo.game.product";
        final Games none = new Games();
        manager().getAllGamesList("IN", none);
        waitUntil("the failure arrives", () -> none.answer.get() != null);
        assertEquals("failed null", none.answer.get());
    }

    @Test
    public void moreGamesOpensTheStorePageWithTheServersAddressOnceItIsKnown() throws Exception {
        manager();
        // No list has been fetched yet, so no pageId is saved and the store opens with
        // ContantUtil.DEFAULT_PAGEID.
        GameManager.getInstance(app).GameGotoMore();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(GameSourceWebActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(ContantUtil.DEFAULT_PAGEID, store.getStringExtra("pageId"));

        // Fetching the list also saves the store's pageId, which the local server gives as
        // "local". The save lands later, so the test polls the preferences before it retries
        // GameGotoMore.
        manager().getAllGamesList("IN", new Games());
        waitUntil("the store's address is saved", () -> "local".equals(prefs().getString("pageId", "")));
        GameManager.getInstance(app).GameGotoMore();
        store = shadowOf(app).getNextStartedActivity();
        assertEquals("local", store.getStringExtra("pageId"));
        // homeUrl is the server's base plus /leo-api/api?api_code=game.center.store.
        assertEquals(server.baseUrl() + "/leo-api/api?api_code=game.center.store", store.getStringExtra("homeUrl"));
    }

    @Test
    public void moreGamesOpensTheLobbyWhenGamesAreStoredAndTheHostsToastsTakeNoNetwork() {
        final List<String> shown = new ArrayList<>();
        // The host's message sink collects texts into a list. The last assertion checks that no
        // Toast appeared as well.
        GameExternalUIManager.setsExternalUI(shown::add);
        manager();
        // Offline with no stored games, GameGotoMore starts no activity and reports no_network
        // once through the sink.
        goOffline();
        GameManager.getInstance(app).GameGotoMore();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(app.getString(R.string.no_network)), shown);
        assertNull(ShadowToast.getLatestToast());

        // The test is still offline here. One stored game with status 2017 is enough for
        // GameGotoMore to open the lobby anyway.
        storeGames(1, 2017);
        GameManager.getInstance(app).GameGotoMore();
        assertEquals(GameLobbyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startGameOpensTheLoadingScreenAndTheCachedListIsTheStoredOne() {
        // getCachedAppList returns the two stored games, with index 1 being g2.
        storeGames(2, 2017);
        assertEquals(2, manager().getCachedAppList().size());
        // A null App starts nothing.
        manager().startGame(app, null, "", Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The loading screen receives the App as the "appInfo" parcelable extra.
        manager().startGame(app, manager().getCachedAppList().get(1), "", Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(GameLoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("g2", ((App) loading.getParcelableExtra("appInfo")).getAppId());
    }

    @Test
    public void theGameListParserFlattensFloorsAndRefusesBadJson() {
        // Apps are gathered from every floor's appMapList in order. A floor without that list is
        // skipped and does not fail the parse, so this input gives 2 apps.
        List<App> apps = JsonUtil.parseAppList("{\"resultMap\":{\"webstoreFloorMapList\":[{\"appMapList\":[{\"appId\":\"a\"}]},"
                + "{\"title\":\"empty floor\"},{\"appMapList\":[{\"appId\":\"b\",\"appName\":\"B\"}]}]}}");
        assertEquals(2, apps.size());
        assertEquals("B", apps.get(1).getAppName());
        // Both bad text and a resultMap without webstoreFloorMapList give null, not an empty list.
        assertNull(JsonUtil.parseAppList("not json"));
        assertNull(JsonUtil.parseAppList("{\"resultMap\":{}}"));
    }

    @Test
    public void theSourceAnswerParserKeepsDefaultsForWhatIsMissing() throws Exception {
        // An explicit JSON null gives a null desc, and a missing resultMap gives a null result
        // map.
        WebData bare = WebDataParser.parseWebData(new JSONObject("{\"code\":\"1000\",\"desc\":null}"));
        assertEquals("1000", bare.getCode());
        assertNull(bare.getDesc());
        assertNull(bare.getResultMap());
        // A missing homeUrl stays null, and isRedDot is read as a boolean.
        WebData page = WebDataParser.parseWebData(new JSONObject("{\"resultMap\":{\"pageId\":\"p\",\"isRedDot\":true}}"));
        assertEquals("p", page.getResultMap().getPageId());
        assertNull(page.getResultMap().getHomeUrl());
        assertTrue(page.getResultMap().getisRedDot());
    }

    @Test
    public void theRequesterSendsItsParametersAsAQueryAndRefusesAnEmptyAddress() throws Exception {
        manager();
        final AtomicReference<Object> answer = new AtomicReference<>();
        HttpRequester.Callback callback = new HttpRequester.Callback() {
            public void onSuccess(WebData webData) {
                answer.set(webData);
            }

            public void onError(Exception exception) {
                answer.set(exception);
            }
        };
        // LinkedHashMap keeps the parameter order. The null value for "source" does not stop the
        // request from succeeding.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("api_code", "leo.source.url");
        params.put("source", null);
        HttpRequester.get(server.sourceUrl(), params, callback);
        waitUntil("the answer", () -> answer.get() != null);
        assertEquals("local", ((WebData) answer.get()).getResultMap().getPageId());

        answer.set(null);
        // The refused port reaches onError with an Exception, not onSuccess.
        HttpRequester.get("http://127.0.0.1:1/leo-api/api", params, callback);
        waitUntil("the failure", () -> answer.get() instanceof Exception);

        answer.set(null);
        try {
            // A blank address both throws IllegalStateException to the caller and hands one to
            // onError. idle() runs pending work so that the callback has arrived before the check.
            HttpRequester.get(" ", params, callback);
            fail("requested an empty address");
        } catch (IllegalStateException expected) {
            idle();
            assertTrue(answer.get() instanceof IllegalStateException);
        }
    }

    @Test
    public void theSlotKeyIsSavedOnlyWhenANewOneIsGiven() {
        manager();
        // With no new key, the static key takes the saved value and nothing is written to
        // ad_slotId_key.
        h5GameContantUtil.saveSlotIdKey(null, "saved");
        assertEquals("saved", h5GameContantUtil.key);
        assertNull(prefs().getString("ad_slotId_key"));

        // A non-null new key is written to ad_slotId_key.
        h5GameContantUtil.saveSlotIdKey("fresh", "saved");
        assertEquals("fresh", prefs().getString("ad_slotId_key"));
        // A null saved value leaves the key at "fresh" and keeps it in the preferences.
        h5GameContantUtil.saveSlotIdKey("fresh", null);
        assertEquals("fresh", h5GameContantUtil.key);
        assertFalse(ContantUtil.isEmpty(prefs().getString("ad_slotId_key")));
    }
}
