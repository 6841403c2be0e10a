/*
 * Runs the loading screen for one HTML5 game. It reads the stored game record and decides whether
 * to download the zip, unzip it, or load an already extracted game, then turns the spinner into a
 * play button that opens GameActivity. DownloadListener and UnzipCallback report background work
 * by posting messages to LoadingHandler, which updates the status views on the main thread;
 * PlayStateRunnable is posted 5 s after a successful load to switch to the play state. appInfo,
 * mCanAddShortcut and unZipFailCount are shared by these callbacks and the main-thread code.
 * findView must run before initData, and the listeners are registered before LoadingGame so that
 * events from a download it starts reach this screen; onNewIntent repeats the same setup for
 * another game. A native ad is loaded at the same time, and the bottom bar offers a return to the
 * lobby and a home-screen shortcut.
 */
package com.velnero.gamefolder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.velnero.gamefolder.base.BaseActivity;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.bean.DataReportBean;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.db.DataReportDao;
import com.velnero.gamefolder.external.ui.GameExternalUIManager;
import com.velnero.gamefolder.util.AnimationHelper;
import com.velnero.gamefolder.util.ConstantUtil;
import com.velnero.gamefolder.util.ContantUtil;
import com.velnero.gamefolder.util.GameFileUtil;
import com.velnero.gamefolder.util.PermissionUtils;
import com.velnero.gamefolder.util.ToastUtil;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.velnero.gamefolder.view.CircularImage;
import com.transsion.core.log.LogUtils;
import com.transsion.core.pool.TranssionPoolManager;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.zero.iad.core.ad.TAdNative;
import com.zero.iad.core.ad.request.TAdRequest;
import com.zero.iad.core.bean.TAdError;
import com.zero.iad.core.bean.TAdNativeInfo;
import com.zero.iad.core.impl.TAdListener;
import com.zero.iad.core.widget.TAdNativeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class GameLoadingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Taken from the application-wide singleton in onCreate before initData, because initData
     * reads the AppDao from it; onDestroy sets it to null.
     */
    private GameLobbyManager mGameLobbyManager = null;
    private TextView tvBottomReload, tvBottomBack, tvBottomShortcut, tvGameTitle;
    private ImageView ivLoading, ivRefresh;
    private TextView tv_status, tv_progress;
    /**
     * The game being shown. The intent supplies it first, and LoadingGame replaces it with the
     * database record when one exists. When it is null, LoadingGame and startGameRobbyPage return
     * at once and no listeners are registered.
     */
    private App appInfo;
    private CircularImage ivGameIcon;
    /**
     * Gates the back-to-lobby button in onClick.
     */
    private boolean clickable = true;
    /**
     * Set to true only once the game is unpacked, either by UnzipCallback.onSuccess or by
     * LoadingGame finding an extracted folder; until then the shortcut button only shows a toast.
     */
    private boolean mCanAddShortcut;
    private AppDao mappDao;
    /**
     * Counts failed unzips reported through UnzipCallback.onFailure. For example, a first failure
     * gives 1 and a refresh retries the unzip; a second failure gives 2, so the next LoadingGame
     * sees 2 > 1 and deletes the zip so it is downloaded again.
     */
    private int unZipFailCount = 0;
    /**
     * The permission-denied dialog; it is kept here so onDestroy can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Stores how often each game is started; used by the play branch of onClick.
     */
    private DataReportDao statisticsDao;
    /**
     * Spinner rotation with a linear interpolator. It is created in initData and recreated lazily
     * by the refresh click or by onNewIntent if it is still null.
     */
    private Animation loadingAnim;

    /**
     * The current ad loader. loadAd destroys any earlier one before creating a replacement, and
     * onDestroy destroys the last one.
     */
    public TAdNative mTAdNatives;
    /**
     * The last ad delivered to onAdLoaded, bound to the views of the inflated ad layout.
     */
    public TAdNativeInfo mTAdNativeInfos;
    /**
     * Whenever appInfo is not null, loadAd overwrites this with a slot id taken from the game
     * record or from the asset defaults.
     */
    public String mPlacementIds = "YOUR_PLACEMENT_ID";
    private RelativeLayout rl_ad_container;
    /**
     * Holds the result of playTranslateAnimation. While it is true, later ad loads do not replay
     * the layout animation.
     */
    private boolean isEnlarge;
    private RelativeLayout mRl_icon_layout;
    private RelativeLayout mRl_play_layout;
    private LinearLayout mLl_ads_container_bg;
    /**
     * Layout container into which each loaded ad layout is added and registered for clicks.
     */
    private TAdNativeView mTAdNativeView;
    private CircularImage mIv_ad_icon;
    private TextView mTv_ad_title;
    private GifImageView mIv_ad_imageView;
    private Button  mBtn_download;

    /**
     * Registered in GameFileUtil.unzipCallbacks under the game's app id. It holds only a weak
     * reference, so an unzip that finishes after the screen is gone posts nothing.
     */
    private static class UnzipCallback implements UnzipListener {
        private final WeakReference<GameLoadingActivity> activityRef;
        private GameLoadingActivity activity;

        public UnzipCallback(GameLoadingActivity activity) {
            this.activityRef = new WeakReference<GameLoadingActivity>(activity);
        }

        @Override
        public void onSuccess() {
            activity = activityRef.get();
            if (null != activity) {
                activity.appInfo.setAppLocalPath("file://" + GameFileUtil.getH5GamePath(activity.appInfo.getAppId()) + "/index.html");
                activity.mCanAddShortcut = true;
                Message message = Message.obtain();
                message.what = ConstantUtil.UNZIP_SUCCESS;
                activity.mHandler.sendMessage(message);
            }
        }

        @Override
        public void onFailure() {
            activity = activityRef.get();
            if (null != activity) {
                Message message = Message.obtain();
                message.what = ConstantUtil.UNZIP_FAIL;
                // Incremented before the message is sent; LoadingGame reads the count on the next
                // refresh.
                activity.unZipFailCount++;
                activity.mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Posted 5000 ms after UNZIP_SUCCESS and LOADING_DOWNLOADED_RESOURCE. GAME_LOADING_SUCCESS
     * makes ivLoading the clickable play button.
     */
    private static class PlayStateRunnable implements Runnable {
        private final WeakReference<GameLoadingActivity> activityRef;

        public PlayStateRunnable(GameLoadingActivity activity) {
            activityRef = new WeakReference<GameLoadingActivity>(activity);
        }

        @Override
        public void run() {
            // The activity may have been collected during the 5 s delay; in that case no message
            // is sent.
            GameLoadingActivity activity = activityRef.get();
            if (null != activity) {
                Message message = Message.obtain();
                message.what = ConstantUtil.GAME_LOADING_SUCCESS;
                activity.mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Static and holding a weak reference, so queued messages do not keep a destroyed activity
     * alive. Every case also sets the shortcut label colour: the disabled colour while downloading
     * (DOWNLOAD_STATUS_DOWNLOADING and DOWNLOAD_SHOW_DOWNLOAD_PROGRESS) and the normal colour
     * otherwise.
     */
    private static class LoadingHandler extends Handler {
        private final WeakReference<GameLoadingActivity> activityRef;

        public LoadingHandler(GameLoadingActivity activity) {
            activityRef = new WeakReference<GameLoadingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped without
            // touching any view.
            GameLoadingActivity activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    // Both failures show the refresh icon in place of the spinner. Tapping it
                    // calls LoadingGame again, which picks the right step from the stored record.
                    case ConstantUtil.UNZIP_FAIL:
                    case ConstantUtil.DOWNLOAD_STATUS_FAILED:
                        activity.tv_progress.setVisibility(View.INVISIBLE);
                        activity.ivRefresh.setVisibility(View.VISIBLE);
                        activity.tv_status.setText(activity.getString(R.string.refresh));
                        activity.ivLoading.clearAnimation();
                        activity.ivLoading.setVisibility(View.INVISIBLE);
                        activity.tvBottomShortcut.setTextColor(activity.getResources().getColor(R.color.beside_text_color));
                        break;
                    // Only the text changes here. The spinner keeps turning while
                    // onDownloadCompleted starts the unzip.
                    case ConstantUtil.DOWNLOAD_STATUS_COMPLETE:
                        activity.tv_progress.setVisibility(View.INVISIBLE);
                        activity.tv_status.setText(activity.getString(R.string.uncompress));
                        activity.tvBottomShortcut.setTextColor(activity.getResources().getColor(R.color.beside_text_color));
                        break;
                    case ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING:
                        activity.tv_progress.setVisibility(View.VISIBLE);
                        activity.tv_status.setText(activity.getString(R.string.downloading));
                        activity.tvBottomShortcut.setTextColor(activity.getResources().getColor(R.color.bottom_iv_disable));
                        break;
                    case ConstantUtil.UNZIP_SUCCESS:
                    case ConstantUtil.LOADING_DOWNLOADED_RESOURCE:
                        // onNewIntent can leave appInfo null; in that case nothing is stored and
                        // no play timer is posted.
                        if (null != activity.appInfo) {
                            LogUtils.i("lsm", "加载Url：" + activity.appInfo.getAppDownloadUrl());
                            // For LOADING_DOWNLOADED_RESOURCE this writes back the path just read
                            // from the database.
                            activity.mappDao.updateAppZipPath(activity.appInfo.getAppId(), activity.appInfo.getAppLocalPath());
                            activity.tv_status.setText(activity.getString(R.string.loading));
                            activity.tvBottomShortcut.setTextColor(activity.getResources().getColor(R.color.beside_text_color));
                            // Schedules the switch to the play button. onNewIntent and onDestroy
                            // remove this runnable, so a timer from an earlier game or a finished
                            // screen does not fire here.
                            postDelayed(activity.runnable, 5000);
                        }
                        break;
                    // After this, a tap on ivLoading runs the iv_loading branch of onClick, which
                    // launches GameActivity.
                    case ConstantUtil.GAME_LOADING_SUCCESS:
                        activity.ivLoading.clearAnimation();
                        activity.tv_status.setText(activity.getString(R.string.play));
                        activity.ivLoading.setImageDrawable(activity.getResources().getDrawable(R.mipmap.play_icon));
                        activity.ivLoading.setClickable(true);
                        new AnimationHelper().setVisibleWithAnimation(activity.ivLoading, true);
                        activity.tvBottomShortcut.setTextColor(activity.getResources().getColor(R.color.beside_text_color));
                        break;
                    // The bitmap comes from addShortcut and is null when the icon could not be
                    // downloaded, could not be decoded, or was too large.
                    case ConstantUtil.ADD_SHORTCUT_ICON:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        h5GameContantUtil.toAddShortcut(activity.getApplicationContext(), activity.appInfo, bitmap);
                        activity.tvBottomShortcut.setTextColor(activity.getResources().getColor(R.color.beside_text_color));
                        break;
                    // arg1 carries the downloaded bytes and arg2 the total bytes from
                    // onDownloadProgress.
                    case ConstantUtil.DOWNLOAD_SHOW_DOWNLOAD_PROGRESS:
                        int progress = msg.arg1;
                        int progressMax = msg.arg2;
                        // A progress of 0 leaves the previous text in place, so a starting
                        // download does not show a zero size.
                        if (progress > 0) {
                            activity.tv_progress.setText(activity.getSizeText(progress) + "/" + activity.getSizeText(progressMax));
                        }
                        activity.tvBottomShortcut.setTextColor(activity.getResources().getColor(R.color.bottom_iv_disable));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered with the lobby manager for the current appInfo and turns download events into
     * handler messages. It also starts the unzip once the file is complete.
     */
    private static class DownloadListener implements DownloadCallback2 {
        private final WeakReference<GameLoadingActivity> activityRef;
        private GameLoadingActivity activity;

        public DownloadListener(GameLoadingActivity activity) {
            this.activityRef = new WeakReference<GameLoadingActivity>(activity);
        }

        @Override
        public void onDownloadQueued(String id) {
            // A queued download is only logged; the screen already shows the downloading state set
            // by downloadGameZip.
            LogUtils.i(id);
        }

        @Override
        public void onDownloadStarted(String id) {
            // No UI change on start, because downloadGameZip has already sent
            // DOWNLOAD_STATUS_DOWNLOADING.
            activity = activityRef.get();
            if (null != activity) {

            }
        }

        @Override
        public void onDownloadPaused(String id) {
            // A pause is shown the same way as a failure, with the refresh icon.
            activity = activityRef.get();
            if (null != activity) {
                activity.mHandler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_FAILED);
            }
        }

        @Override
        public void onDownloadCompleted(String id, String filePath) {
            activity = activityRef.get();
            // The download path and DOWNLOAD_STATUS_COMPLETE are stored before the unzip starts,
            // so a reopened screen finds the zip path. The unzip is started directly from this
            // callback.
            if (null != activity && null != activity.appInfo) {
                activity.appInfo.setAppLocalPath(filePath);
                activity.mappDao.updateAppZipPath(activity.appInfo.getAppId(), filePath);
                activity.mappDao.updateAppStatus(activity.appInfo.getAppId(), ConstantUtil.DOWNLOAD_STATUS_COMPLETE);
                activity.mHandler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_COMPLETE);
                activity.unZipApp();
            }
        }

        @Override
        public void onDownloadFailed(String id) {
            activity = activityRef.get();
            if (null != activity) {
                activity.mHandler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_FAILED);
            }
        }

        @Override
        public void onDownloadProgress(String id, long downloadedBytes, long totalBytes) {
            // Each progress callback posts one message; the handler formats both byte counts on
            // the main thread.
            activity = activityRef.get();
            if (null != activity) {
                Message message = Message.obtain();
                message.what = ConstantUtil.DOWNLOAD_SHOW_DOWNLOAD_PROGRESS;
                // Both byte counts are narrowed to int so they fit the message's arg1 and arg2
                // fields.
                message.arg1 = (int) downloadedBytes;
                message.arg2 = (int) totalBytes;
                activity.mHandler.sendMessage(message);
            }
        }
    }

    /**
     * These four helpers are built when the instance is constructed, before onCreate, and each
     * holds only a weak reference to this activity. onDestroy sets three of them to null and
     * clears everything queued on the handler.
     */
    private UnzipCallback unzipCallBack = new UnzipCallback(this);

    private PlayStateRunnable runnable = new PlayStateRunnable(this);

    private LoadingHandler mHandler = new LoadingHandler(this);

    private DownloadListener callback = new DownloadListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameLobbyManager = GameLobbyManager.getInstance(getApplicationContext());
        // Portrait is locked while loading; the play branch of onClick releases the lock before
        // starting the game.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The answer arrives in onRequestPermissionsResult, which runs LoadingGame again once both
        // permissions are granted.
        PermissionUtils.requestPermission(this);
        setContentView(R.layout.game_robby_activity);
        findView();
        initData();
        // Registering before LoadingGame means progress from a download started there, or from one
        // already running for the same game, reaches this screen.
        if (null != appInfo) {
            mGameLobbyManager.addCallBackLister(appInfo, callback);
            GameFileUtil.unzipCallbacks.put(appInfo.getAppId(), unzipCallBack);
        }
        LoadingGame();
        startGameRobbyPage();
    }

    /**
     * Start download game
     */
    public void downloadGameZip() {
        // Without permission this returns silently and the spinner keeps turning until the
        // permission result triggers another LoadingGame.
        if (PermissionUtils.isGetPermission(this)) {
            // Status 0 is the only case that inserts a database row, after setting the waiting
            // status. Downloading only refreshes the UI and sends no new download request.
            // Waiting, paused and failed restart the download. Any other status does nothing here.
            if (0 == appInfo.getStatus()) {
                appInfo.setStatus(ConstantUtil.DOWNLOAD_STATUS_WAITING);
                mappDao.insertDate(appInfo);
                // Only a weak reference to this activity is passed, so a long download does not
                // keep the screen alive.
                mGameLobbyManager.insertStartDownLoad(appInfo, callback, new WeakReference<>(this));
                mHandler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING);
            } else if (ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING == appInfo.getStatus()) {
                mHandler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING);
            } else if (ConstantUtil.DOWNLOAD_STATUS_WAITING == appInfo.getStatus() || ConstantUtil.DOWNLOAD_STATUS_PAUSE == appInfo.getStatus() || ConstantUtil.DOWNLOAD_STATUS_FAILED == appInfo.getStatus()) {
                mHandler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING);
                mGameLobbyManager.insertStartDownLoad(appInfo, callback, new WeakReference<>(this));
            }
        }
    }

    /**
     * Checked zip download. if download ok,unzip game zip
     */

    public void LoadingGame() {
        if (null == appInfo) {
            return;
        }
        // Uses the application context, so the request is not tied to this activity's lifecycle;
        // the default icon shows until the image arrives.
        Glide.with(getApplicationContext()).load(appInfo.getAppIconUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(getResources().getDrawable(R.mipmap.game_default_icon)).into(ivGameIcon);
        // The stored record takes precedence over the intent's copy, because it holds the current
        // status and local path.
        App gameInfo = mappDao.getGameInfo(appInfo.getAppId());
        if (null == gameInfo || "".equals(gameInfo)) {
            LogUtils.d("lsm", "数据库中没有该游戏信息");
            LogUtils.d("lsm", "download 文件");
            doDownloadGameZip();
        } else {
            appInfo = gameInfo;
            String localPath = gameInfo.getAppLocalPath();
            // No local path recorded means nothing was downloaded yet, so a fresh download starts.
            if (ContantUtil.isEmpty(localPath)) {
                doDownloadGameZip();
            } else if (localPath.endsWith(".zip")) {
                if (unZipFailCount > 1) {
                    // After two failed unzips the zip and its row are removed, and status 0 sends
                    // downloadGameZip down its first-download branch, which inserts a new row.
                    GameFileUtil.deleteDirectoryAsync(new File(localPath));
                    mappDao.deleteApp(appInfo.getAppId());
                    appInfo.setStatus(0);
                    doDownloadGameZip();
                } else {
                    LogUtils.d("lsm", "zip 文件");
                    tv_progress.setVisibility(View.INVISIBLE);
                    tv_status.setText(getString(R.string.uncompress));
                    // Skip when the same game is already being unzipped
                    if (!GameManager.unzipingList.containsKey(appInfo.getAppId())
                            || !GameManager.unzipingList.get(appInfo.getAppId())) {
                        // The record points to a zip that no longer exists on disk, so the row is
                        // dropped and the game is downloaded again.
                        if (!new File(appInfo.getAppLocalPath()).exists()) {
                            mappDao.deleteApp(appInfo.getAppId());
                            appInfo.setStatus(0);
                            doDownloadGameZip();
                        } else {
                            unZipApp();
                        }
                    }
                }
            } else {
                // A non-zip path is only trusted if the extracted folder is still present;
                // otherwise the game starts over from status 0.
                if (!GameFileUtil.isGameUnzipped(appInfo.getAppId())) {
                    mappDao.deleteApp(appInfo.getAppId());
                    LogUtils.d("lsm", "download 文件");
                    appInfo.setStatus(0);
                    doDownloadGameZip();
                } else {
                    LogUtils.d("lsm", gameInfo.toString());
                    // The game is ready on disk, so the shortcut is enabled right away, before the
                    // 5 s play timer ends.
                    mCanAddShortcut = true;
                    Message message = Message.obtain();
                    message.what = ConstantUtil.LOADING_DOWNLOADED_RESOURCE;
                    mHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Unzip downloaded game zip
     */
    public void unZipApp() {
        // Both callers leave the zip path in appInfo at this point: the zip branch of LoadingGame
        // and onDownloadCompleted, which sets it just before calling.
        File file = new File(appInfo.getAppLocalPath());
        long availableSpace = GameFileUtil.getAvailableSpace(Environment.getExternalStorageDirectory());
        long neededSpace = GameFileUtil.getZipUncompressedSize(file.getAbsolutePath());
        // Free space on external storage is compared with the uncompressed zip size before
        // unzipping. A shortage shows the refresh state through UNZIP_FAIL but does not raise
        // unZipFailCount, so it never triggers the delete-and-redownload path.
        if (availableSpace < neededSpace) {
            GameExternalUIManager.ShowToast(getApplicationContext(), getString(R.string.decompression_failure), Toast.LENGTH_SHORT);
            Message message = Message.obtain();
            message.what = ConstantUtil.UNZIP_FAIL;
            mHandler.sendMessage(message);
            return;
        }
        // Runs in the background. The outcome comes back through the UnzipCallback that was put in
        // unzipCallbacks under this app id.
        GameFileUtil.unzipGameAsync(getApplicationContext(), appInfo.getAppId(), file, GameFileUtil.getH5GamePath(appInfo.getAppId()));
    }

    /**
     * Starts a download after checking the network, and shows the refresh state when there is no
     * connection.
     */
    public void doDownloadGameZip() {
        File h5GameFile = new File(GameFileUtil.getH5GamePath(appInfo.getAppId()));
        // Any extracted folder left from an earlier install is removed first, so old files cannot
        // mix with the new zip's contents.
        if (h5GameFile.exists()) {
            GameFileUtil.deleteDirectory(h5GameFile);
        }
        // Without a network no request is made and the user gets a toast; tapping refresh checks
        // the network again.
        if (ContantUtil.checkNetworkState(this)) {
            downloadGameZip();
        } else {

            mHandler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_FAILED);
            ToastUtil.showToastMessage(getApplicationContext(), getString(R.string.no_network));
        }
    }

    /**
     * Show the game title
     */
    public void startGameRobbyPage() {
        if (null == appInfo) {
            return;
        }
        tvGameTitle.setText(appInfo.getAppName());
    }

    /**
     * Resolves which game to show and starts the spinner and the ad. It needs findView to have run
     * first because it animates ivLoading.
     */
    public void initData() {
        mappDao = mGameLobbyManager.getAppDao();
        statisticsDao = DataReportDao.getInstance(getApplicationContext());
        // The stored slot id and the one from the intent are both passed to saveSlotIdKey.
        SharedPreferencesUtil mSpUtil = SharedPreferencesUtil.getInstance("gamelobby");
        String slotId = mSpUtil.getString("ad_slotId_key", "");
        h5GameContantUtil.saveSlotIdKey(getIntent().getStringExtra("slotId"), slotId);
        Bundle extras = getIntent().getExtras();
        String gameId = null;
        if (null != extras) {
            gameId = extras.getString("gameId");
        }
        // A gameId extra comes from a shortcut, and the game must still be in the database. If it
        // is not, the user is sent to the lobby and this screen finishes; onCreate then continues
        // with appInfo null, so the loading steps return early.
        if (!h5GameContantUtil.isEmpty(gameId)) {
            appInfo = mappDao.getGameInfo(gameId);
            if (appInfo == null) {
                backToGameLobby();
                ToastUtil.showToastMessage(getApplicationContext(), getString(R.string.shortcut_deleted));
                finish();
                overridePendingTransition(0, 0);
                return;
            }
        } else {
            // Without a gameId the full App object is read from the intent, and it may be null.
            appInfo = getIntent().getParcelableExtra("appInfo");
        }
        loadingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
        loadingAnim.setInterpolator(new LinearInterpolator());
        // The spinner runs until a handler message stops it, either for a failure or for the play
        // state.
        ivLoading.startAnimation(loadingAnim);
        // ivLoading stays unclickable until GAME_LOADING_SUCCESS turns it into the play button.
        ivLoading.setClickable(false);

        loadAd();
    }

    /**
     * Chooses the placement ids and requests a native ad; it runs on creation and again for each
     * new intent.
     */
    public void loadAd() {
        if (null != appInfo) {
            String slotId = appInfo.getSlotId();
            if (!TextUtils.isEmpty(slotId)) {
                String[] slotIds = slotId.split(",");
                // A slot id of the form "a,b" is split so that a is used for this loading ad and b
                // is cached for later use. For example, "111,222" gives 111 here and caches 222.
                // Any other number of parts falls back to the asset defaults.
                if (slotIds != null && slotIds.length == 2) {
                    mPlacementIds = slotIds[0];
                    h5GameContantUtil.mCachedPlacementIds = slotIds[1];
                } else {
                    mPlacementIds = h5GameContantUtil.getAssetSlotId(getApplicationContext(), h5GameContantUtil.LOADING_SLOTID);
                    h5GameContantUtil.mCachedPlacementIds = h5GameContantUtil.getAssetSlotId(getApplicationContext(), h5GameContantUtil.RESULT_SLOTID);
                }
            } else {
                mPlacementIds = h5GameContantUtil.getAssetSlotId(getApplicationContext(), h5GameContantUtil.LOADING_SLOTID);
                h5GameContantUtil.mCachedPlacementIds = h5GameContantUtil.getAssetSlotId(getApplicationContext(), h5GameContantUtil.RESULT_SLOTID);
            }
        }
        LogUtils.i("placementId", "Game Loading placementId: " + mPlacementIds);

        // The previous loader is destroyed before a new one replaces it, since onNewIntent can
        // call loadAd again.
        if (mTAdNatives != null) {
            mTAdNatives.destroy();
        }
        mTAdNatives = new TAdNative(getApplicationContext(), mPlacementIds);
        TAdRequest mTAdRequests = new TAdRequest.TAdRequestBuild().setListener(new TAdListener() {
            @Override
            public void onAdLoaded(TAdNativeInfo mTAdNativeInfo) {
                // The layout animation that makes room for the ad plays on the first successful
                // load only.
                if (!isEnlarge) {
                    isEnlarge = new AnimationHelper().playTranslateAnimation(getApplicationContext(), mRl_icon_layout, mRl_play_layout,
                            mLl_ads_container_bg);
                }

                // A fresh ad layout is inflated for each load and starts fully transparent, so it
                // can fade in below.
                rl_ad_container = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.loading_ad, null, false);
                rl_ad_container.setAlpha(0f);
                mIv_ad_icon = rl_ad_container.findViewById(R.id.iv_ad_icon);
                mTv_ad_title = rl_ad_container.findViewById(R.id.tv_ad_title);
                mIv_ad_imageView = rl_ad_container.findViewById(R.id.iv_ad_imageview);
                mBtn_download = rl_ad_container.findViewById(R.id.btn_download);

                mTAdNativeInfos = mTAdNativeInfo;
                mTAdNativeView.addNativeAdView(rl_ad_container, mTAdNativeInfos);
                mTv_ad_title.setText(mTAdNativeInfos.getTitle());
                mBtn_download.setText(mTAdNativeInfos.getAdCallToAction());

                mTAdNativeView.setHeadlineView(mTv_ad_title);

                // Without an icon URL the icon view is hidden and the title is re-anchored at the
                // parent's start edge, before the download button, with its own margins so it does
                // not leave a gap.
                if (mTAdNativeInfos.getIcon() != null && !h5GameContantUtil.isEmpty(mTAdNativeInfos.getIcon().getIconUrl())) {
                    mTAdNativeView.setIconView(mIv_ad_icon, mTAdNativeInfos);
                } else {
                    mIv_ad_icon.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMarginEnd(getResources().getDimensionPixelOffset(R.dimen.dimen_5dp));
                    layoutParams.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.dimen_4dp));
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.addRule(RelativeLayout.START_OF, mBtn_download.getId());
                    mTv_ad_title.setLayoutParams(layoutParams);
                }

                mTAdNativeView.setImageView(mIv_ad_imageView, mTAdNativeInfos);
                mTAdNativeView.setCallToActionView(mBtn_download);
                // Registers the icon, title, button and image as the ad's clickable views.
                List<View> clickViewList = new ArrayList<>();
                clickViewList.add(mIv_ad_icon);
                clickViewList.add(mTv_ad_title);
                clickViewList.add(mBtn_download);
                clickViewList.add(mIv_ad_imageView);
                mTAdNatives.registerViews(mTAdNativeView, clickViewList);


                // The ad is revealed 500 ms after loading and then fades in over another 500 ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTAdNativeView.setVisibility(View.VISIBLE);
                        rl_ad_container.animate()
                                .alpha(1f)
                                .setDuration(500)
                                .setListener(null);
                    }
                }, 500);
            }

            @Override
            public void onError(TAdError tAdError) {
                // Ad errors are only logged, and the loading screen carries on without an ad.
                super.onError(tAdError);
                LogUtils.i("lsm", "ad error: " + tAdError.getErrorCode() + " :" + tAdError.getErrorMessage());

            }

            @Override
            public void onTimeOut() {
                super.onTimeOut();
            }

            @Override
            public void onAdShow() {
                super.onAdShow();
            }
        }).build();
        mTAdNatives.setAdRequest(mTAdRequests);
        mTAdNatives.loadAd();
    }

    /**
     * Binds the views and routes every click to onClick.
     */
    private void findView() {
        tvBottomReload = findViewById(R.id.tv_bottom_reload);
        tvBottomBack = findViewById(R.id.tv_bottom_back_lobby);
        tvBottomShortcut = findViewById(R.id.tv_bottom_shortcut);
        ivGameIcon = findViewById(R.id.iv_game_icon);
        tvGameTitle = findViewById(R.id.tv_game_title);
        ivLoading = findViewById(R.id.iv_loading);
        ivRefresh = findViewById(R.id.iv_refresh);
        tv_status = findViewById(R.id.tv_status);
        tv_progress = findViewById(R.id.tv_progress);

        mLl_ads_container_bg = findViewById(R.id.ll_ads_container_bg);
        mTAdNativeView = findViewById(R.id.ll_ad_container);
        mRl_icon_layout = findViewById(R.id.rl_icon_layout);
        mRl_play_layout = findViewById(R.id.rl_play_layout);

        tvBottomReload.setOnClickListener(this);
        tvBottomBack.setOnClickListener(this);
        tvBottomShortcut.setOnClickListener(this);
        ivLoading.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        // On Lollipop and later the back and shortcut buttons get ripple backgrounds, and the
        // reload text takes the disabled colour; onClick has no action for the reload id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvBottomReload.setTextColor(getResources().getColor(R.color.bottom_iv_disable));
            tvBottomBack.setBackground(getResources().getDrawable(R.drawable.ripple_origin));
            tvBottomShortcut.setBackground(getResources().getDrawable(R.drawable.ripple_origin));
        }
    }

    /**
     * Reopens the lobby in a new task; callers call finish themselves.
     */
    public void backToGameLobby() {
        Intent mIntent = new Intent();
        mIntent.setClass(this, GameLobbyActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
    }

    /**
     * Handles four actions by view id: refresh, play, back to lobby and shortcut.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_refresh) {
            // Refresh needs a network. Messages that LoadingGame posts are handled only after this
            // click returns, so resetting the spinner here does not overwrite the state they set.
            if (ContantUtil.checkNetworkState(this)) {
                LoadingGame();
                ivRefresh.setVisibility(View.INVISIBLE);
                ivLoading.setVisibility(View.VISIBLE);
                ivLoading.setImageDrawable(getResources().getDrawable(R.mipmap.loading_icon));
                if (null == loadingAnim) {
                    loadingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
                    loadingAnim.setInterpolator(new LinearInterpolator());
                }
                ivLoading.startAnimation(loadingAnim);
                ivLoading.setClickable(false);

            } else {
                ToastUtil.showToastMessage(getApplicationContext(), getString(R.string.no_network));
            }
        } else if (id == R.id.iv_loading) {
            // The orientation lock is released before the game starts.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // An existing report has its click count raised by one; otherwise a new DataReportBean
            // is inserted with 1 as its last constructor argument.
            DataReportBean report = statisticsDao.getReportData(appInfo.getAppId());
            if (null != report && !"".equals(report)) {
                report.gameClickNum++;
                statisticsDao.updateGameClickNum(appInfo.getAppId(), report.gameClickNum);
            } else {
                statisticsDao.insertData(new DataReportBean(appInfo.getAppId(), appInfo.getAppName(), 0, 0, 0, 1));
            }

            // The game opens in GameActivity with the current record passed as "app", and this
            // screen finishes so Back does not return to it.
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("app", appInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (id != R.id.tv_bottom_reload) {
            if (id == R.id.tv_bottom_back_lobby) {
                if (clickable) {
                    backToGameLobby();
                    finish();
                }
            } else if (id == R.id.tv_bottom_shortcut) {
                // The shortcut is offered only once the game is unpacked.
                if (mCanAddShortcut) {
                    addShortcut();
                } else {
                    ToastUtil.showToastMessage(getApplicationContext(), getString(R.string.add_shortcut));
                }
            }
        }
    }

    /**
     * Add shortcut
     */
    private void addShortcut() {
        // Runs on a pool thread because future.get() blocks until Glide has downloaded the icon.
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = ConstantUtil.ADD_SHORTCUT_ICON;
                Bitmap bitmap = null;
                // inJustDecodeBounds reads only the default icon's dimensions, without allocating
                // pixels, and the game icon is then downloaded at that size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.mipmap.game_default_icon, options);
                try {
                    FutureTarget<File> future = Glide.with(getApplicationContext())
                            .load(appInfo.getAppIconUrl())
                            .downloadOnly(options.outWidth, options.outHeight);
                    File cacheFile = future.get();
                    bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    // Bitmaps measuring 1024 * 1024 = 1048576 or more by getBitmapSize are
                    // discarded, and the shortcut step then receives null.
                    if (h5GameContantUtil.getBitmapSize(bitmap) >= 1024 * 1024) {
                        bitmap = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmap = null;
                } finally {
                    // The finally block always sends ADD_SHORTCUT_ICON, so the shortcut step runs
                    // even after a failed download or decode, with bitmap null in that case.
                    message.obj = bitmap;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Formats a byte count for the progress text. Negative input returns "0.00B"; any other value
     * is formatted by Formatter.formatFileSize for this activity's locale.
     */
    private String getSizeText(long number) {
        String sizeText = "0.00B";
        if (number >= 0) {
            sizeText = Formatter.formatFileSize(GameLoadingActivity.this, number);
        }
        return sizeText;
    }

    /**
     * Tears down the ad, the listeners and pending handler work, so no queued message or callback
     * touches views after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTAdNatives != null) {
            mTAdNatives.destroy();
        }
        // This clears the whole static callback map, not only this game's entry.
        GameFileUtil.unzipCallbacks.clear();
        unzipCallBack = null;
        mGameLobbyManager.removeALLCallBackLister(callback);
        mGameLobbyManager = null;
        callback = null;
        // Cancels the pending switch to the play button; the next line then removes every other
        // queued message and callback.
        mHandler.removeCallbacks(runnable);
        runnable = null;
        mHandler.removeCallbacksAndMessages(null);
        if (null != alertDialog) {
            alertDialog.dismiss();
        }
    }

    /**
     * Each call resets the resources to a default configuration, for example a font scale of 1, so
     * system display settings such as text size do not change this screen's layout.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration appConfig = new Configuration();
        appConfig.setToDefaults();
        res.updateConfiguration(appConfig, res.getDisplayMetrics());
        return res;
    }

    /**
     * Reuses this screen for another game. The game is resolved as in initData, but a deleted
     * shortcut only finishes the screen, without opening the lobby.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        tv_progress.setVisibility(View.INVISIBLE);
        Bundle extras = intent.getExtras();
        String gameId = null;
        if (null != extras) {
            gameId = extras.getString("gameId");
        }
        // Same rule as initData: a gameId must still have a database record, otherwise the screen
        // finishes.
        if (!h5GameContantUtil.isEmpty(gameId)) {
            appInfo = mappDao.getGameInfo(gameId);
            if (appInfo == null) {
                ToastUtil.showToastMessage(getApplicationContext(), getString(R.string.shortcut_deleted));
                finish();
                overridePendingTransition(0, 0);
                return;
            }
        } else {
            appInfo = intent.getParcelableExtra("appInfo");
        }
        // The previous game's play timer is cancelled before the views are reset, so it cannot
        // turn the new game's spinner into a play button.
        mHandler.removeCallbacks(runnable);
        ivLoading.setVisibility(View.VISIBLE);
        ivRefresh.setVisibility(View.INVISIBLE);
        ivLoading.setClickable(false);
        ivLoading.setImageDrawable(getResources().getDrawable(R.mipmap.loading_icon));

        if (null == loadingAnim) {
            loadingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
            loadingAnim.setInterpolator(new LinearInterpolator());
        }
        ivLoading.startAnimation(loadingAnim);
        // The ad is loaded again, because loadAd picks placement ids from the new game's slot id.
        loadAd();
        // The listeners leave the previous game, so its download and unzip no longer act on the
        // new one.
        mGameLobbyManager.removeALLCallBackLister(callback);
        GameFileUtil.unzipCallbacks.clear();
        if (null != appInfo) {
            mGameLobbyManager.addCallBackLister(appInfo, callback);
            GameFileUtil.unzipCallbacks.put(appInfo.getAppId(), unzipCallBack);
        }
        LoadingGame();
        startGameRobbyPage();
    }

    /**
     * Handles the answer to the request made in onCreate and runs the loading steps again once
     * access is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtils.REQUEST_CODE_ASK_PERMISSION) {
            // Both entries of grantResults must be granted; anything else opens the explanation
            // dialog.
            if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                LoadingGame();
                startGameRobbyPage();
            } else {
                // The dialog cannot be cancelled, and both of its buttons finish this screen, so
                // the user cannot stay here without the permissions.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.PermissionAlertDialogStyle);
                dialog.setTitle(R.string.permission_setting);
                dialog.setMessage(R.string.permission_text);
                dialog.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // The positive button opens this app's system settings page so the permissions can
                // be granted there.
                dialog.setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.setCancelable(false);
                alertDialog = dialog.create();
                alertDialog.show();
            }
        }
    }
}
