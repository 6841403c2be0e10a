/*
 * Runs a game lobby as one lazily created shared instance: it picks debug or release endpoints,
 * opens the app and report databases, loads the app list and resumes downloads that were active at
 * startup. Download requests go through StartDownLoadTask, which may first ask about mobile data,
 * then StartDownloadTaskInter or addDownloadTask reuses or creates a DownloadTask in the shared
 * AppListStore. Each task carries a GameDownloadCallback that writes status changes to AppDao and
 * passes them on to registered DownloadCallback2 listeners. Tasks are matched to apps by comparing
 * download URLs, so the URL serves as the task key throughout.
 */
package com.velnero.gamefolder;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.db.DataReportDao;
import com.velnero.gamefolder.external.ui.GameExternalUIManager;
import com.velnero.gamefolder.lobbydata.AppListStore;
import com.velnero.gamefolder.lobbydata.DownloadNotification;
import com.velnero.gamefolder.lobbydata.DownloadState;
import com.velnero.gamefolder.lobbydata.DownloadTask;
import com.velnero.gamefolder.util.ConstantUtil;
import com.velnero.gamefolder.util.ContantUtil;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.velnero.gamefolder.view.DataFlowDialog;
import com.velnero.gamefolder.view.XOSDataFlowDialog;
import com.transsion.core.CoreUtil;
import com.transsion.core.log.LogUtils;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.http.impl.DownloadCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GameLobbyManager {
    /**
     * The shared instance; getApplicationContext reads its context, so getInstance must have run
     * before that static accessor is used.
     */
    private static GameLobbyManager gameLobbyManager;
    private AppDao appDao;
    /**
     * Snapshot of all apps read from AppDao; replaced as a whole by updateAppListDataFromDB and
     * used by InitDownloadTask to map restored tasks to their apps.
     */
    private List<App> appList;
    private DataReportDao dataReportDao;
    private GameManager mGameManager = null;
    private Context mAppContext = null;
    private static boolean bIsDebug = false;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Bound to the Looper of the thread that constructs the manager; insertStartDownLoad posts its
     * delayed resume here.
     */
    private Handler handler = new Handler();


    /**
     * Builds the manager on the first call with the given context; later calls return the same
     * instance and their context argument has no effect.
     */
    public static GameLobbyManager getInstance(Context context) {
        if(gameLobbyManager == null)gameLobbyManager = new GameLobbyManager(context);
        return gameLobbyManager;
    }

    /**
     * Tasks paused by the latest insertStartDownLoad call; emptied at the start of each such call.
     */
    private List<DownloadTask> waitDownloadedList = new ArrayList<>();
    private List<DownloadTask> curDownloadingList = new ArrayList<>();

    public AppDao getAppDao() { return appDao; }

    public List<App> getAppList(){ return appList; }

    public DataReportDao getDataReportDao() { return dataReportDao; }

    /**
     * Static accessor for code without a Context at hand; it needs the instance built by
     * getInstance.
     */
    public static Context getApplicationContext() { return gameLobbyManager.mAppContext; }

    /**
     * Synchronized so two refreshes can't interleave; if appDao is null the previous list is kept
     * unchanged.
     */
    public synchronized void updateAppListDataFromDB() {//从数据库中将所有app数据读出来，并更新到游戏大厅app列表appList
        if (null != appDao) {
            appList = appDao.getAllAppDate();
        }
    }

    private GameLobbyManager (Context context) {//初始化网络工具、app数据库，读取游戏app列表并恢复下载任务
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        mAppContext = context.getApplicationContext();
        init();
    }

    /**
     * Order matters here: the DAOs must exist before updateAppListDataFromDB, and appList must be
     * filled before InitDownloadTask matches tasks against it.
     */
    private void init() {
        // Each endpoint constant below is chosen by CoreUtil.isDebug(): test values in debug
        // builds, release values otherwise.
        ContantUtil.HOST = CoreUtil.isDebug() ? ContantUtil.TESTHOST : ContantUtil.RELEASEHOST;
        h5GameContantUtil.URL = CoreUtil.isDebug() ? h5GameContantUtil.DEBUG : h5GameContantUtil.RELEASE;
        ContantUtil.REPORT_DATA_URL = CoreUtil.isDebug() ?
                ContantUtil.TEST_REPORT_URL : ContantUtil.RELEASE_REPORT_URL;

        ContantUtil.CERT_NAME =
                (CoreUtil.isDebug()) ? "-shtranssioncom.test.crt" : "-shtranssioncom.crt";

        LogUtils.v("GameLobbyManager", "bIsDebug = " + CoreUtil.isDebug());

        CoreUtil.init(mAppContext);


        appDao = AppDao.getInstance(mAppContext);
        dataReportDao = DataReportDao.getInstance(mAppContext);
        updateAppListDataFromDB();
        mGameManager = GameManager.getInstance(mAppContext);

        // AppContextHolder supplies the download directory used when new DownloadTasks are built
        // further down.
        AppContextHolder.init(new AppContextHolder.GameCacheConfigBuilder(mAppContext).build());

        InitDownloadTask(mAppContext);
    }

    /**
     * Restores downloads that were running when the process last stopped: only tasks in
     * DOWNLOADING or INITIALIZE state are picked, while paused or failed tasks are left as stored.
     */
    private void InitDownloadTask(Context context) {
        AppListStore appListStore = AppListStore.getInstance(context);
        List<DownloadTask> totalDownloadTask = appListStore.getUnfinishedTasks();
        List<App> appList = getAppList();
        List<DownloadTask> curDownloading = new ArrayList<>();

        if(null != totalDownloadTask && totalDownloadTask.size() > 0) {
            for(DownloadTask task : totalDownloadTask) {
                if (DownloadState.DOWNLOADING == task.getState() || DownloadState.INITIALIZE == task.getState()) {
                    curDownloading.add(task);
                }
            }
        }

        // Each active task is matched to the first app with an equal download URL; a task with no
        // matching app gets no callback and is not resumed.
        for(int i = 0; i < curDownloading.size(); i++) {
            DownloadTask task = curDownloading.get(i);
            for(int j = 0; j < appList.size(); j++) {
                App app = appList.get(j);
                if (app.getAppDownloadUrl().equals(task.getUrl())) {
                    // A new GameDownloadCallback is registered for the task and read back, then a
                    // DownloadNotification listener is attached so the restored download reports
                    // to the status bar.
                    appListStore.setCallback(task, new GameDownloadCallback(app.getAppId()));
                    GameDownloadCallback callback = (GameDownloadCallback)appListStore.getCallback(task);
                    if (null != callback) {
                        callback.addCallBackLister(new DownloadNotification(mAppContext, task));
                    }
                    try {
                        appListStore.resumeTask(task);
                    } catch (IllegalArgumentException iae){
                        GameExternalUIManager.ShowToast(context.getApplicationContext(), iae.getMessage(), Toast.LENGTH_SHORT);
                        if (null != callback) {
                            callback.onFailure(app.getAppId(), null);
                        }
                    }
                    // Stop at the first matching app so one task is not given a second callback.
                    break;
                }
            }
        }
    }

    /*
     * 一、得到所有游戏列表
     */
    public void getAllGamesList(String country, GameListCallBack gamelistcallback){
        // Delegates to GameManager, which delivers the list or the error through the callback.
        mGameManager.getGameList(country, gamelistcallback);
    }
    /*
     * 二、打开Game游戏得接口。
     */
    public void startGame(Context ctx, App game, String hostUrl, int source){
        // A null game is ignored rather than handed to GameManager.
        if (game == null) {
            return;
        }
        mGameManager.startGame(ctx, game, hostUrl, source);
    }

    /*
     * 三、获得缓存游戏列表接口。
     */
    public List<App> getCachedAppList(){
        return mGameManager.getCachedAppList();
    }

    /*
     * 四、删除桌面快捷方式。
     */
    public void uninstallDeleteShortcut(Context context) {
        mGameManager.uninstallDeleteShortcut(context);
    }

    /*
     * 下载状态
     */
    void StartDownLoadTask(WeakReference<Activity> activityWeakReference, App appinfo, DownloadCallback2 callback){
        // Time the user last ticked the no-reminder-today box; defaults to 0 when it was never
        // stored.
        long lastTime = SharedPreferencesUtil.getInstance("gameNoNotificationToday").getLong("gameNoNotificationToday", 0L);
        // Cleared when an existing task for this app already has allowMobileData set to 1, so the
        // user is not asked again for it.
        boolean bHaveNotification = true;
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadingList = appListStore.getUnfinishedTasks();

        for (int i = 0; i < totalDownloadingList.size(); i++){
            if (appinfo == null || totalDownloadingList.get(i).getUrl() == null){
                continue;
            }
            if (totalDownloadingList.get(i).getUrl().equals(appinfo.getAppDownloadUrl())){
                DownloadTask task = totalDownloadingList.get(i);
                // allowMobileData 1 is written by StartDownloadTaskInter when the user chose to
                // download over mobile data.
                if (null != task && 1 == task.getAllowMobileData()) {
                    bHaveNotification = false;
                }
                break;
            }
        }
        // The dialog is shown only when all four hold: a network is available, it is not Wi-Fi,
        // the reminder was not silenced today, and the task was not already granted mobile data;
        // otherwise the download starts at once with bNoti true.
        if(ContantUtil.checkNetworkState(mAppContext) && !ContantUtil.isWifi(mAppContext)
                && !ContantUtil.isToday(lastTime) && bHaveNotification) {//当网络可用且不是wifi情况下，弹出提示框。
        //when net work is available and network is not wifi, will pull up a notification.
            if (activityWeakReference == null) {
                return;
            }
            // With no activity, or one that has been collected, no dialog can be hosted and the
            // request ends here without starting any download.
            if (activityWeakReference.get() == null) {
                return;
            }

            DataFlowDialog.OnBtnClickListener listener = new DataFlowDialog.OnBtnClickListener() {
                @Override
                public void onClick(Dialog dialog, boolean isChecked, boolean addToDownList) {
                    // addToDownList true means download now over mobile data:
                    // StartDownloadTaskInter gets bNoti false, which stores allowMobileData 1 on
                    // the task.
                    if(addToDownList){//判断下载类型的
                        if (isChecked) {//记录今天不再提示
                            SharedPreferencesUtil.getInstance("gameNoNotificationToday").putLong("gameNoNotificationToday", System.currentTimeMillis());
                        }
                        StartDownloadTaskInter(appinfo, callback, false);
                        dialog.dismiss();
                    }else{
                        // The other choice stores the task paused for later instead of starting
                        // it, and clears any status-bar entry for this download.
                        addDownloadTask(appinfo, callback);
                        //删除当前正在下载该游戏的通知栏条
                        int notifyID = appinfo.getAppDownloadUrl().hashCode();
                        // Same notification id as delDownload uses: the download URL's hashCode.
                        NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(notifyID);
                        dialog.dismiss();
                    }
                }
            };
            // A different dialog class is used when the host package name equals the launcher
            // package checked here; both take the same listener.
            if ("com.transsion.XOSLauncher".equals(mAppContext.getPackageName())) {
                new XOSDataFlowDialog(activityWeakReference.get(),listener).show();
            } else {
                new DataFlowDialog(activityWeakReference.get(),listener).show();
            }
        }else{
            // bNoti true leaves the task's mobile-data flag as it was.
            StartDownloadTaskInter( appinfo, callback ,true );
        }
    }

    //点击下载按钮添加下载才做
    private void addDownloadTask(App appinfo, DownloadCallback2 callback) {
        // Mirrors StartDownloadTaskInter but leaves the download paused: a matching FAILED or
        // PAUSE task is reused, otherwise the old task and files for the URL are removed and a new
        // task is made.
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadingList = appListStore.getUnfinishedTasks();
        DownloadTask task = null;
        for (int i = 0; i < totalDownloadingList.size(); i++){
            if (appinfo == null || totalDownloadingList.get(i).getUrl() == null){
                continue;
            }
            if (totalDownloadingList.get(i).getUrl().equals(appinfo.getAppDownloadUrl())){
                task = totalDownloadingList.get(i);
                // A match in any other state, such as DOWNLOADING, is dropped here, so the else
                // branch deletes it and rebuilds the task from scratch.
                if(!task.getState().equals(DownloadState.FAILED) && !task.getState().equals(DownloadState.PAUSE)){
                    task = null;
                }
                break;
            }
        }

        if(null != task){
            // Reuse a callback already attached to the task so listeners registered earlier keep
            // receiving events.
            if (!appListStore.hasCallback(task)) {
                appListStore.setCallback(task, new GameDownloadCallback(appinfo.getAppId()));
            }
            GameDownloadCallback downloadCallback = (GameDownloadCallback)appListStore.getCallback(task);
            if (null != downloadCallback) {
                if (null != callback) {
                    downloadCallback.addCallBackLister(callback);
                }

                // Fires the pause status by hand: DOWNLOAD_STATUS_PAUSE is written to AppDao and
                // listeners are told before the task is stored paused.
                downloadCallback.onPause();
            }
            appListStore.addTaskPaused(task);
        } else {
            // Removes any existing task for this URL, its file and the unpacked game, so the new
            // task starts from zero.
            delDownload(appinfo);

            // The file is named after the app id plus .zip in the download directory, so app id 42
            // gives 42.zip; if the directory is null an empty path is passed.
            DownloadTask downloadTask = new DownloadTask(appinfo.getAppDownloadUrl(),
                    AppContextHolder.getDownloadDir() == null ? "" : AppContextHolder.getDownloadDir().getAbsolutePath(), appinfo.getAppId()+".zip",
                    appinfo.getAppName(), appinfo.getAppIconUrl(), appinfo.getAppId());
            appListStore.setCallback(downloadTask, new GameDownloadCallback(appinfo.getAppId()));
            GameDownloadCallback downloadCallback = (GameDownloadCallback)appListStore.getCallback(downloadTask);
            if (null != downloadCallback) {
                if (null != callback) {
                    downloadCallback.addCallBackLister(callback);
                }

                downloadCallback.onPause();
            }
            appListStore.addTaskPaused(downloadTask);
        }
    }

    /**
     * bNoti false means the user accepted mobile data in the dialog; it is recorded as
     * allowMobileData 1, which makes StartDownLoadTask skip the dialog for this task next time.
     */
    private void StartDownloadTaskInter(App appinfo, DownloadCallback2 callback, boolean bNoti){
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadingList = appListStore.getUnfinishedTasks();
        DownloadTask task = null;
        for (int i = 0; i < totalDownloadingList.size(); i++){
            if (appinfo == null || totalDownloadingList.get(i).getUrl() == null){
                continue;
            }
            if (totalDownloadingList.get(i).getUrl().equals(appinfo.getAppDownloadUrl())){
                task = totalDownloadingList.get(i);
                // Only FAILED or PAUSE tasks are resumed; any other matching task is deleted and
                // rebuilt by the else branch.
                if(!task.getState().equals(DownloadState.FAILED) && !task.getState().equals(DownloadState.PAUSE)){
                    task = null;
                }
                break;
            }
        }

        if(null != task){
            if (!bNoti) {
                task.setAllowMobileData(1);
            }
            if (!appListStore.hasCallback(task)) {
                appListStore.setCallback(task, new GameDownloadCallback(appinfo.getAppId()));
            }
            GameDownloadCallback downloadCallback = (GameDownloadCallback)appListStore.getCallback(task);
            if (null != downloadCallback) {
                // addCallBackLister keeps at most one DownloadNotification per callback, so
                // repeated starts do not stack notification listeners.
                downloadCallback.addCallBackLister(new DownloadNotification(mAppContext, task));
                if (null != callback) {
                    downloadCallback.addCallBackLister(callback);
                }

                // onWait marks the app as waiting in AppDao and sends onDownloadQueued before the
                // store resumes the task.
                downloadCallback.onWait();
            }
            try {
                appListStore.resumeTask(task);
            } catch ( IllegalArgumentException iae){
                GameExternalUIManager.ShowToast(mAppContext, iae.getMessage(), Toast.LENGTH_SHORT);
                if (null != downloadCallback) {
                    downloadCallback.onFailure(appinfo.getAppId(), null);
                }
            }
        } else {
            // Nothing to resume, so a fresh task is built and handed to startTask instead of
            // resumeTask.
            delDownload(appinfo);

            DownloadTask downloadTask = new DownloadTask(appinfo.getAppDownloadUrl(),
                    AppContextHolder.getDownloadDir() == null ? "" : AppContextHolder.getDownloadDir().getAbsolutePath(), appinfo.getAppId()+".zip",
                    appinfo.getAppName(), appinfo.getAppIconUrl(), appinfo.getAppId());
            if (!bNoti) {
                downloadTask.setAllowMobileData(1);
            }
            appListStore.setCallback(downloadTask, new GameDownloadCallback(appinfo.getAppId()));
            GameDownloadCallback downloadCallback = (GameDownloadCallback)appListStore.getCallback(downloadTask);
            if (null != downloadCallback) {
                downloadCallback.addCallBackLister(new DownloadNotification(mAppContext, downloadTask));
                if (null != callback) {
                    downloadCallback.addCallBackLister(callback);
                }

                downloadCallback.onWait();
            }
            try {
                appListStore.startTask(downloadTask);
            } catch ( IllegalArgumentException iae){
                GameExternalUIManager.ShowToast(mAppContext, iae.getMessage(), Toast.LENGTH_SHORT);
                if (null != downloadCallback) {
                    downloadCallback.onFailure(appinfo.getAppId(), null);
                }
            }
        }
    }

    /**
     * Attaches the listener to every unfinished task whose URL matches the app; unlike the other
     * lookups it does not stop at the first match, and tasks without a GameDownloadCallback are
     * skipped.
     */
    void addCallBackLister(App appinfo, DownloadCallback2 callback){
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadingList = appListStore.getUnfinishedTasks();
        for (int i = 0; i < totalDownloadingList.size(); i++){
            if (appinfo == null || totalDownloadingList.get(i).getUrl() == null){
                continue;
            }
            if (totalDownloadingList.get(i).getUrl().equals(appinfo.getAppDownloadUrl())){
                DownloadTask task = totalDownloadingList.get(i);
                GameDownloadCallback downloadCallback = (GameDownloadCallback)AppListStore.getInstance(mAppContext).getCallback(task);
                if (null != downloadCallback) {
                    downloadCallback.addCallBackLister(callback);
                }
            }
        }
    }

    /**
     * Gives this app priority: its download is requested unless it is already DOWNLOADING or
     * INITIALIZE, then every other task in those states is paused and resumed again 2000 ms later.
     */
    void insertStartDownLoad( App appInfo, DownloadCallback2 downloadCallback, WeakReference<Activity> activityWeakReference ){
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadingList = appListStore.getUnfinishedTasks();
        waitDownloadedList.clear();
        boolean bNeedDown = true;
        for(DownloadTask task : totalDownloadingList) {
            if (DownloadState.DOWNLOADING == task.getState() || DownloadState.INITIALIZE == task.getState()) {
                if (task.getUrl().equals(appInfo.getAppDownloadUrl())) {
                    bNeedDown = false;
                } else {
                    waitDownloadedList.add(task);
                }
            }
        }
        if (bNeedDown) {//该游戏不在下载队列中，开始下载。
            StartDownLoadTask(activityWeakReference, appInfo, downloadCallback);
        }

        for(DownloadTask waitdown : waitDownloadedList) {//将下载队列中其他游戏都改为等待下载。
            appListStore.pauseTask(waitdown);
        }

        // The Handler was created with the manager, so this runnable runs on the thread that first
        // called getInstance, which needs a Looper.
        // Each call resumes its own paused tasks, even when a later call has refilled the list.
        final List<DownloadTask> pausedTasks = new ArrayList<>(waitDownloadedList);
        // After 2000 ms each paused task goes through the private StartDownLoadTask overload with
        // a null listener, so it only gains a notification listener and is resumed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(DownloadTask running : pausedTasks) {
                    StartDownLoadTask(running, null);
                }
            }
        }, 2000);
    }

    /**
     * A null task is ignored. A task that can't be resumed reports onFailure under its app id.
     */
    private void StartDownLoadTask(DownloadTask task, DownloadCallback2 downloadCallback) {
        // Unlike the App overload, this skips the mobile-data check and resumes the given task
        // instead of creating a new one.
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        if(null != task){

            if (!appListStore.hasCallback(task)) {
                appListStore.setCallback(task, new GameDownloadCallback(task.getAppId()));
            }
            GameDownloadCallback downloadcallback = (GameDownloadCallback)appListStore.getCallback(task);
            if (null != downloadcallback) {
                downloadcallback.addCallBackLister(new DownloadNotification(mAppContext, task));
                if (null != downloadCallback) {
                    downloadcallback.addCallBackLister(downloadCallback);
                }
                downloadcallback.onWait();
            }
            try {
                appListStore.resumeTask(task);
            } catch ( IllegalArgumentException iae){
                GameExternalUIManager.ShowToast(mAppContext, iae.getMessage(), Toast.LENGTH_SHORT);
                if (null != downloadcallback) {
                    downloadcallback.onFailure(task.getAppId(), null);
                }
            }
        }
    }

    //下载管理
    private class GameDownloadCallback extends DownloadCallback {
        /**
         * App id reported to AppDao and to listeners; the url argument of the library callbacks is
         * not used.
         */
        String appID;
        /**
         * Every add, remove and dispatch locks this callback, so the list is not changed while
         * listeners are being called.
         */
        List<DownloadCallback2> listDownloadCallback = new ArrayList<>();

        GameDownloadCallback(String appID) {
            this.appID = appID;
        }

        /**
         * Allows at most one DownloadNotification: a second one is dropped even when it is a
         * different object; other listeners are deduplicated by equals.
         */
        void addCallBackLister(DownloadCallback2 downcallback){
            synchronized(this){
                if(downcallback instanceof DownloadNotification){
                    for (DownloadCallback2 downcall : listDownloadCallback) {
                        if(downcall instanceof DownloadNotification){
                            return;
                        }
                    }
                }
                if(!listDownloadCallback.contains(downcallback)) {
                    listDownloadCallback.add(downcallback);
                }
            }
        }

        void removeCallBackLister(DownloadCallback2 downcallback){
            synchronized(this){
                if (listDownloadCallback.contains(downcallback)) {
                    listDownloadCallback.remove(downcallback);
                }
            }
        }

        void onWait(){
            // The database is updated before listeners run, so a listener reading AppDao on this
            // thread sees the new status.
            appDao.updateAppStatus(appID, ConstantUtil.DOWNLOAD_STATUS_WAITING);//等待下载
            synchronized (this) {
                for (DownloadCallback2 downcall : listDownloadCallback) {
                    downcall.onDownloadQueued(appID);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            appDao.updateAppStatus(appID, ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING);//开始下载

            synchronized (this) {
                for (DownloadCallback2 downcall : listDownloadCallback) {
                    downcall.onDownloadStarted(appID);
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            appDao.updateAppStatus(appID, ConstantUtil.DOWNLOAD_STATUS_PAUSE);//下载暂停
            synchronized (this) {
                for (DownloadCallback2 downcall : listDownloadCallback) {
                    downcall.onDownloadPaused(appID);
                }
            }

        }

        @Override
        public void onFailure(String url, String errMsg) {
            appDao.updateAppStatus(appID, ConstantUtil.DOWNLOAD_STATUS_FAILED);//下载失败

            synchronized (this) {
                for (DownloadCallback2 downcall : listDownloadCallback) {
                    downcall.onDownloadFailed(appID);
                }
            }
        }

        @Override
        public void onSuccess(String url, File file) {
            // The zip path is stored before the status turns complete, so a reader that sees the
            // complete status finds the path already set.
            appDao.updateAppZipPath(appID, file.getPath());
            appDao.updateAppStatus(appID, ConstantUtil.DOWNLOAD_STATUS_COMPLETE);//下载成功

            synchronized (this) {
                for (DownloadCallback2 downcall : listDownloadCallback) {
                    downcall.onDownloadCompleted(appID, file.getPath());
                }
            }
        }

        @Override
        public void onLoading(String url, long total, long current) {
            synchronized (this) {
                for (DownloadCallback2 downcall : listDownloadCallback) {
                    downcall.onDownloadProgress(appID, current, total);
                }
            }
        }
    }

    /**
     * Searches all tasks, finished ones included; for the first URL match it removes the task,
     * deletes its file and the cached unpacked game, and cancels the notification whose id is the
     * URL's hashCode.
     */
    void delDownload( App app){
        List<DownloadTask> totalDownloadingList = AppListStore.getInstance(mAppContext).getAllTasks();
        if (null != totalDownloadingList && totalDownloadingList.size() > 0) {

            for (DownloadTask downloadTask : totalDownloadingList) {
                if(downloadTask.getUrl().equals(app.getAppDownloadUrl())){
                    AppListStore.getInstance(getApplicationContext()).removeTask(downloadTask);
                    AppListStore.getInstance(getApplicationContext()).deleteTaskFile(downloadTask);
                    GameManager.getInstance(mAppContext).deleteCachedGame(app);//解压文件的删除
                    int notifyID = app.getAppDownloadUrl().hashCode();
                    NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notifyID);
                    break;
                }
            }
        }

    }

    /**
     * Pauses a matching task only while it is DOWNLOADING; waiting or INITIALIZE tasks are left
     * running.
     */
    void pauseDownload( App app){
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadingList = appListStore.getUnfinishedTasks();
        if (null != totalDownloadingList && totalDownloadingList.size() > 0) {
            for (DownloadTask downloadTask : totalDownloadingList) {
                if(downloadTask.getUrl().equals(app.getAppDownloadUrl())
                        && DownloadState.DOWNLOADING == downloadTask.getState()){
                    appListStore.pauseTask(downloadTask);
                    break;
                }
            }
        }
    }

    /**
     * Registers on unfinished tasks only, while removeALLCallBackLister walks all tasks, so a
     * listener can also be removed from tasks that have since finished.
     */
    void addALLCallBackLister(DownloadCallback2 callback) {
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadTask = appListStore.getUnfinishedTasks();

        for (DownloadTask task : totalDownloadTask) {
            GameDownloadCallback downloadCallback = (GameDownloadCallback)AppListStore.getInstance(mAppContext).getCallback(task);
            if (null != downloadCallback) {
                downloadCallback.addCallBackLister(callback);
            }
        }
    }

    void removeALLCallBackLister(DownloadCallback2 callback) {
        AppListStore appListStore = AppListStore.getInstance(mAppContext);
        List<DownloadTask> totalDownloadTask = appListStore.getAllTasks();

        for (DownloadTask task : totalDownloadTask) {
            GameDownloadCallback downloadCallback = (GameDownloadCallback)AppListStore.getInstance(mAppContext).getCallback(task);
            if (null != downloadCallback) {
                downloadCallback.removeCallBackLister(callback);
            }
        }
    }

    /**
     * Declares GameManager.GameListCallback's two methods again so callers of getAllGamesList can
     * implement this lobby-level type.
     */
    public interface GameListCallBack extends GameManager.GameListCallback{
         @Override
         void requestSuccess(List<App> appList);
         @Override
         void requestFailure(Exception e);
    }

}
