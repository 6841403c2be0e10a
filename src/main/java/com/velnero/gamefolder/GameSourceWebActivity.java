/*
 * Hosts a WebView page that lists external games and lets that page drive downloads through this
 * activity, exposed to script as deskApk. On create, the saved apps' download states are grouped
 * into comma-separated id lists and appended, with device details, to homeUrl for the first load.
 * Page calls save the app to AppDao and start, pause, resume or launch it through
 * GameLobbyManager. Download events come back through DownloadStatusCallback, which posts to
 * JsStatusHandler so the page's status functions run on the main thread. The callback is
 * registered in onCreate and removed, and the database closed, in onDestroy.
 */
package com.velnero.gamefolder;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velnero.gamefolder.base.BaseActivity;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.external.ui.GameExternalUIManager;
import com.velnero.gamefolder.util.ConstantUtil;
import com.velnero.gamefolder.util.ContantUtil;
import com.transsion.core.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/*
 *用来展示外部H5游戏加载来源
 */

public class GameSourceWebActivity extends BaseActivity {
    private String homeUrl;
    /**
     * homeUrl is both the base of the first URL and the origin that in-page navigation is limited
     * to.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private AppDao appDao;
    private String pageId;
    /**
     * Read once after the first load and appended to when the page adds an app; play, pause and
     * exit consult it.
     */
    private List<App> appList;
    private GameLobbyManager mGameLobbyManager = null;
    /**
     * Created with the activity on the main thread, so it runs on the main looper.
     * JavaScript-interface calls, which WebView makes off the UI thread, and download events reach
     * the WebView only through it.
     */
    private JsStatusHandler handler = new JsStatusHandler(this);
    /**
     * The same instance is registered, passed to every download started here and unregistered in
     * onDestroy.
     */
    private DownloadStatusCallback callback = new DownloadStatusCallback(this);

