/*
 * Coordinates the game lobby: one process-wide instance fetches the game list over HTTPS,
 * refreshes a cached pageId and homeUrl from a second endpoint, and decides which screen to open.
 * GameGotoMore reads the local app database first and opens the lobby activity when it holds
 * games; otherwise it opens a web page built from the cached or built-in pageId and homeUrl. The
 * cached values live in the "gamelobby" preferences, written by WebDataCallback and read by
 * GameGotoMore, so a refresh must finish before new values take effect. The remaining public
 * methods launch games, delete cached games, or remove shortcuts for apps that are passed in or
 * held in the database.
 */
package com.velnero.gamefolder;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.velnero.gamefolder.http.HttpRequester;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.bean.ConfigBean;
import com.velnero.gamefolder.bean.WebData;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.external.ui.GameExternalUIManager;
import com.velnero.gamefolder.util.CertUtil;
import com.velnero.gamefolder.util.ConstantUtil;
import com.velnero.gamefolder.util.ContantUtil;
import com.velnero.gamefolder.util.GameFileUtil;
import com.velnero.gamefolder.util.JsonUtil;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.transsion.core.log.LogUtils;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.http.HttpClient;
import com.transsion.http.builder.PostRequestBuilder;
import com.transsion.http.impl.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameManager {
    /**
     * Created lazily; getInstance keeps the first Context it receives for the life of the process.
     */
    private static GameManager sGameManager;
    /**
     * Reassigned on each GameGotoMore call and used there only to test whether the database holds
     * any games.
     */
    private List<App> appList;
    private Context mContext;
    public final AppDao mAppDao;
    private SharedPreferencesUtil mPrefUtils = null;
    public static Map<String, Boolean> unzipingList = new HashMap<>();

    /**
     * Binds the database access object and the "gamelobby" preferences store once, so every method
     * of the instance shares them.
     */
    private GameManager(Context context) {
        this.mContext = context;
        mAppDao = AppDao.getInstance(mContext);
        mPrefUtils = SharedPreferencesUtil.getInstance("gamelobby");
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static GameManager getInstance(Context context) {
        if (sGameManager == null) {
            sGameManager = new GameManager(context);
        }
        return sGameManager;
    }

    /**
     * Stores key globally in h5GameContantUtil so ConfigBean can look up its page name, builds the
     * POST parameters, and reports the parsed list or a failure to gameInfoCallback
     * asynchronously.
     */
    public void getGameList(final String key, final GameListCallback gameInfoCallback) {
        h5GameContantUtil.key = key;
        Map<String, String> map = new HashMap<>();
        // VERSION joins the name and the code with an underscore, giving "1.2.026_12026".
        map.put(h5GameContantUtil.VERSION, "1.2.026" + "_" + "12026");
        map.put(h5GameContantUtil.CLIENT_VERSION_NAME, "1.2.026");
        map.put(h5GameContantUtil.SOURCE, "game_lobby");
        map.put(h5GameContantUtil.PRODUCT, "game_lobby");
        map.put(h5GameContantUtil.PAGE_NAME, ConfigBean.getInstance(mContext).getGameListPagename(h5GameContantUtil.key));
        map.put(h5GameContantUtil.BRAND, ContantUtil.getBrand());
        map.put(h5GameContantUtil.MODEL, ContantUtil.getPhoneModel());
        map.put(h5GameContantUtil.LANGUAGE, ContantUtil.getLanguage());

        // The WebData refresh runs only when the network check passes and is separate from the
        // game list request; its result never reaches gameInfoCallback.
        if (ContantUtil.checkNetworkState(mContext.getApplicationContext())) {
            getWebDataFromServer();
        }

        PostRequestBuilder post = HttpClient.post().readTimeout(ConstantUtil.NETWORK_TIMEOUT).connectTimeout(ConstantUtil.NETWORK_TIMEOUT).url(h5GameContantUtil.URL);
        // The SSL socket factory built from the named certificate is applied only when CertUtil
        // returns one; otherwise the client keeps its default.
        if (CertUtil.getSSLSocketFactory(GameLobbyManager.getApplicationContext(), ContantUtil.CERT_NAME) != null) {
            post.sslSocketFactory(CertUtil.getSSLSocketFactory(GameLobbyManager.getApplicationContext(), ContantUtil.CERT_NAME));
        }
        // Copies every map entry into the POST body as a parameter; because the map is a HashMap,
        // parameter order is not fixed.
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key1 = iter.next();
            String value = map.get(key1);
            post.addParam(key1, value);
        }
        LogUtils.v("HTTPS", "URL :" + h5GameContantUtil.URL + " \nparameter :" + map.toString());
        post.build().execute(new StringCallback() {
            @Override
            public void onFailure(int status, String error_msg, Throwable e) {
                // The Throwable is only logged, and requestFailure always receives null.
                if (e.getMessage() != null) {
                    LogUtils.e("request error:", e.getMessage());
                }
                gameInfoCallback.requestFailure(null);
            }

            @Override
            public void onSuccess(int status, String httpResponse) {
                LogUtils.v("HTTPS", "getGameList-httpResponse :" + httpResponse);
                // The parsed list goes straight to requestSuccess; it is not stored in appList or
                // in the database here.
                List<App> appList = JsonUtil.parseAppList(httpResponse);
                gameInfoCallback.requestSuccess(appList);
            }
        });
    }

    /**
     * 接口调用异步回调接口
     *
     */
    public static interface GameListCallback {
        /**
         * 获取游戏列表成功
         */
        public void requestSuccess(List<App> gameList);

        /**
         * 获取游戏列表失败
         */
        public void requestFailure(Exception e);
    }

    /**
     * Static, so it holds no reference to the manager; it writes to the "gamelobby" store by name,
     * the same store that mPrefUtils wraps.
     */
    private static class WebDataCallback implements HttpRequester.Callback {

        @Override
        public void onError(Exception e) {
            LogUtils.i("slf", "request WebData failure");
        }

        @Override
        public void onSuccess(WebData webData) {
            LogUtils.i("slf", "request WebData success");
            // Only a code of "1000" stores pageId and homeUrl; any other code logs code and desc
            // and leaves the earlier cached values in place.
            if (webData.getCode().equals("1000")) {
                LogUtils.i("slf", "success to get pageId " + webData.getResultMap().getPageId());
                LogUtils.i("slf", "success to get isRedDot " + (webData.getResultMap().getisRedDot() ? "true" : "false"));
                LogUtils.i("slf", "success to get homeUrl " + webData.getResultMap().getHomeUrl());
                SharedPreferencesUtil.getInstance("gamelobby").putString("pageId", webData.getResultMap().getPageId());
                SharedPreferencesUtil.getInstance("gamelobby").putString("homeUrl", webData.getResultMap().getHomeUrl());
                LogUtils.i("slf", "homeUrl " + SharedPreferencesUtil.getInstance("gamelobby").getString("homeUrl"));
            } else {
                LogUtils.i("slf", "request success but code = " + webData.getCode());
                LogUtils.i("slf", "request success but desc = " + webData.getDesc());
            }
        }
    }

    /**
     * Sends a GET to ContantUtil.HOST with api_code and source and does not wait; results arrive
     * only through WebDataCallback, which fills the preferences that GameGotoMore reads.
     */
    private void getWebDataFromServer() {
        //用 temp 缓存参数
        Map<String, String> tmpParam = new HashMap<>();
        tmpParam.put("api_code", "leo.source.url");
        LogUtils.i("slf", "api_code:leo.source.url");

        //获取source参数
        String source = "gameLobby";
        tmpParam.put("source", source);
        LogUtils.i("slf", "source:" + source);

        // 获取链接
        HttpRequester.get(ContantUtil.HOST, tmpParam, new WebDataCallback());

    }

    /**
     * Picks the screen to open: the native lobby when the database has games, a web page when it
     * is empty and the network is up, and a no-network toast otherwise. The slotId extra depends
     * on which of three host package names the context belongs to; any other host gets no slotId.
     */
    public void GameGotoMore() {
        //-----进入游戏列表业务------

        // 从本地获取列表信息显示，界面更流畅
        appList = mAppDao.getAllAppDate();
        // A stored list wins even when offline, so the lobby opens without a network check.
        if (appList.size() > 0) {
            Intent intent = new Intent();
            intent.setClass(mContext,GameLobbyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if("com.transsion.hilauncher".equals(mContext.getPackageName())){
                intent.putExtra("slotId","HIOSLauncher_ZeroScreen_GameLobby_SlotId");
            }else  if("com.transsion.XOSLauncher".equals(mContext.getPackageName())){
                intent.putExtra("slotId","XOSLauncher_ZeroScreen_GameLobby_SlotId");
            }else  if("com.android.core.widget".equals(mContext.getPackageName())){
                intent.putExtra("slotId","UScreen_ZeroScreen_GameLobby_SlotId");
            }
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added
            // above.
            mContext.getApplicationContext().startActivity(intent);
        } else {

            // 无本地列表情况，才需要连接网络请求
            if (ContantUtil.checkNetworkState(mContext.getApplicationContext())) {
                LogUtils.i("slf----", mPrefUtils.getString("pageId", ""));
                LogUtils.i("slf----", mPrefUtils.getString("homeUrl", ""));
                // 判断 pageId 与 homeUrl 是否为空
                if ("".equals(mPrefUtils.getString("pageId", "")) || "".equals(mPrefUtils.getString("homeUrl", ""))) {
                    // 为空，则使用默认的 pageId 与 homeUrl
                    Intent intent = new Intent(mContext.getApplicationContext(), GameSourceWebActivity.class);
                    // Built-in values are used when either cached value is empty; for example, a
                    // stored pageId with an empty homeUrl still takes this branch.
                    intent.putExtra("pageId", "148895160238601031905");
                    intent.putExtra("homeUrl", "https://app.example/leo-api/api?api_code=game.center.store");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if("com.transsion.hilauncher".equals(mContext.getPackageName())){
                        intent.putExtra("slotId","HIOSLauncher_ZeroScreen_GameLobby_SlotId");
                    }else  if("com.transsion.XOSLauncher".equals(mContext.getPackageName())){
                        intent.putExtra("slotId","XOSLauncher_ZeroScreen_GameLobby_SlotId");
                    }else  if("com.android.core.widget".equals(mContext.getPackageName())){
                        intent.putExtra("slotId","UScreen_ZeroScreen_GameLobby_SlotId");
                    }
                    mContext.getApplicationContext().startActivity(intent);
                    LogUtils.i("slf", "homeUrl111 " + SharedPreferencesUtil.getInstance("gamelobby").getString("homeUrl"));
                } else {
                    // 不为空，则取缓存中的值显示页面
                    Intent intent = new Intent(mContext.getApplicationContext(), GameSourceWebActivity.class);
                    // Both values come from the store that WebDataCallback fills after a code of
                    // "1000".
                    intent.putExtra("pageId", mPrefUtils.getString("pageId", ""));
                    intent.putExtra("homeUrl", mPrefUtils.getString("homeUrl", ""));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if("com.transsion.hilauncher".equals(mContext.getPackageName())){
                        intent.putExtra("slotId","HIOSLauncher_ZeroScreen_GameLobby_SlotId");
                    }else  if("com.transsion.XOSLauncher".equals(mContext.getPackageName())){
                        intent.putExtra("slotId","XOSLauncher_ZeroScreen_GameLobby_SlotId");
                    }else  if("com.android.core.widget".equals(mContext.getPackageName())){
                        intent.putExtra("slotId","UScreen_ZeroScreen_GameLobby_SlotId");
                    }
                    mContext.getApplicationContext().startActivity(intent);
                    LogUtils.i("slf", "homeUrl222 " + SharedPreferencesUtil.getInstance("gamelobby").getString("homeUrl"));
                }
            } else {
                // With no local list and no network, no screen opens.
                GameExternalUIManager.ShowToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 供外部接口调用
     *
     * @return 返回缓存的游戏列表数据
     */
    public List<App> getCachedAppList() {
        // Reads the database on every call; no in-memory copy is kept.
        return mAppDao.getAllAppDate();
    }

    /**
     * 供外部接口调用
     *
     *
     */
    public void startGame(Context context, App app, String slotId, int flag) {
        // The App is passed as an intent extra, so it has to be Serializable or Parcelable for
        // putExtra to accept it.
        Intent intent = new Intent(context, GameLoadingActivity.class);
        intent.putExtra("appInfo", app);
        // A null or empty slotId leaves the extra out instead of storing an empty string.
        if(slotId!=null&&!"".equals(slotId)){
            intent.putExtra("slotId", slotId);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A non-zero flag replaces all flags, including NEW_TASK, so callers that pass a flag from
        // a non-activity context must include NEW_TASK themselves.
        if (0 != flag) {
            intent.setFlags(flag);
        }

        context.startActivity(intent);
    }

    /**
     * 供外部接口调用
     *
     *
     */
    public void deleteCachedGame(App app) {
        if (app != null && null != app.getAppLocalPath() && !"".equals(app.getAppLocalPath())) {
            String appLocalPath = app.getAppLocalPath();
            // The first seven characters are dropped and the last path segment is cut off, so the
            // containing folder is deleted in the background; for example,
            // "abcdefg/x/y/index.html" deletes "/x/y".
            if (appLocalPath != null && appLocalPath.length() > 7 && appLocalPath.contains("/")) {
                String subFolderPath = app.getAppLocalPath();
                GameFileUtil.deleteDirectoryAsync(new File(subFolderPath.substring(7, subFolderPath.lastIndexOf("/"))));
            }
            // The shortcut is removed whenever the local path is non-empty, even when the path is
            // too short for any files to be deleted.
            h5GameContantUtil.deleteShortCut(mContext, app.getAppName(), app.getAppId());

        }
    }


    // 删除快捷方式方法
    public void uninstallDeleteShortcut(Context context) {
        // Removes the shortcut of every app in the database through the given context; database
        // rows and game files stay in place.
        List<App> appdate = mAppDao.getAllAppDate();
        for (int i = 0; i < appdate.size(); i++) {

            h5GameContantUtil.deleteShortCut(context, appdate.get(i).getAppName(), appdate.get(i).getAppId());
        }
    }

    /**
     * 供外部接口调用
     *
     *
     */
    public boolean saveToLocal(Context context, App app) {
        return false;
    }

    /**
     * Returns the same object as the public mAppDao field.
     */
    public AppDao getmGameDao() {
        return mAppDao;
    }
}
