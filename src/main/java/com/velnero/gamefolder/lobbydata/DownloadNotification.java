/*
 * Mirrors one download task as a status-bar notification with a custom layout: a progress bar, a
 * state line, the title and an icon. The constructor derives an id from the download URL, stores
 * the task state as a status code inside an App object, and builds the first notification in the
 * queued state. The DownloadCallback2 methods then edit the notification's content view and post
 * it again under the same id, so each call replaces what is shown. Completion rebuilds the
 * notification instead. Tapping it opens GameLoadingActivity with the App as the "appInfo" extra,
 * and a pool thread fetches the icon and posts again once it arrives.
 */
package com.velnero.gamefolder.lobbydata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.velnero.gamefolder.DownloadCallback2;
import com.velnero.gamefolder.GameLoadingActivity;
import com.velnero.gamefolder.R;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.util.ConstantUtil;
import com.transsion.core.log.LogUtils;
import com.transsion.core.pool.TranssionPoolManager;

public class DownloadNotification implements DownloadCallback2 {
    /**
     * The last percentage that was posted; onDownloadProgress compares new values against it.
     */
    private int lastProgress = 0;
    private Notification notification;
    private NotificationManager notificationManager;
    private Context context;
    /**
     * The hash of the download URL. It serves as the notification id, the PendingIntent request
     * code and, with a trailing space, the channel id, so two tasks with the same URL share one
     * notification.
     */
    private int notificationId;
    private String title;
    private String iconUrl;
    /**
     * Filled by the pool thread once the icon loads; later builds reuse it instead of loading
     * again.
     */
    private Bitmap iconBitmap = null;
    private int stateCode;
    private App appInfo;


    public DownloadNotification(Context context, DownloadTask downloadTask) {
        this.context = context;
        notificationId = downloadTask.getUrl().hashCode();
        title = downloadTask.getTitle();
        this.iconUrl = downloadTask.getIconUrl();
        // Maps the task state to the matching download status code; any other state gets 1000.
        if (downloadTask.getState() == DownloadState.INITIALIZE) {
            stateCode = ConstantUtil.DOWNLOAD_STATUS_WAITING;
        } else if (downloadTask.getState() == DownloadState.DOWNLOADING) {
            stateCode = ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING;
        } else if (downloadTask.getState() == DownloadState.FAILED) {
            stateCode = ConstantUtil.DOWNLOAD_STATUS_FAILED;
        } else if (downloadTask.getState() == DownloadState.FINISHED) {
            stateCode = ConstantUtil.DOWNLOAD_STATUS_COMPLETE;
        } else if (downloadTask.getState() == DownloadState.PAUSE) {
            stateCode = ConstantUtil.DOWNLOAD_STATUS_PAUSE;
        }else {
            stateCode = 1000;
        }
        // The App carries only the id, status, title, URL, icon URL and file path, with the other
        // fields null or 0. It travels inside the tap intent.
        appInfo = new App(downloadTask.getAppId(),
                null,
                0,
                stateCode,
                null,
                0,
                title,
                downloadTask.getUrl(),
                iconUrl,
                downloadTask.getFilePath(),
                null,
                null,
                null,
                null);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first build shows the queued text and an empty bar but is not posted here; the
        // callbacks or the icon loader post it.
        buildNotification(title, android.R.drawable.stat_sys_download, 0, context.getString(R.string.icon_name_InQueue), iconUrl);
    }

