/*
 * Hosts an HTML5 game in a WebView and preloads a native ad for the end of play. onCreate,
 * onNewIntent and the reload button run the same steps: bind views, configure the WebView and load
 * the game path from the "app" extra, then start a fresh ad load whose results go into the static
 * fields and map of h5GameContantUtil. showAdDialog opens AdDlgActivity, which reads that cache;
 * its result code makes onActivityResult discard the old ad and load a new one. The shortcut
 * button fetches the game icon on a worker thread and hands it back to the main thread through
 * ActivityHandler.
 */
package com.velnero.gamefolder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velnero.gamefolder.base.BaseActivity;
import com.velnero.gamefolder.bean.AdBean;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.task.ImageDownloadTask;
import com.velnero.gamefolder.util.ConstantUtil;
import com.velnero.gamefolder.util.GameFileUtil;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.transsion.core.log.LogUtils;
import com.transsion.core.pool.TranssionPoolManager;
import com.zero.iad.core.ad.TAdNative;
import com.zero.iad.core.bean.TAdError;
import com.zero.iad.core.bean.TAdNativeInfo;
import com.zero.iad.core.compatible.Ad;
import com.zero.iad.core.impl.TAdListener;

import java.lang.ref.WeakReference;

public class GameActivity extends BaseActivity implements View.OnClickListener{

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, passed to setAppCacheMaxSize as the WebView app cache
     * limit.
     */
    private static final long APP_CACHE_MAX_VALUE = 100 * 1024 * 1024;
    private WebView webViewGame;
    private WebSettings webSettings;
    private App appInfo;
    private TextView tvBottomReload;
    private TextView tvBottomBack;
    private TextView tvBottomShortcut;
    private ImageView screenOrientationImage;
    /**
     * Kept so onDestroy can cancel the icon and image downloads started by the latest ad load.
     */
    private ImageDownloadTask downloadIconTask = null;
    private ImageDownloadTask downloadImageTask = null;

    /**
     * Codes are used in pairs: 1 with 2 finishes this screen, 3 with 4 reloads the ad, as checked
     * in onActivityResult.
     */
    public static final int GAMES_REQUEST_CODE = 1;
    public static final int GAMES_RESULT_CODE = 2;

    public static final int AD_REQUEST_CODE = 3;
    public static final int AD_RESULT_CODE = 4;

    private ActivityHandler mHandler = new ActivityHandler(this);

    /**
     * Static with a weak reference so a queued shortcut message does not keep a finished activity
     * in memory; messages arriving after the activity is collected are ignored.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<GameActivity> activityRef;

        public ActivityHandler(GameActivity activity) {
            this.activityRef = new WeakReference<GameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GameActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case ConstantUtil.ADD_SHORTCUT_ICON: {
                        Bitmap bm = (Bitmap)msg.obj;
                        // msg.obj is the bitmap from addShortcut, or null when the download failed
                        // or was too large.
                        h5GameContantUtil.toAddShortcut(activity.getApplicationContext(), activity.appInfo, bm);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_activity);

        webViewLoadingSuccess();

        findView();
        initData();

        cacheGameOverAd();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent in initData would still return the first intent and load
        // the old game.
        setIntent(intent);

        // Clears the current page before initData loads the new game's path.
        webViewGame.loadUrl("");

        initData();

        cacheGameOverAd();
    }

    public void webViewLoadingSuccess() {

    }

    /**
     * Each call destroys the previous loader before replacing the static one, and its listener
     * writes into one AdBean shared by the load and error callbacks.
     */
    private void cacheGameOverAd() {
        LogUtils.i("placementId", "Game Over mPlacementIds: " + h5GameContantUtil.mCachedPlacementIds);
        if (h5GameContantUtil.mCachedTAdNatives != null) {
            h5GameContantUtil.mCachedTAdNatives.destroy();
        }
        h5GameContantUtil.mCachedTAdNatives = new TAdNative(getApplicationContext(), h5GameContantUtil.mCachedPlacementIds);
        h5GameContantUtil.mCachedTAdNatives.setAdListener(new TAdListener() {
            AdBean adBean = new AdBean();

            @Override
            public void onAdLoaded(Ad ad) {
                // Results that are not native ad info are ignored, so this path then stores
                // nothing in cachedAds.
                if(ad != null && ad instanceof TAdNativeInfo){
                    h5GameContantUtil.mCachedTAdNativeInfos = (TAdNativeInfo)ad;
                    adBean.placementId = h5GameContantUtil.mCachedPlacementIds;
                    adBean.title = h5GameContantUtil.mCachedTAdNativeInfos.getTitle();
                    adBean.desc = h5GameContantUtil.mCachedTAdNativeInfos.getDescription();
                    // The icon is fetched only for a non-empty icon URL, using the dimen_36dp size
                    // for both sides.
                    if(h5GameContantUtil.mCachedTAdNativeInfos.getIcon() != null && !h5GameContantUtil.isEmpty(h5GameContantUtil.mCachedTAdNativeInfos.getIcon().getIconUrl())) {
                        downloadIconTask = new ImageDownloadTask(new ImageDownloadTask.Callback() {
                            @Override
                            public void onFailure(String errorMsg) {
                                LogUtils.d("GameActivity", errorMsg);
                            }

                            @Override
                            public void onSuccess(Object response) {
                                if (response != null && response instanceof Bitmap) {
                                    // Written into the bean already stored in cachedAds, so
                                    // AdDlgActivity sees the bitmap once it arrives.
                                    adBean.icon = (Bitmap) response;
                                }
                            }
                        }, h5GameContantUtil.mCachedTAdNativeInfos.getIcon().getIconUrl(), getResources().getDimensionPixelOffset(R.dimen.dimen_36dp), getResources().getDimensionPixelOffset(R.dimen.dimen_36dp));
                        downloadIconTask.start();
                    }
                    if(h5GameContantUtil.mCachedTAdNativeInfos.getImage() != null && !h5GameContantUtil.isEmpty(h5GameContantUtil.mCachedTAdNativeInfos.getImage().getUrl())) {
                        downloadImageTask = new ImageDownloadTask(new ImageDownloadTask.Callback() {
                            @Override
                            public void onFailure(String errorMsg) {
                                LogUtils.d("GameActivity", errorMsg);
                            }

                            @Override
                            public void onSuccess(Object response) {
                                if(response != null && response instanceof Bitmap) {
                                    adBean.imageview = (Bitmap)response;
                                }
                            }
                        }, h5GameContantUtil.mCachedTAdNativeInfos.getImage().getUrl(), getResources().getDimensionPixelOffset(R.dimen.dimen_180dp), getResources().getDimensionPixelOffset(R.dimen.dimen_90dp));
                        downloadImageTask.start();
                    }
                    // Stored before either download finishes; icon and imageview stay null until
                    // the callbacks above fill them in.
                    h5GameContantUtil.cachedAds.put(adBean.placementId, adBean);
                }
            }
            @Override
            public void onError(TAdError adError) {
                super.onError(adError);

                LogUtils.e("lsm", "adError: " + adError.getErrorMessage() + "  :error code: " + adError.getErrorCode());
                // A failed load still leaves an entry, marked needRefresh, under the current
                // placement id.
                adBean.needRefresh = true;
                adBean.placementId = h5GameContantUtil.mCachedPlacementIds;
                h5GameContantUtil.cachedAds.put(adBean.placementId, adBean);
            }

        });
        // The load is asynchronous; its results arrive only through the listener above.
        h5GameContantUtil.mCachedTAdNatives.loadAd();
    }

