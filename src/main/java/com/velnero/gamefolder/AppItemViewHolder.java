/*
 * Fills one lobby cell from an App and wires its four listeners to the lobby's handler. What the
 * cell shows comes from the App's status. Only a downloading game shows the bar and the percent,
 * which is read from the matching task in AppListStore. A finished game hides the status icon. The
 * listeners capture the status at bind time, while the position field is read only when a tap
 * happens.
 */
package com.velnero.gamefolder;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.lobbydata.AppListStore;
import com.velnero.gamefolder.lobbydata.DownloadTask;
import com.velnero.gamefolder.util.ConstantUtil;

/**
 * The views of one lobby cell. Taps on the cell, its delete mark and its status icon go to the
 * lobby's handler as messages whose arg1 is the cell's position.
 */
public class AppItemViewHolder {
    private final Context context;
    private final Handler handler;

    public View itemView;
    public LinearLayout editLayout;
    public ImageView iconView;
    public TextView nameView;
    public ImageView deleteView;
    public TextView progressText;
    public VerticalProgressBar progressBar;
    public ImageView statusIcon;
    /**
     * Read by send at tap time, not at bind time, so it must hold this cell's index whenever a tap
     * can arrive.
     */
    public int position;

    AppItemViewHolder(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Redraws every view and replaces all four listeners, so a reused holder keeps nothing from
     * the game it showed before.
     */
    public void bindApp(final App app, AppDao appDao) {
        nameView.setText(app.getAppName());
        Glide.with(context).load(app.getAppIconUrl()).placeholder(R.mipmap.game_default_icon).into(iconView);
        ((CellItemView) itemView).setEdit(GameLobbyActivity.isEdit);

        final int status = app.getStatus();
        boolean downloading = status == ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING;
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        progressText.setVisibility(downloading ? View.VISIBLE : View.GONE);
        if (downloading) {
            int percent = downloadPercent(app);
            // The bar gets the remaining share, not the done share: at 30% done it is set to 70,
            // while the text shows 30%.
            progressBar.setProgress(100 - percent);
            progressText.setText(percent + "%");
        }
        if (status == ConstantUtil.DOWNLOAD_STATUS_COMPLETE) {
            statusIcon.setVisibility(View.GONE);
        } else {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(statusIconOf(status));
        }

        // status is captured as a final local, so taps act on the status the cell was last bound
        // with; a newer status needs a rebind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(ConstantUtil.GL_ON_OPEN_GAME);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                send(ConstantUtil.GL_ON_LONG_CLICK);
                return true;
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A finished game is uninstalled; a game in any other status is deleted.
                send(status == ConstantUtil.DOWNLOAD_STATUS_COMPLETE
                        ? ConstantUtil.GL_ON_UNINSTALL_GAME : ConstantUtil.GL_ON_DELETE_GAME);
            }
        });
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A downloading cell asks to pause; waiting, failed or any other status asks to
                // continue.
                send(status == ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING
                        ? ConstantUtil.GL_ON_DOWNLOAD_PAUSE : ConstantUtil.GL_ON_DOWNLOAD_CONTINUE);
            }
        });
    }

    private void send(int what) {
        // arg1 carries the position and arg2 is always 0.
        handler.obtainMessage(what, position, 0).sendToTarget();
    }

    /**
     * Pause while it downloads, a clock while it waits, a download arrow otherwise.
     */
    private static int statusIconOf(int status) {
        // A failed download shows an error mark. Any other status, complete included, falls to the
        // download arrow, though bindApp hides the icon for complete games.
        switch (status) {
            case ConstantUtil.DOWNLOAD_STATUS_DOWNLOADING:
                return android.R.drawable.ic_media_pause;
            case ConstantUtil.DOWNLOAD_STATUS_WAITING:
                return android.R.drawable.ic_menu_recent_history;
            case ConstantUtil.DOWNLOAD_STATUS_FAILED:
                return android.R.drawable.stat_notify_error;
            default:
                return android.R.drawable.stat_sys_download;
        }
    }

    /**
     * Scans a copy of every task for one whose url equals the game's download url. It returns 0
     * when none matches or the total is not yet known (0 or −1). Example: 30 MiB done of 120 MiB
     * gives 30 × 100 / 120 = 25. Multiplying before dividing keeps the integer result from
     * rounding down to 0.
     */
    private int downloadPercent(App app) {
        for (DownloadTask task : AppListStore.getInstance(context).getAllTasks()) {
            if (task.getUrl().equals(app.getAppDownloadUrl()) && task.getTotalSize() > 0) {
                return (int) (task.getFinishedSize() * 100 / task.getTotalSize());
            }
        }
        return 0;
    }
}