    @Override
    public void onDownloadQueued(String appId) {
        notification.contentView.setTextViewText(R.id.notify_state, context.getString(R.string.icon_name_InQueue));
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDownloadStarted(String appId) {
        notification.contentView.setTextViewText(R.id.notify_state, context.getString(R.string.downloading));
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDownloadFailed(String appId) {
        notification.contentView.setTextViewText(R.id.notify_state, context.getString(R.string.icon_name_Failed));
        // Failure and pause switch the bar to indeterminate with 0 as its value.
        notification.contentView.setProgressBar(R.id.notify_progressbar, 100, 0, true);
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDownloadCompleted(String appId, String saveFilePath) {
        // Completion rebuilds the whole notification instead of editing contentView. This swaps
        // the small icon to the done icon and fills the bar to 100. The game in its intent is now
        // downloaded.
        appInfo.setStatus(ConstantUtil.DOWNLOAD_STATUS_COMPLETE);
        buildNotification(title, android.R.drawable.stat_sys_download_done, 100, context.getString(R.string.download_finished), iconUrl);

        // Plain assignment keeps only FLAG_AUTO_CANCEL and drops the other flags the build
        // produced.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDownloadProgress(String appId, long downloadLength, long total) {
        if (total != 0) {
            // A zero total is skipped, which avoids dividing by zero. The multiplication happens
            // in long before the division, so large byte counts do not overflow; for example,
            // 1,500,000 of 4,000,000 bytes gives 37.
            int progress = (int) (downloadLength * 100 / total);
            // An update is posted only when progress rises by more than one point. Starting from
            // lastProgress 0, a value of 1 is skipped and 2 is posted and becomes lastProgress;
            // then 3 is skipped and 4 is posted.
            if (progress - lastProgress > 1) {
                lastProgress = progress;
                notification.contentView.setProgressBar(R.id.notify_progressbar, 100, progress, false);
                notification.contentView.setTextViewText(R.id.notify_state, context.getString(R.string.downloading));
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    @Override
    public void onDownloadPaused(String appId) {
        notification.contentView.setTextViewText(R.id.notify_state, context.getString(R.string.icon_name_Pause));
        notification.contentView.setProgressBar(R.id.notify_progressbar, 100, 0, true);
        notificationManager.notify(notificationId, notification);
    }

    private void buildNotification(String msg, int icon, int progress, String stateMsg, String iconUrl) {
        // Both branches build the same layout, icon, intent and flags. From Android O on, a
        // notification needs a channel, so the second branch creates one and attaches its id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notify);
            remoteViews.setProgressBar(R.id.notify_progressbar, 100, progress, false);
            remoteViews.setTextViewText(R.id.notify_state, stateMsg);
            remoteViews.setTextViewText(R.id.notify_text, msg);
            // A cached icon is used directly; otherwise the default file icon is shown and an
            // asynchronous load starts.
            if (null != iconBitmap) {
                remoteViews.setImageViewBitmap(R.id.noitfy_icon, iconBitmap);
            } else {
                remoteViews.setImageViewBitmap(R.id.noitfy_icon, BitmapFactory.decodeResource(context.getResources(), R.mipmap.file_type_default));
                loadIconAsync(remoteViews, iconUrl);
            }

            Intent intent = new Intent(context, GameLoadingActivity.class);
            intent.putExtra("appInfo", appInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Using notificationId as the request code keeps each download's PendingIntent
            // separate, and FLAG_UPDATE_CURRENT replaces its extras, so a rebuild after completion
            // hands the completed status to the activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContent(remoteViews);
            builder.setSmallIcon(icon);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            String name = "channel";
            // Low importance keeps the channel from making a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Each download gets its own channel, named "channel", whose id is the notification id
            // plus a space.
            NotificationChannel mChannel = new NotificationChannel(notificationId + " ", name, importance);
            notificationManager.createNotificationChannel(mChannel);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notify);
            remoteViews.setProgressBar(R.id.notify_progressbar, 100, progress, false);
            remoteViews.setTextViewText(R.id.notify_state, stateMsg);
            remoteViews.setTextViewText(R.id.notify_text, msg);
            if (null != iconBitmap) {
                remoteViews.setImageViewBitmap(R.id.noitfy_icon, iconBitmap);
            } else {
                remoteViews.setImageViewBitmap(R.id.noitfy_icon, BitmapFactory.decodeResource(context.getResources(), R.mipmap.file_type_default));
                loadIconAsync(remoteViews, iconUrl);
            }

            Intent intent = new Intent(context, GameLoadingActivity.class);
            intent.putExtra("appInfo", appInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContent(remoteViews);
            builder.setSmallIcon(icon);
            builder.setAutoCancel(true);
            builder.setChannelId(notificationId + " ");
            builder.setContentIntent(pendingIntent);

            notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

    }


    /**
     * Runs on a TranssionPoolManager thread, where Glide's get blocks until a 30 by 30 bitmap
     * loads or the load fails.
     */
    private void loadIconAsync(final RemoteViews views, final String iconUrl) {
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    iconBitmap = Glide.with(context.getApplicationContext())
                            .load(iconUrl)
                            .asBitmap()
                            .into(30, 30).get();
                } catch (Exception e) {
                    // On an exception the error is logged and iconBitmap keeps its previous value.
                    e.printStackTrace();
                    LogUtils.i("dyl", "e" + e);
                }
                // On success the bitmap goes into the given views; otherwise the default icon is
                // set again. In both cases the current notification is posted again, but only once
                // one has been built.
                if (iconBitmap != null && views != null) {
                    if (notification != null) {
                        views.setImageViewBitmap(R.id.noitfy_icon, iconBitmap);
                        notificationManager.notify(notificationId, notification);
                    }
                } else {
                    if (notification != null) {
                        views.setImageViewBitmap(R.id.noitfy_icon, BitmapFactory.decodeResource(context.getResources(), R.mipmap.file_type_default));
                        notificationManager.notify(notificationId, notification);
                    }
                }
            }
        });
    }
}