    private void findView() {
        webViewGame = findViewById(R.id.ll_game);
        tvBottomReload = findViewById(R.id.tv_bottom_reload);
        tvBottomBack = findViewById(R.id.tv_bottom_back_lobby);
        tvBottomShortcut = findViewById(R.id.tv_bottom_shortcut);
        screenOrientationImage = findViewById(R.id.iv_screen_orientation);
        tvBottomReload.setOnClickListener(this);
        tvBottomBack.setOnClickListener(this);
        tvBottomShortcut.setOnClickListener(this);

        screenOrientationImage.setVisibility(View.GONE);

        // Ripple backgrounds need API 21, so older devices keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvBottomReload.setBackground(getResources().getDrawable(R.drawable.ripple_origin));
            tvBottomBack.setBackground(getResources().getDrawable(R.drawable.ripple_origin));
            tvBottomShortcut.setBackground(getResources().getDrawable(R.drawable.ripple_origin));
        }
    }

    @SuppressLint("JavascriptInterface")
    public void initData() {
        // May be null; the WebView is then configured but no game is loaded.
        appInfo = getIntent().getParcelableExtra("app");
        webSettings = webViewGame.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // API levels above KITKAT, that is 20 and up, get HIGH render priority.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        else
            webSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);

        //Android H5 database setting
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Private app directory named databases, created by getDir if it does not exist.
        String databasePath = webViewGame.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        //Android H5 database path
        webSettings.setDatabasePath(databasePath);

        //H5 app cache setting
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(GameFileUtil.getCacheDirPath(this));
        webSettings.setAppCacheMaxSize(APP_CACHE_MAX_VALUE);

        webSettings.setAllowFileAccess(true);
        // Exposes a GamePlayWebAdInterface to page JavaScript under the name transacme.
        webViewGame.addJavascriptInterface(new GamePlayWebAdInterface(this), "transacme");
        webViewGame.setDrawingCacheEnabled(true);

        // File pages may read other file URLs, while universal access from them stays off.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(true);

        // Every link is loaded into this same WebView and reported as handled, so navigation stays
        // on the game screen.
        webViewGame.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        if (appInfo != null) {
            webViewGame.loadUrl(appInfo.getAppLocalPath());
            LogUtils.d(" webViewGame.loadUrl(appInfo.getAppLocalPath())");
        }
    }

    private void backToGameLobby() {
        Intent intent = new Intent();
        intent.setClass(this, GameLobbyActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match; any other pair leaves the screen and the ad as they are.
        if (requestCode == GAMES_REQUEST_CODE && resultCode == GAMES_RESULT_CODE) {
            finish();
        } else if (requestCode == AD_REQUEST_CODE && resultCode == AD_RESULT_CODE) {
            refreshAd();
        }
    }

    public void showAdDialog() {
        Intent mIntent = new Intent(this, AdDlgActivity.class);
        startActivityForResult(mIntent, AD_REQUEST_CODE);
    }

    private void destroyWebView() {
        if (webViewGame != null) {
            ViewParent viewParent = webViewGame.getParent();
            // Detaches the view from its parent before it is stopped, cleared and destroyed.
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(webViewGame);
            }
            webViewGame.stopLoading();
            WebSettings webSettings = webViewGame.getSettings();
            webSettings.setJavaScriptEnabled(false);
            webViewGame.clearHistory();
            webViewGame.clearView();
            webViewGame.removeAllViews();
            // Exceptions from destroy are swallowed so onDestroy goes on to the ad and handler
            // cleanup.
            try {
                webViewGame.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyWebView();

        // Releases the static ad state shared with AdDlgActivity and recycles the cached bean's
        // bitmaps, only when a loader exists.
        if (h5GameContantUtil.mCachedTAdNatives != null){
            h5GameContantUtil.mCachedTAdNatives.destroy();
            h5GameContantUtil.mCachedTAdNatives = null;
            h5GameContantUtil.mCachedTAdNativeInfos = null;
            if (h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds) != null) {
                Bitmap iconBitmap = h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).icon;
                Bitmap imageBitmap = h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).imageview;
                if (iconBitmap != null) {
                    iconBitmap.recycle();
                }
                if (imageBitmap != null) {
                    imageBitmap.recycle();
                }
            }
        }

        // Drops pending shortcut messages; once mHandler is null, addShortcut sends nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        // Stops any icon or image download still running from the last ad load.
        if (downloadIconTask != null) {
            downloadIconTask.cancel();
        }
        if (downloadImageTask != null) {
            downloadImageTask.cancel();
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Runs when the ad screen closes: destroys the loader, recycles bitmaps not already recycled,
     * drops the cached bean, then starts a new load.
     */
    public void refreshAd() {
        if (h5GameContantUtil.mCachedTAdNatives != null){
            h5GameContantUtil.mCachedTAdNatives.destroy();
            h5GameContantUtil.mCachedTAdNatives = null;
            h5GameContantUtil.mCachedTAdNativeInfos = null;
            if (h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds) != null) {
                Bitmap iconBitmap = h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).icon;
                Bitmap imageBitmap = h5GameContantUtil.cachedAds.get(h5GameContantUtil.mCachedPlacementIds).imageview;
                if (iconBitmap != null && !iconBitmap.isRecycled()) {
                    iconBitmap.recycle();
                }
                if (imageBitmap != null && !imageBitmap.isRecycled()) {
                    imageBitmap.recycle();
                }
            }
            // Until the new load stores a bean, AdDlgActivity finds none for this placement.
            h5GameContantUtil.cachedAds.remove(h5GameContantUtil.mCachedPlacementIds);
        }

        cacheGameOverAd();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Reload repeats the onCreate sequence without setContentView: rebinding views, reloading
        // the game URL and starting a new ad load.
        if (id == R.id.tv_bottom_reload) {
            webViewLoadingSuccess();
            findView();
            initData();

            cacheGameOverAd();
        } else if (id == R.id.tv_bottom_back_lobby) {
            // Starts the lobby first, then finishes, so this game screen does not stay on the back
            // stack.
            backToGameLobby();
            finish();
        } else if (id == R.id.tv_bottom_shortcut) {
            addShortcut();
        }
    }

    private void addShortcut() {
        // Glide's get() blocks until the file is ready, so the work runs as a pool manager task
        // instead of on the main thread.
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Bitmap requestBitmap = null;
                final Message msg = new Message();
                msg.what = ConstantUtil.ADD_SHORTCUT_ICON;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Only reads the default icon's bounds to size the download
                BitmapFactory.decodeResource(getResources(), R.mipmap.game_default_icon, options);
                // A bitmap whose getBitmapSize is 1024 * 1024 = 1,048,576 or more is discarded, as
                // is any download or decode failure, leaving requestBitmap null.
                try {
                    requestBitmap = BitmapFactory.decodeFile(Glide.with(getApplicationContext())
                            .load(appInfo.getAppIconUrl())
                            .downloadOnly(options.outWidth, options.outHeight).get().getAbsolutePath());
                    if (h5GameContantUtil.getBitmapSize(requestBitmap) >= 1024 * 1024) {
                        requestBitmap = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    requestBitmap = null;
                } finally {
                    // The message is sent in every case, so toAddShortcut also runs when
                    // requestBitmap is null.
                    msg.obj = requestBitmap;
                    // onDestroy sets mHandler to null; an icon that arrives later is dropped.
                    ActivityHandler handler = mHandler;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }
}
