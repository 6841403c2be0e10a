/*
 * Base for the Robolectric tests. @Before resets state and starts the server, @After stops the
 * servers and clears test hooks, and the helpers drive the main looper while downloads run on real
 * threads. Because background work is real, tests poll with waitUntil, which idles the main looper
 * between checks. release and ranges are shared with hangingZipUrl, so a test can unblock a held
 * response and see which Range headers arrived.
 */
package com.velnero.gamefolder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.bean.ConfigBean;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.db.DataReportDao;
import com.velnero.gamefolder.db.DownloadDao;
import com.velnero.gamefolder.external.ui.GameExternalUIManager;
import com.velnero.gamefolder.http.HttpRequester;
import com.velnero.gamefolder.lobbydata.AppListStore;
import com.velnero.gamefolder.util.ClickFilter;
import com.velnero.gamefolder.util.ContantUtil;
import com.velnero.gamefolder.util.GameFileUtil;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.transsion.core.CoreUtil;
import com.zero.iad.core.ad.TAdNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gameserver.LocalGameServer;

/**
 * Each test starts as a fresh process would: the app's singletons and shared statics are cleared,
 * and the code's server addresses point at a LocalGameServer on 127.0.0.1 that serves one game
 * zip, "g1".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected LocalGameServer server;
    protected File zips;
    protected HttpServer hangingServer;
    /**
     * Counts down once per test. A held response waits on it, and stopServer also counts it down
     * so no server thread stays blocked after the test.
     */
    protected final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Range header of each request to the hanging server, in arrival order; a missing header
     * is stored as the text null.
     */
    protected final List<String> ranges = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startAsNewProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These names must match the singleton fields exactly. A renamed field makes setStatic
        // throw NoSuchFieldException, failing every test in setup.
        setStatic(GameLobbyManager.class, "gameLobbyManager", null);
        setStatic(GameManager.class, "sGameManager", null);
        setStatic(AppDao.class, "sInstance", null);
        setStatic(DataReportDao.class, "instance", null);
        setStatic(DownloadDao.class, "instance", null);
        setStatic(AppListStore.class, "sInstance", null);
        setStatic(ConfigBean.class, "configBean", null);
        setStatic(HttpRequester.class, "instance", null);
        setStatic(ClickFilter.class, "lastClickTime", 0L);
        setStatic(CoreUtil.class, "sContext", null);
        GameManager.unzipingList.clear();
        GameFileUtil.unzipCallbacks.clear();
        GameLobbyActivity.isEdit = false;
        h5GameContantUtil.key = null;
        h5GameContantUtil.mCachedTAdNatives = null;
        h5GameContantUtil.mCachedTAdNativeInfos = null;
        h5GameContantUtil.cachedAds.clear();

        zips = temp.newFolder("zips");
        // 256 * 1024 = 262144 random bytes, which deflate cannot shrink. g1's zip is therefore
        // well over the 40000 and 10000 byte points where the hanging tests stall.
        writeGameZip(new File(zips, "g1.zip"), 256 * 1024);
        server = new LocalGameServer(zips, 0);
        server.start();
        // Both the release and debug addresses point at the local server, so whichever one the
        // code picks reaches it.
        h5GameContantUtil.RELEASE = h5GameContantUtil.DEBUG = server.gameListUrl();
        ContantUtil.RELEASEHOST = ContantUtil.TESTHOST = server.sourceUrl();

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports 1000000 blocks as total, free and available on external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
    }

    @After
    public void stopServer() {
        server.stop();
        // Release is counted down before the hanging server stops, so a handler blocked in await
        // returns; stop(0) then closes without waiting.
        release.countDown();
        if (hangingServer != null) {
            hangingServer.stop(0);
        }
        // These hooks are static and would otherwise carry over into the next test.
        GameExternalUIManager.setsExternalUI(null);
        TAdNative.setTestAd(null);
        ContantUtil.setAnalytics(null);
    }

    /**
     * Reflection reaches private statics. A null value on a primitive field throws, so primitives
     * must be given boxed values such as 0L.
     */
    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the next tap through the app's 500 ms rapid-click filter. */
    protected static void nextClick() {
        try {
            setStatic(ClickFilter.class, "lastClickTime", 0L);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void writeGameZip(File zip, int dataBytes) throws Exception {
        // Seed 7 gives the same data bytes on every run.
        byte[] data = new byte[dataBytes];
        new Random(7).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><body>game</body></html>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("data.bin"));
            out.write(data);
        }
    }

    /** A game as the server lists it: its zip and icon on the local server. */
    protected App game(String id, int position, int status) {
        // The title is "Game " plus the id, which the notification and shortcut tests check. The
        // zip and icon live under /games/ on the local server, so only ids with a file in zips can
        // actually download.
        return new App(id, "game." + id, position, status, null, 0, "Game " + id,
                server.baseUrl() + "/games/" + id + ".zip", server.baseUrl() + "/games/" + id + ".png",
                null, "1", null, null, null);
    }

    /** Stores games g1..gN in the Apps table, in that order, all with the given status. */
    protected void storeGames(int count, int status) {
        for (int i = 1; i <= count; i++) {
            // The position is i - 1, so g1 sits at 0 and g3 at 2.
            AppDao.getInstance(app).insertDate(game("g" + i, i - 1, status));
        }
    }

    protected GameLobbyManager manager() {
        return GameLobbyManager.getInstance(app);
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock, running the delayed tasks that fall due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, while background work goes on for real. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s. Each round idles the main looper and then checks, sleeping 20 ms so
        // background threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting until " + what);
    }

    /** Waits for a dialog that the app shows after work off the main thread and a delay. */
    protected static Dialog waitForDialog() throws InterruptedException {
        waitUntil("a dialog shows", () -> {
            // Each check also advances the looper clock by 100 ms, so the dialog's delay passes
            // while the test polls.
            idleFor(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Draws frames of the screen, as the display would, while animations and scrolls run. */
    protected static void drawFrames(View root, int frames) {
        // The bitmap is at least 1 by 1, since createBitmap rejects a zero size and a view that
        // has not been laid out has size 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < frames; i++) {
            idleFor(50);
            root.draw(canvas);
        }
    }

    protected void useWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Reports a connected wifi network as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network reads as being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /**
     * A zip server that sends the first bytes of its zip and holds the rest until release is
     * counted down; a request with a Range gets the rest at once. Returns the zip's address.
     */
    protected String hangingZipUrl(final byte[] zip, final int firstBytes) throws IOException {
        // Port 0 picks a free loopback port.
        hangingServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hangingServer.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Takes the start offset from a "bytes=N-" header; a header in any other form makes
            // parseInt throw.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from == 0) {
                // A request from byte 0 declares the full length and sends firstBytes with a
                // flush. It then blocks for up to 15 s on release before sending the rest.
                exchange.sendResponseHeaders(200, zip.length);
                exchange.getResponseBody().write(zip, 0, firstBytes);
                exchange.getResponseBody().flush();
                try {
                    release.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.getResponseBody().write(zip, firstBytes, zip.length - firstBytes);
                exchange.close();
                return;
            }
            // A ranged request gets 206 with the remaining bytes at once: bytes=40000- on a zip of
            // length L sends L - 40000 bytes.
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
            exchange.sendResponseHeaders(206, zip.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip, from, zip.length - from);
            }
        });
        // A cached pool lets a ranged request be served while an earlier full request is still
        // blocked.
        hangingServer.setExecutor(Executors.newCachedThreadPool());
        hangingServer.start();
        // The handler ignores the path, so any path under this host is served the same zip.
        return "http://127.0.0.1:" + hangingServer.getAddress().getPort() + "/game.zip";
    }
}
