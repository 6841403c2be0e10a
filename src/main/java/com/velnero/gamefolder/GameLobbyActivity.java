/*
 * Shows a paged, draggable grid of game entries from GameLobbyManager, with a row of page dots, an
 * add-game button that opens a web store page, and an edit mode for removing entries. Item events
 * from AppDragAdapter and download callbacks both arrive as messages on ActivityHandler, which
 * opens games, pauses or starts downloads, shows progress, and runs the uninstall and delete
 * flows. A removal takes two hops: the request caches the icon on a pool thread and posts a
 * delayed message, and that message opens a confirmation dialog whose confirm button removes the
 * entry and recounts pages. Play, delete and add counts go into the data report store. A
 * background task started in onCreate posts them to analytics no more than once per day-long
 * window.
 */
package com.velnero.gamefolder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velnero.gamefolder.base.BaseActivity;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.bean.DataReportBean;
import com.velnero.gamefolder.draglayout.DragLayout;
import com.velnero.gamefolder.external.ui.GameExternalUIManager;
import com.velnero.gamefolder.lobbydata.AppListStore;
import com.velnero.gamefolder.util.ClickFilter;
import com.velnero.gamefolder.util.ConstantUtil;
import com.velnero.gamefolder.util.ContantUtil;
import com.velnero.gamefolder.util.PermissionUtils;
import com.velnero.gamefolder.util.h5GameContantUtil;
import com.transsion.core.log.LogUtils;
import com.transsion.core.pool.TranssionPoolManager;
import com.transsion.core.utils.ScreenUtil;
import com.transsion.core.utils.SharedPreferencesUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Besides the pager it handles the add and back buttons, and it keeps the pager, the dots and the
 * shared edit flag in step.
 */