    public static final String DOWNLOAD_STATUS_ACTION = "com.velnero.gamefolder.DownloadAppService";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_webview);

        // On API 21 and later the layout extends under the status bar, which gets a
        // semi-transparent black background. Older versions clear the translucent flags and keep
        // the default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上, 设置半透明遮罩
            Window window = getWindow();

            //View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE 全屏布局并保持布局状态
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //去掉 透明状态栏和透明导航栏的flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager
                    .LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Alpha 68 of 255, roughly 27% opaque black.
            window.setStatusBarColor(Color.argb(68, 0, 0, 0));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager
                    .LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        Intent intent = getIntent();
        pageId = intent.getStringExtra("pageId");
        homeUrl = intent.getStringExtra("homeUrl");
        mGameLobbyManager = GameLobbyManager.getInstance(getApplicationContext());

        progressBar = findViewById(R.id.pb_progress);
        // A 2-pixel, full-width bar is pushed down by the status bar height, because the layout
        // now starts under the status bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        params.setMargins(0, getStatusBarHeight(), 0, 0);
        progressBar.setLayoutParams(params);
        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and is re-shown only from INVISIBLE, so once it is GONE it
                // stays hidden on later loads while progress values are still set.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                    }
                    progressBar.setProgress(newProgress);//设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // 不允许混合内容：页面可调用deskApk，不能加载http脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Exposes this activity's @JavascriptInterface methods to page script under the name
        // deskApk; WebView calls them on a background thread.
        webView.addJavascriptInterface(this, "deskApk");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 页面可调用deskApk，只允许在homeUrl的同源页面间跳转
                Uri home = Uri.parse(String.valueOf(homeUrl));
                // Returning true cancels the navigation, so only URLs whose scheme and authority
                // (host and port) equal homeUrl's load. For example, the same host over http
                // instead of https is dropped rather than opened elsewhere.
                Uri target = Uri.parse(url);
                return !(TextUtils.equals(home.getScheme(), target.getScheme())
                        && TextUtils.equals(home.getAuthority(), target.getAuthority()));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtils.d("sslerror", error.getPrimaryError());
                // 证书校验失败时由默认实现取消加载
                super.onReceivedSslError(view, handler, error);
            }
        });
        appDao = AppDao.getInstance(getApplicationContext());
        // The first load carries a snapshot of the database states. appList is then read
        // separately and becomes the list the script methods search and append to.
        searchDBandLoadWeb(appDao, webView, pageId, homeUrl);

        appList = appDao.getAllAppDate();
        mGameLobbyManager.addALLCallBackLister(callback);
    }


    /**
     * 获取系统statusBar高度
     *
     * @return 状态栏高度（像素），获取不到时为0
     */
    public int getStatusBarHeight() {
        int height = 0;
        // Looks up the platform's status_bar_height dimension by name; a resource id of 0 means it
        // was not found, so 0 is returned.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The lobby is reopened only when at least one app is saved, including apps added from the
        // page during this visit. NEW_TASK is required because the intent is started from the
        // application context.
        if (appList.size() > 0) {
            Intent intent = new Intent(getApplicationContext(), GameLobbyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }


    /**
     * Detaches the WebView from its parent before stopping and destroying it, and turns JavaScript
     * off first so no page script runs during teardown.
     */
    private void destroyWebView() {

        if (webView != null) {

            ViewParent parent = webView.getParent();

            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.stopLoading();

            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();

            try {
                // Any exception from destroy is printed and ignored so onDestroy can finish.
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onDestroy() {
        // Unregisters first so no more download events post to the handler. The database and
        // WebView are closed next, and pending handler messages are dropped last so none reach the
        // destroyed WebView.
        mGameLobbyManager.removeALLCallBackLister(callback);
        appDao.closeDB();
        destroyWebView();
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive.
     * Each message carries the appId in obj and the status in what, and that status picks the page
     * function to call.
     */
    private static class JsStatusHandler extends Handler {
        private final WeakReference<GameSourceWebActivity> activityRef;

        public JsStatusHandler(GameSourceWebActivity activity) {
            activityRef = new WeakReference<GameSourceWebActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped.
            GameSourceWebActivity activity = activityRef.get();
            String appId = null;
            if (activity != null) {
                appId = (String) msg.obj;
                switch (msg.what) {
                    case ConstantUtil.DOWNLOAD_STATUS_COMPLETE:

                        // Calls a global function defined by the page, passing appId as a quoted
                        // string literal.
                        activity.webView.loadUrl("javascript:appStatusToPlayById('"+appId+"')");

                        break;
                    case ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING:
                        activity.webView.loadUrl("javascript:appStatusToDownloadById('"+appId+"')");
                        break;
                    case ConstantUtil.DOWNLOAD_STATUS_PAUSE:
                        activity.webView.loadUrl("javascript:appStatusToPauseById('"+appId+"')");
                        break;
                    case ConstantUtil.DOWNLOAD_STATUS_FAILED:
                        activity.webView.loadUrl("javascript:appStatusToFailById('"+appId+"')");
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Bridges GameLobbyManager download events to JsStatusHandler. Queued and progress events are
     * ignored; the other four each become one message with the matching status and the appId.
     * Sending through the handler runs the page update on the main looper whatever thread the
     * event arrives on.
     */
    private static class DownloadStatusCallback implements DownloadCallback2 {
        private final WeakReference<GameSourceWebActivity> activityRef;
        private GameSourceWebActivity activity;

        public DownloadStatusCallback(GameSourceWebActivity activity) {
            activityRef = new WeakReference<GameSourceWebActivity>(activity);
        }

        @Override
        public void onDownloadQueued(String appId) {

        }

        @Override
        public void onDownloadStarted(String appId) {
            activity = activityRef.get();
            if (activity != null) {

                Message msg = new Message();
                msg.what = ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING;
                msg.obj = appId;
                activity.handler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadProgress(String appId, long current, long total) {

        }

        @Override
        public void onDownloadPaused(String appId) {
            activity = activityRef.get();
            if (activity != null) {
                Message msg = new Message();
                msg.what = ConstantUtil.DOWNLOAD_STATUS_PAUSE;
                msg.obj = appId;
                activity.handler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadCompleted(String appId, String path) {
            activity = activityRef.get();
            if (activity != null) {
                Message msg = new Message();
                msg.what = ConstantUtil.DOWNLOAD_STATUS_COMPLETE;
                msg.obj = appId;
                activity.handler.sendMessage(msg);
            }
        }

        @Override
        public void onDownloadFailed(String appId) {
            activity = activityRef.get();
            if (activity != null) {
                Message msg = new Message();
                msg.what = ConstantUtil.DOWNLOAD_STATUS_FAILED;
                msg.obj = appId;
                activity.handler.sendMessage(msg);
            }
        }

    }


    /**
     * Called by the page with a JSON string holding the app's id, name, download URL, icon URL,
     * package, slot, size and floor type. Every key is required, and a missing one throws into the
     * catch below.
     */
    @JavascriptInterface
    public void actionFromJsWithAppInfo(String result) {
        String appId = null;
        try {
            JSONObject jsonObj = new JSONObject(result);
            appId = jsonObj.getString("appId");
            String appName = jsonObj.getString("appName");
            String downloadUrl = jsonObj.getString("downloadUrl");
            String appIconUrl = jsonObj.getString("iconUrl");
            String packageName = jsonObj.getString("packageName");
            String slotId = jsonObj.getString("slotId");
            String appSize = jsonObj.getString("appSize");
            String floorType = jsonObj.getString("floorType");
            LogUtils.i("slf", packageName);
            LogUtils.i("slf", "floorType = " + floorType);
            // Storage is checked through ContantUtil.isRoomEnough(30) before anything is saved. On
            // a shortfall, a toast is shown and the page is told the app failed.
            if (ContantUtil.isRoomEnough(30)) {
                // getAppCount() is read before insertion, so with n saved apps n is passed. The
                // status starts as DOWNLOAD_STATUS_WAITING.
                App tmpApp = new App(appId, packageName, appDao.getAppCount(), ConstantUtil.DOWNLOAD_STATUS_WAITING,
                        slotId, 0, appName, downloadUrl, appIconUrl, null, appSize, null, null, null);
                // Saved to the database and to appList before the download starts, so later play
                // and pause calls from the page can find it.
                appDao.insertDate(tmpApp);
                appList.add(tmpApp);
                // downloadAPK checks storage a second time before starting.
                downloadAPK(tmpApp);
            } else {
                GameExternalUIManager.ShowToast(this, getString(R.string.no_storage), Toast.LENGTH_SHORT);
                Message msg = new Message();
                msg.what = ConstantUtil.DOWNLOAD_STATUS_FAILED;
                msg.obj = appId;
                handler.sendMessage(msg);
            }


        } catch (Exception e) {
            LogUtils.i("slf", "Js object error" + e);
            // A failure after appId was read (a later missing key, or a database or download
            // error) is reported for that id. If the JSON was invalid or had no appId, the page
            // gets no status.
            if (null != appId) {
                handler.obtainMessage(ConstantUtil.DOWNLOAD_STATUS_FAILED, appId).sendToTarget();
            }
        }
    }

    @JavascriptInterface
    public void actionFromJsToExit() {
        // Same exit path as the back button: return to the lobby only if apps are saved.
        if (appList.size() > 0) {
            Intent intent = new Intent(getApplicationContext(), GameLobbyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    @JavascriptInterface
    public void actionFromJsToPlay(String appId) {
        LogUtils.i("slf", "to play " + appId);
        // Searches this activity's appList, which includes apps added from the page; unknown ids
        // are ignored.
        int appPosition = getAppPositionInList(appList, appId);
        if (-1 != appPosition) {
            App tmpApp = appList.get(appPosition);
            LogUtils.i("slf", "packageName = " + tmpApp.getPackageName());
            LogUtils.i("slf", tmpApp.getAppName());
            LogUtils.i("slf", tmpApp.getAppId());
            LogUtils.i("slf", tmpApp.getAppName());
            LogUtils.i("slf", "size = " + tmpApp.getAppSize());
            LogUtils.i("slf", tmpApp.getAppIconUrl());
            LogUtils.i("slf", tmpApp.getSlotId());
            mGameLobbyManager.startGame(getApplicationContext(), tmpApp, "", 0);
        }
    }

    @JavascriptInterface
    public void actionFromJsToPause(String appId) {
        LogUtils.i("slf", "to pause " + appId);
        // Unknown ids are ignored.
        int appPosition = getAppPositionInList(appList, appId);
        if (-1 != appPosition) {
            App tmpApp = appList.get(appPosition);
            mGameLobbyManager.pauseDownload(tmpApp);
        }
    }

    @JavascriptInterface
    public void actionFromJsToContinue(String appId) {
        LogUtils.i("slf", "to continue " + appId);
        // Unlike play and pause, resume searches GameLobbyManager's list rather than appList; the
        // first matching id wins, and an unknown id does nothing.
        List<App> tmpAppList = mGameLobbyManager.getAppList();
        for (App tmpapp : tmpAppList) {
            if (tmpapp.getAppId().equals(appId)) {
                // Passes this activity weakly, plus the shared callback, so resumed downloads
                // report back to the page.
                mGameLobbyManager.StartDownLoadTask(new WeakReference<>(GameSourceWebActivity.this),
                        tmpapp, callback);
                return;
            }
        }

    }

    /**
     * 根据appId查找应用在列表中的索引
     *
     * @param appList 应用列表
     * @param appId   应用id
     * @return 应用在列表中的索引，未找到时为-1
     */
    public int getAppPositionInList(List<App> appList, String appId) {
        // Linear scan that returns the first matching index.
        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).getAppId().equals(appId)) {
                return i;
            }
        }
        return -1;
    }

    public void downloadAPK(App app) {
        // Checks storage again even when the caller already did. On a shortfall it only shows a
        // toast: nothing starts and no status is sent to the page.
        if (ContantUtil.isRoomEnough(30)) {
            mGameLobbyManager.StartDownLoadTask(new WeakReference<>(this), app, callback);
        } else {
            GameExternalUIManager.ShowToast(this, getString(R.string.no_storage), Toast.LENGTH_SHORT);
        }
    }



    /**
     * Builds the first URL: homeUrl, then pageId, device details and five comma-joined id lists
     * grouped by status. Each list is built with a trailing comma and passed through
     * ContantUtil.formatList. Parameters start with '&', so the result forms a query only if
     * homeUrl already contains one. For example, with a1 paused and a2 and a3 downloading,
     * sbPaused holds a1, and sbDownloaded holds a2,a3, before formatting.
     */
    private void searchDBandLoadWeb(AppDao appDao, WebView webView, String pageId, String homeUrl) {
        String brand = ContantUtil.getBrand();
        String country = ContantUtil.getCountryCode();
        String model = ContantUtil.getPhoneModel();
        String device = ContantUtil.getType(AppContextHolder.getContext());
        String operator = ContantUtil.getOperator(AppContextHolder.getContext());
        List<App> mDefaultAppList = appDao.getAllAppDate();
        StringBuilder sbCompleted = new StringBuilder("");
        StringBuilder sbFailed = new StringBuilder("");
        StringBuilder sbDownloaded = new StringBuilder("");
        StringBuilder sbPaused = new StringBuilder("");
        StringBuilder sbInQueue = new StringBuilder("");
        String completedList = "";
        String downloadedList = "";
        String pausedList = "";
        String failedList = "";
        String inQueueList = "";
        try {
            if (mDefaultAppList != null) {
                for (int i = 0; i < mDefaultAppList.size(); i++) {
                    // DOWNLOADING and INSTALLING both go to the downloading list. Complete apps
                    // are collected in the second loop, and any other status appears in no list.
                    switch (mDefaultAppList.get(i).getStatus()) {
                        case ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING:
                        case ConstantUtil.DOWNLOAD_STATUS_INSTALLING:
                            sbDownloaded.append(mDefaultAppList.get(i).getAppId() + ",");
                            break;
                        case ConstantUtil.DOWNLOAD_STATUS_PAUSE:
                            sbPaused.append(mDefaultAppList.get(i).getAppId() + ",");
                            break;
                        case ConstantUtil.DOWNLOAD_STATUS_FAILED:
                            sbFailed.append(mDefaultAppList.get(i).getAppId() + ",");
                            break;
                        case ConstantUtil.DOWNLOAD_STATUS_WAITING:
                            sbInQueue.append(mDefaultAppList.get(i).getAppId() + ",");
                            break;
                        default:
                            break;
                    }
                }
            }
            if (mDefaultAppList != null) {
                for (int i = 0; i < mDefaultAppList.size(); i++) {
                    if (mDefaultAppList.get(i).getStatus() == ConstantUtil.DOWNLOAD_STATUS_COMPLETE) {
                        sbCompleted.append(mDefaultAppList.get(i).getAppId() + ",");
                    }
                    LogUtils.i("slf", "app status:" + mDefaultAppList.get(i).getAppId() + " " + mDefaultAppList.get(i).getStatus());
                }
            }
        } catch (Exception e) {
            // An exception stops the grouping, but the lists built so far are still formatted and
            // sent.
            e.printStackTrace();
        }
        completedList = ContantUtil.formatList(sbCompleted).toString();
        pausedList = ContantUtil.formatList(sbPaused).toString();
        failedList = ContantUtil.formatList(sbFailed).toString();
        downloadedList = ContantUtil.formatList(sbDownloaded).toString();
        inQueueList = ContantUtil.formatList(sbInQueue).toString();
        LogUtils.i("slf", ": " + completedList);
        LogUtils.i("slf", ": " + pausedList);
        LogUtils.i("slf", ": " + failedList);
        LogUtils.i("slf", ": " + downloadedList);
        LogUtils.i("slf", ": " + inQueueList);
        LogUtils.i("slf", homeUrl + "&pageId=" + pageId + "&brand=" + brand + "&country=" + country + "&model=" + model +
                "&source=" + "gameLobby" + "&device=" + device + "&operator=" + operator + "&completedList=" + completedList +
                "&pausedList=" + pausedList + "&failedList=" + failedList + "&downloadingList=" + downloadedList +
                "&inQueueList=" + inQueueList);
        // The parameter names differ from the local ones: downloadedList is sent as
        // downloadingList.
        webView.loadUrl(homeUrl + "&pageId=" + pageId + "&brand=" + brand + "&country=" + country + "&model=" + model +
                "&source=" + "gameLobby" + "&device=" + device + "&operator=" + operator + "&completedList=" + completedList +
                "&pausedList=" + pausedList + "&failedList=" + failedList + "&downloadingList=" + downloadedList + "&inQueueList=" + inQueueList);
    }

}