public class GameLobbyActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Filled only by getWindowDisplay, which also returns them as a string.
     */
    private int widthPixels, heightPixels;

    /**
     * Static, so every instance and any other class that reads it see one edit state. The
     * long-click message sets it, and back, a tap on the pager, a touch on the activity and
     * onResume clear it.
     */
    public static boolean isEdit = false;

    /**
     * Set to false while a download runs and back to true on any other download status. The
     * adapter or pager can read it to decide whether long press is allowed.
     */
    public boolean isLongClick = true;

    private Context mContext;

    GameLobbyManager mGameLobbyManager = null;

    /**
     * Kept across onResume, which uses it to pick the highlighted dot when it rebuilds the dot
     * row.
     */
    public int currentPage = 0;

    /**
     * Request codes for getDrawable. They only choose which handler message is posted once the
     * icon has been fetched.
     */
    private static final int UNINSTALL_GAME_ICON = 0;
    private static final int DELETE_GAME_ICON = 1;

    /**
     * Number of pages, ceil(appCount / ConstantUtil.mPageSize). It must match ivPoints.length,
     * because the page-change and delete code index ivPoints by it.
     */
    public int totalPage;

    SharedPreferencesUtil mPrefUtils = null;

    private static final String DATA_REPORT_TIME0 = "dataReportTime0";
    private static final String DATA_REPORT_TIME1 = "dataReportTime1";
    /**
     * One day in milliseconds, 86,400,000, used to turn a time gap into whole days.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    AppDragAdapter mDragViewPagerAdapter;

    private LinearLayout group;
    private TextView addGame;
    private ImageView gameBack;
    /**
     * One dot per page, rebuilt in onResume. Removal paths take dots out of the group view but
     * leave this array at its old length.
     */
    public ImageView[] ivPoints;

    private DragLayout pager;

    private AlertDialog alertDialog;

    /**
     * Created with this activity as its field initializer. Its weak reference lets queued messages
     * be dropped once the activity is gone.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    /**
     * Every UI change driven by the adapter or by download callbacks goes through this handler.
     * That keeps it on the thread that created the activity, and it lets callers refer to items by
     * list position in arg1.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<GameLobbyActivity> activityRef;

        public ActivityHandler(GameLobbyActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A message can outlive the activity, for example the 500 ms delayed icon message. In
            // that case it is ignored.
            GameLobbyActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {

                // long press: enter edit mode unless the store list has entries
                case ConstantUtil.GL_ON_LONG_CLICK:

                    // A non-empty pending list from AppListStore blocks edit mode entirely. A null
                    // list counts as empty.
                    List<?> pendingList = AppListStore.getInstance(activity.mContext).getPendingList();
                    if (pendingList != null && pendingList.size() != 0) {
                        break;
                    }
                    // Vibrates for 100 ms, then sets the static flag and makes the pager
                    // draggable. notifyDataSetChanged redraws items in their edit look.
                    Vibrator vibrator = (Vibrator) activity.getApplication().getSystemService(
                            Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    isEdit = true;
                    activity.pager.setDraggable(true);
                    activity.pager.notifyDataSetChanged();break;

                // click on a game item
                case ConstantUtil.GL_ON_OPEN_GAME:

                    // Each position-based case checks arg1 against the current list size, because
                    // the list can shrink between posting and handling.
                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        activity.openGame(msg.arg1);
                    }
                    break;

                // uninstall request: load the icon first
                case ConstantUtil.GL_ON_UNINSTALL_GAME:
                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        // curDelPosition blocks a second uninstall or delete request for the same
                        // item while its dialog is pending. The dialog's dismiss listener resets
                        // it to -1.
                        if (activity.curDelPosition == msg.arg1) {
                            return;
                        }
                        activity.curDelPosition = msg.arg1;
                        // Starts the two-step flow: getDrawable caches the icon on a pool thread
                        // and later posts GL_ON_UNINSTALL_GAME_ICON for this position.
                        activity.getDrawable(activity.mGameLobbyManager.getAppList().get(msg.arg1).getAppIconUrl(), UNINSTALL_GAME_ICON, msg.arg1);
                    }
                    break;

                // delete request: load the icon first
                case ConstantUtil.GL_ON_DELETE_GAME:

                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        if (activity.curDelPosition == msg.arg1) {
                            return;
                        }
                        activity.curDelPosition = msg.arg1;
                        activity.getDrawable(activity.mGameLobbyManager.getAppList().get(msg.arg1).getAppIconUrl(), DELETE_GAME_ICON, msg.arg1);
                    }
                    break;

                // pause a running download
                case ConstantUtil.GL_ON_DOWNLOAD_PAUSE: {
                    // Pause is ignored during rapid clicks and while in edit or drag mode.
                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        if (!ClickFilter.isRapidClick()) {
                            App app = GameLobbyManager.getInstance(activity.getApplicationContext()).getAppList().get(msg.arg1);
                            if (!isEdit && !activity.pager.isDraggable()) {
                                activity.mGameLobbyManager.pauseDownload(app);
                                activity.pager.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // start a download
                case ConstantUtil.GL_ON_DOWNLOAD_CONTINUE: {
                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        // The start call gets a weak reference to the activity and the shared
                        // callback, so status changes come back as DOWNLOAD_STATUS_* messages.
                        if (!ClickFilter.isRapidClick() && !isEdit && !activity.pager.isDraggable()) {
                            App app = activity.mGameLobbyManager.getAppList().get(msg.arg1);
                            activity.mGameLobbyManager.StartDownLoadTask(new WeakReference<>(activity), app, activity.callback);
                            activity.pager.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // page changed: update the indicator
                case ConstantUtil.GL_ON_PAGE_CHANGE:

                    // Highlights dot arg1 and resets all the others. It assumes ivPoints holds at
                    // least totalPage entries.
                    activity.currentPage = msg.arg1;
                    for (int i = 0; i < activity.totalPage; i++) {
                        if (i == msg.arg1) {
                            activity.ivPoints[i].setImageResource(R.mipmap.ic_page_indicator);
                        } else {
                            activity.ivPoints[i].setImageResource(R.mipmap.ic_page_indicator_focused);
                        }
                    }
                    activity.pager.notifyDataSetChanged();
                    break;

                // item removed: store positions and recount pages
                case ConstantUtil.GL_ON_DELETE_GAME_DATA:

                    // Repeats the bookkeeping of the dialog confirm buttons without deleting
                    // anything: it passes the range from arg1 to the last index to
                    // updateAppPosition and then recounts pages.
                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        List<App> newAppList = activity.mGameLobbyManager.getAppList();
                        activity.mGameLobbyManager.getAppDao().updateAppPosition(newAppList, msg.arg1, newAppList.size() - 1);
                        // Example with a page size of 12: 13 entries gives ceil(13 / 12.0) = 2
                        // pages. After one removal, 12 gives 1 page, so the branch below clears
                        // every dot.
                        int newTotalPage = (int)Math.ceil(newAppList.size() * 1.0 / ConstantUtil.mPageSize);
                        if (activity.totalPage != newTotalPage) {
                            if (newTotalPage > 1) {
                                activity.group.removeView(activity.ivPoints[activity.totalPage - 1]);
                            } else {
                                activity.group.removeAllViews();
                            }
                        }
                        activity.totalPage = newTotalPage;
                    }
                    break;

                // Sent by getDrawable's task 500 ms after the request, whether or not the icon
                // download has finished by then.
                case ConstantUtil.GL_ON_UNINSTALL_GAME_ICON:
                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        activity.unInstallGame(msg.arg1);
                    }
                    break;

                case ConstantUtil.GL_ON_DELETE_GAME_ICON:
                    if (msg.arg1 >= 0 && msg.arg1 < activity.mGameLobbyManager.getAppList().size()) {
                        activity.delGame(msg.arg1);
                    }
                    break;

                // These five cases only toggle isLongClick and redraw. Only downloading turns long
                // press off.
                case ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING:
                    activity.isLongClick = false;
                    activity.pager.notifyDataSetChanged();
                    break;

                case ConstantUtil.DOWNLOAD_STATUS_PAUSE:
                    activity.isLongClick = true;
                    activity.pager.notifyDataSetChanged();
                    break;

                case ConstantUtil.DOWNLOAD_STATUS_WAITING:
                    activity.isLongClick = true;
                    activity.pager.notifyDataSetChanged();
                    break;

                case ConstantUtil.DOWNLOAD_STATUS_COMPLETE:
                    activity.isLongClick = true;
                    activity.pager.notifyDataSetChanged();
                    break;

                case ConstantUtil.DOWNLOAD_STATUS_FAILED:
                    activity.isLongClick = true;
                    activity.pager.notifyDataSetChanged();
                    break;

                // download progress of one app
                case ConstantUtil.DOWNLOAD_SHOW_DOWNLOAD_PROGRESS:
                    // arg1 is a percentage from 0 to 100 and obj is the app id. Only the first
                    // matching entry that has a live view is updated.
                    int progress = msg.arg1;
                    String appId = (String) msg.obj;
                    List<App> allApps = GameLobbyManager.getInstance(activity.mContext).getAppList();
                    for (int i = 0; i < allApps.size(); i++) {
                        if (allApps.get(i).getAppId().equals(appId)
                                && null != activity.pager.getViewByPosition(i)) {
                            VerticalProgressBar progressBar = activity.pager.getViewByPosition(i).findViewById(R.id.icon_progress);
                            TextView textView = activity.pager.getViewByPosition(i).findViewById(R.id.progress_content);
                            // The bar is set to the remainder: at 30% progress it is set to 70,
                            // while the text shows "30%".
                            progressBar.setProgress(100 - progress);
                            textView.setText(progress + "%");
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Launches only outside edit and drag mode and when not a rapid click. After launching, it
     * bumps the play count in the report store.
     */
    private void openGame(int position) {
        if (!ClickFilter.isRapidClick() && !GameLobbyActivity.isEdit && !pager.isDraggable()) {
            App app = mGameLobbyManager.getAppList().get(position);
            mGameLobbyManager.startGame(getApplicationContext(), app, "", Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no row exists for this app, one is inserted with a play count of 1. Otherwise the
            // stored play count is raised by one.
            DataReportBean dataReportBean = mGameLobbyManager.getDataReportDao().getReportData(app.getAppId());
            if (dataReportBean == null || "".equals(dataReportBean)) {
                DataReportBean insertBean = new DataReportBean(app.getAppId(), app.getAppName(), 1, 0, 0, 0);
                mGameLobbyManager.getDataReportDao().insertData(insertBean);
            } else {
                dataReportBean.playNum += 1;
                mGameLobbyManager.getDataReportDao().updatePlayNum(app.getAppId(), dataReportBean.playNum);
            }
        }
    }

    /**
     * Shows the confirmation dialog for an uninstall request. Rapid repeats are dropped before
     * anything vibrates.
     */
    private void unInstallGame(final int position) {
        if (ClickFilter.isRapidClick()) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        App app = mGameLobbyManager.getAppList().get(position);
        // Uses the icon file path that getDrawable cached under the icon URL. If no path is cached
        // or the file does not decode, it shows the default download icon.
        String uriPath = mPrefUtils.getString(app.getAppIconUrl(), null);
        Bitmap bitmap = null;
        Drawable drawable;
        if (null != uriPath && !uriPath.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(uriPath);
        }
        if (null != bitmap) {
            drawable = new BitmapDrawable(bitmap);
        } else {
            drawable = mContext.getResources().getDrawable(R.mipmap.game_download_default_icon);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GameLobbyActivity.this);
        builder.setTitle(" " + app.getAppName());
        builder.setIcon(drawable);
        builder.setMessage(getString(R.string.can_not_uninstall));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks the position again at confirm time, since the list may have changed while
                // the dialog was open.
                if (position >= 0 && position < mGameLobbyManager.getAppList().size()) {
                    App app = mGameLobbyManager.getAppList().get(position);
                    mGameLobbyManager.getAppDao().deleteApp(app.getAppId());
                    mGameLobbyManager.delDownload(app);
                    pager.startDeleteItem(position);
                    List<App> newAppList = mGameLobbyManager.getAppList();
                    // The list is read again after the delete calls, and its size sets the new
                    // page count.
                    mGameLobbyManager.getAppDao().updateAppPosition(newAppList, position, newAppList.size() - 1);
                    // If the page count drops to more than one page, only the last dot is removed.
                    // If it drops to one page or none, the whole dot row is cleared.
                    int newTotalPage = (int)Math.ceil(newAppList.size() * 1.0 / ConstantUtil.mPageSize);
                    if (totalPage != newTotalPage) {
                        if (newTotalPage > 1) {
                            group.removeView(ivPoints[totalPage - 1]);
                        } else {
                            group.removeAllViews();
                        }
                    }
                    totalPage = newTotalPage;
                    pager.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Any dismissal, whether yes, no or a programmatic dismiss, clears curDelPosition, so the
        // same item can be requested again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                curDelPosition = -1;
            }
        });
        // Skips show() while the activity is finishing, since a dialog cannot attach to a closing
        // window.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Runs on a pool thread. It queues the follow-up handler message first and then caches the
     * icon, so the dialog sees a cached path only if the download finished within 500 ms or
     * happened earlier.
     */
    private void getDrawable(final String url, final int type, final int position) {
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // type selects the follow-up message: UNINSTALL_GAME_ICON leads to
                // GL_ON_UNINSTALL_GAME_ICON and DELETE_GAME_ICON leads to GL_ON_DELETE_GAME_ICON.
                Message msg = new Message();
                switch (type) {
                    case UNINSTALL_GAME_ICON:
                        msg.what = ConstantUtil.GL_ON_UNINSTALL_GAME_ICON;
                        break;
                    case DELETE_GAME_ICON:
                        msg.what = ConstantUtil.GL_ON_DELETE_GAME_ICON;
                        break;
                    default:
                        break;
                }
                msg.obj = url;
                msg.arg1 = position;
                handler.sendMessageDelayed(msg, 500);
                // A bounds-only decode reads the default icon's size without allocating pixels.
                // That size is the target size for the download.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.mipmap.game_default_icon, options);
                try {
                    File file = Glide.with(getApplicationContext())
                            .load(url)
                            .downloadOnly(options.outWidth, options.outHeight)
                            .get();
                    // The cache key is the icon URL and the value is the local file path.
                    // unInstallGame and delGame read it back the same way. On failure nothing is
                    // stored.
                    mPrefUtils.putString(url, file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same dialog as unInstallGame, but confirming also adds to the delete count in the report
     * store. It removes the download before deleting the database row.
     */
    private void delGame(final int position) {
        if (ClickFilter.isRapidClick()) {
            return;
        }
        App app = mGameLobbyManager.getAppList().get(position);
        Drawable drawable;
        String uriPath = mPrefUtils.getString(app.getAppIconUrl(), null);
        Bitmap bitmap = null;
        if (null != uriPath && !uriPath.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(uriPath);
        }
        if (null != bitmap) {
            drawable = new BitmapDrawable(bitmap);
        } else {
            drawable = mContext.getResources().getDrawable(R.mipmap.game_download_default_icon);
        }


        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" " + app.getAppName());
        builder.setIcon(drawable);
        builder.setMessage(getString(R.string.can_not_uninstall));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (position >= 0 && position < mGameLobbyManager.getAppList().size()) {
                    App app = mGameLobbyManager.getAppList().get(position);
                    mGameLobbyManager.delDownload(app);
                    mGameLobbyManager.getAppDao().deleteApp(app.getAppId());
                    pager.startDeleteItem(position);
                    // With no existing row, it inserts one with a delete count of 1. Otherwise it
                    // writes deleteNum + 1.
                    DataReportBean dataReportBean = mGameLobbyManager.getDataReportDao().getReportData(app.getAppId());
                    if (dataReportBean == null || "".equals(dataReportBean)) {
                        DataReportBean insertBean = new DataReportBean(app.getAppId(), app.getAppName(), 0, 1, 0, 0);
                        GameLobbyManager.getInstance(getApplicationContext()).getDataReportDao().insertData(insertBean);
                    } else {
                        dataReportBean.deleteNum += 1;
                        GameLobbyManager.getInstance(getApplicationContext()).getDataReportDao().updateDeleteNum(app.getAppId(), dataReportBean.deleteNum);
                    }
                    List<App> newAppList = mGameLobbyManager.getAppList();
                    mGameLobbyManager.getAppDao().updateAppPosition(newAppList, position, newAppList.size() - 1);
                    int newTotalPage = (int)Math.ceil(newAppList.size() * 1.0 / ConstantUtil.mPageSize);
                    if (totalPage != newTotalPage) {
                        if (newTotalPage > 1) {
                            group.removeView(ivPoints[totalPage - 1]);
                        } else {
                            group.removeAllViews();
                        }
                    }
                    totalPage = newTotalPage;
                    pager.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                curDelPosition = -1;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Position whose uninstall or delete dialog is pending, or -1 when there is none. It is set
     * before the icon fetch, so repeat requests are blocked during the 500 ms delay as well.
     */
    private int curDelPosition = -1;

    /**
     * Turns each download event into a handler message so the UI work runs on the handler's
     * thread. Only the progress event carries the app id onward.
     */
    private static class LobbyDownloadCallback implements DownloadCallback2 {
        private final WeakReference<GameLobbyActivity> activityRef;

        /**
         * Refreshed from activityRef at the start of each callback.
         */
        private GameLobbyActivity activity;

        public LobbyDownloadCallback(GameLobbyActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onDownloadQueued(String appId) {
            activity = activityRef.get();
            if (activity != null) {
                activity.handler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_WAITING);
            }

        }

        @Override
        public void onDownloadStarted(String appId) {
            activity = activityRef.get();
            if (activity != null) {
                activity.handler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING);
            }
        }

        @Override
        public void onDownloadPaused(String appId) {
            activity = activityRef.get();
            if (activity != null) {
                activity.handler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_PAUSE);
            }
        }

        @Override
        public void onDownloadCompleted(String appId, String filePath) {
            activity = activityRef.get();
            if (activity != null) {
                activity.handler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_COMPLETE);
            }
        }

        @Override
        public void onDownloadFailed(String appId) {
            activity = activityRef.get();
            if (activity != null) {
                activity.handler.sendEmptyMessage(ConstantUtil.DOWNLOAD_STATUS_FAILED);
            }

        }

        @Override
        public void onDownloadProgress(String appId, long progress, long total) {
            activity = activityRef.get();
            if (activity != null) {
                // A total of 0 would divide by zero, so no progress is posted until the size is
                // known.
                if(total != 0){
                    // Computed in long before narrowing: 50 of 200 bytes gives 5000 / 200 = 25.
                    int percentage = (int)(progress * 100 / total);
                    Message message = new Message();
                    message.what = ConstantUtil.DOWNLOAD_SHOW_DOWNLOAD_PROGRESS;
                    message.arg1 = percentage;
                    message.obj = appId;
                    activity.handler.sendMessage(message);
                }
            }
        }
    }


    /**
     * Registered with the manager in onResume and removed in onStop, so no callbacks arrive while
     * the activity is stopped.
     */
    private LobbyDownloadCallback callback = new LobbyDownloadCallback(this);

    /**
     * Permissions are requested before the layout is set, and the result is handled in
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.i("dyll",new Object[]{"onCreate"});
        super.onCreate(savedInstanceState);
        PermissionUtils.requestPermission(this);
        setContentView(R.layout.activity_first);

        mGameLobbyManager = GameLobbyManager.getInstance(getApplicationContext());
        // The slotId extra is passed to h5GameContantUtil along with the stored "ad_slotId_key"
        // value.
        String slotId = getIntent().getStringExtra("slotId");

        mPrefUtils = SharedPreferencesUtil.getInstance("gamelobby");

        h5GameContantUtil.saveSlotIdKey(slotId,mPrefUtils.getString("ad_slotId_key"));


        // Seeds the fixed id "123456" row that the add button's count is stored on. onClick and
        // statLogReport read it back.
        DataReportBean dataReportBean = new DataReportBean("123456","name",0,0,0,0);
        mGameLobbyManager.getDataReportDao().insertData(dataReportBean);

        mContext = getApplicationContext();
        initView();

        // Waits 3 s on a pool thread, then runs both daily analytics checks off the main thread.
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            public void run() {
                try{
                    Thread.sleep(3000);
                    enterLogReport();
                    statLogReport();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        });



    }

    /**
     * Leaves edit mode only when the pager is not draggable. In any other case the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (isEdit && !pager.isDraggable()) {
            isEdit = false;
            pager.setDraggable(false);
            pager.notifyDataSetChanged();
        }else{
            finish();
        }
    }
    /**
     * Handles the add-game button and the title-bar back button.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.addGame:
                if(ClickFilter.isRapidClick()){
                    return;
                }

                // The first add click changes "operator" from its "show" default to "not_show" and
                // records the time under "last_show_redDot_time". Later clicks leave both alone.
                if(mPrefUtils.getString("operator","show").equals("show")){
                    mPrefUtils.putString("operator","not_show");
                    long lastTime = System.currentTimeMillis();
                    mPrefUtils.putLong("last_show_redDot_time",lastTime);
                }
                if(ContantUtil.checkNetworkState(mContext)){
                    LogUtils.i("slf----",new Object[]{mPrefUtils.getString("pageId","")});
                    LogUtils.i("slf----",new Object[]{mPrefUtils.getString("homeUrl","")});
                    // If either stored value is empty, the built-in page id and home URL are used.
                    // Otherwise both stored values are passed on.
                    if("".equals(mPrefUtils.getString("pageId","")) || "".equals(mPrefUtils.getString("homeUrl",""))){

                        Intent intent = new Intent(mContext,GameSourceWebActivity.class);
                        intent.putExtra("pageId","148895160238601031905");
                        intent.putExtra("homeUrl","https://app.gamestore.example/leo-api/api?api_code=game.center.store");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }else{
                        Intent intent2 = new Intent(mContext,GameSourceWebActivity.class);
                        intent2.putExtra("pageId",mPrefUtils.getString("pageId",""));
                        intent2.putExtra("homeUrl",mPrefUtils.getString("homeUrl",""));
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                    }

                }else{
                    GameExternalUIManager.ShowToast(mContext.getApplicationContext(),getResources().getString(R.string.no_network), Toast.LENGTH_SHORT);
                }

                // The add count is stored on the row with id "123456" and rises on every click
                // that passes the rapid-click filter, online or not.
                DataReportBean dataReportBean = mGameLobbyManager.getDataReportDao().getReportData("123456");
                if(dataReportBean == null || "".equals(dataReportBean)){
                    DataReportBean insertBean = new DataReportBean("123456","name",0,0,1,0);
                    mGameLobbyManager.getDataReportDao().insertData(insertBean);
                }else{

                    mGameLobbyManager.getDataReportDao().updateAddNum(dataReportBean.appId, dataReportBean.addNum+1);
                }

                break;

            case R.id.game_title_bar_back:
                finish();
                break;
        }
    }

    /**
     * The adapter receives the handler, which is how item clicks, long presses and download
     * buttons reach ActivityHandler.
     */
    private void initView(){
        group = findViewById(R.id.points);
        addGame = findViewById(R.id.addGame);
        gameBack = findViewById(R.id.game_title_bar_back);
        addGame.setOnClickListener(this);
        gameBack.setOnClickListener(this);
        pager = findViewById(R.id.dragpager);

        pager.setDraggable(false);
        mDragViewPagerAdapter = new AppDragAdapter(getApplicationContext(), handler);
        pager.setDragViewPagerAdapter(mDragViewPagerAdapter);
        // A tap on the pager outside an item leaves edit mode.
        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    isEdit = false;
                    pager.setDraggable(false);
                    pager.notifyDataSetChanged();
                }
            }
        });
    }



    /**
     * Rebuilds the dot row from the current list on every resume and clears edit mode. It
     * registers the download callback last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        List<App> appList = mGameLobbyManager.getAppList();
        GameLobbyActivity.isEdit = false;
        group.removeAllViews();
        // Example with a page size of 12: 25 entries gives ceil(25 / 12.0) = 3 dots. An empty list
        // gives 0 dots.
        totalPage = (int) Math.ceil(appList.size()*1.0 / ConstantUtil.mPageSize);
        ivPoints = new ImageView[totalPage];
        for (int i = 0; i < totalPage; i++) {
            ivPoints[i] = new ImageView(getApplicationContext());
            // A lone page keeps its dot in the layout but makes it invisible.
            if(totalPage == 1){
                ivPoints[0].setVisibility(View.INVISIBLE);
            }
            if (i == currentPage) {
                ivPoints[i].setImageResource(R.mipmap.ic_page_indicator);
            } else {
                ivPoints[i].setImageResource(R.mipmap.ic_page_indicator_focused);
            }
            int padding = ScreenUtil.dip2px(8);
            ivPoints[i].setPadding(padding, padding, padding, padding);
            group.addView(ivPoints[i]);
        }

        pager.notifyDataSetChanged();
        mGameLobbyManager.addALLCallBackLister(callback);
    }


    /**
     * Unregistered here, matching the registration in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mGameLobbyManager.removeALLCallBackLister(callback);
    }

    /**
     * Closes the app database before the base teardown. It also dismisses the permission dialog if
     * one was created.
     */
    @Override
    protected void onDestroy() {
        mGameLobbyManager.getAppDao().closeDB();
        super.onDestroy();

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Each call overwrites the resources' configuration with Configuration defaults, so every
     * lookup through this activity uses default settings such as font scale.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }


    /**
     * Gets only touches that no child view consumed. A press on such empty space ends edit mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isEdit) {
                    isEdit = false;
                    pager.setDraggable(false);
                    pager.notifyDataSetChanged();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only the first grant result is checked. A denial opens a dialog that cannot be cancelled,
     * and either button finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PermissionUtils.REQUEST_CODE_ASK_PERMISSION) {
            return;
        }
        boolean result = false;
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        if (!result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GameLobbyActivity.this, R.style.PermissionAlertDialogStyle);
            builder.setTitle(R.string.permission_setting);
            builder.setMessage(R.string.permission_text);
            builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    finish();
                }
            });
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Returns the screen size as "WIDTHxHEIGHT". It starts from getMetrics and then tries the full
     * real size.
     */
    public String getWindowDisplay(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;
        // getRealSize is called by reflection on API 17 and later. Any failure is ignored, which
        // leaves the getMetrics values in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                widthPixels  = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }
        }

        return widthPixels+"x"+heightPixels;
    }



    /**
     * Posts the "start" event with category "gamelobby" and card id "gamelobby_main" when
     * ContantUtil.sAnalytics is set.
     */
    public void enterLogReport() {
        // The first run only records the stamp (0 means never recorded). Later runs post once at
        // least one whole day has passed since it, and then record it anew.
        long lastStamp = mPrefUtils.getLong(DATA_REPORT_TIME0, 0);
        if (lastStamp != 0) {
            long today = System.currentTimeMillis();
            // Whole days by integer division: a gap of 36 hours gives 1, so the event is posted,
            // and a gap of 23 hours gives 0.
            long timeGap = (today - lastStamp) / ONE_DAY;
            if(timeGap >= 1) {
                Bundle bundle = new Bundle();
                bundle.putString("category", "gamelobby");
                bundle.putString("card_id", "gamelobby_main");
                if (ContantUtil.sAnalytics != null) {
                    ContantUtil.sAnalytics.post("start", bundle);
                }
                mPrefUtils.putLong(DATA_REPORT_TIME0, System.currentTimeMillis());
            }else{
                // A run under one day also moves the stamp forward, so posting needs a full day
                // between two consecutive runs.
                mPrefUtils.putLong(DATA_REPORT_TIME0, System.currentTimeMillis());
            }

        }else{
            mPrefUtils.putLong(DATA_REPORT_TIME0, System.currentTimeMillis());
        }
    }

    /**
     * Builds one summary string from every report row and posts it as "click_item". Unlike
     * enterLogReport, a run under one day leaves the stamp unchanged.
     */
    public void statLogReport() {
        List<DataReportBean> dataReportList = mGameLobbyManager.getDataReportDao().getAllReportData();
        long beginStamp = mPrefUtils.getLong(DATA_REPORT_TIME1, 0);
        // The first run only records the start time. Later runs post once at least one whole day
        // has passed since that time, and then record it anew.
        if (beginStamp != 0) {
            long today = System.currentTimeMillis();
            long timeGap = (today - beginStamp) / ONE_DAY;
            // A null list skips the post and leaves the stamp as it is, so the next run tries
            // again.
            if(timeGap >= 1 && dataReportList != null) {
                // Counts of zero are left out. For example, one app "Chess" with 3 plays and an
                // add count of 2 gives "{shortcut#click#Chess:3,homebtn#click#add:2}".
                String item = "{";
                for (int i = 0;i < dataReportList.size();i++){
                    if(dataReportList.get(i).playNum > 0) {
                        item += "shortcut#click#"+dataReportList.get(i).appName+":"+dataReportList.get(i).playNum+",";
                    }
                    if(dataReportList.get(i).deleteNum > 0) {
                        item += "shortcut#delete#"+dataReportList.get(i).appName+":"+dataReportList.get(i).deleteNum+",";
                    }
                    if(dataReportList.get(i).gameClickNum > 0) {
                        item += "loadbtn#play#"+dataReportList.get(i).appName+":"+dataReportList.get(i).gameClickNum+",";
                    }
                }


                // The add count is read from the first row getAllReportData returns and closes the braces.
                item += "homebtn#click#add:"+dataReportList.get(0).addNum+"}";

                Bundle bundle = new Bundle();
                bundle.putString("category", "gamelobby");
                bundle.putString("card_id", item);
                if (ContantUtil.sAnalytics != null) {
                    ContantUtil.sAnalytics.post("click_item", bundle);
                }
                mPrefUtils.putLong(DATA_REPORT_TIME1, System.currentTimeMillis());
            }
        }else{
            mPrefUtils.putLong(DATA_REPORT_TIME1, System.currentTimeMillis());
        }
    }




}
