/*
 * Supplies DragLayout with the game-bar items. The item count comes from GameLobbyManager's app
 * list, the page size from ConstantUtil, and each holder is built by looking up its item views and
 * bound by handing it the app at that position. Drag moves reorder that shared list in place and
 * track the lowest and highest index touched. onDragEnd then writes only that range to AppDao and
 * resets it. Page changes and removals are not handled here; they are posted as messages to the
 * Handler given at construction.
 */
package com.velnero.gamefolder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnero.gamefolder.bean.App;
import com.velnero.gamefolder.db.AppDao;
import com.velnero.gamefolder.draglayout.DragLayout;
import com.velnero.gamefolder.util.ConstantUtil;
import com.transsion.core.log.LogUtils;

import java.util.List;

/**
 * 游戏栏 数据适配器
 */
public class AppDragAdapter implements DragLayout.DragAdapter {
    private Context context;
    private GameLobbyManager lobbyManager;
    private AppDao appDao;
    /**
     * dragFrom and dragTo hold the lowest and highest indices touched by moves since the last
     * onDragEnd. 1000 and -1 mean nothing has moved, so the first move always narrows them.
     */
    private int dragFrom = 1000;
    private int dragTo = -1;
    private Handler handler = null;
    /**
     * Captured from the manager in moveItem and read in onDragEnd, which only writes after at
     * least one move, so it is set by then.
     */
    private List<App> appList = null;

    AppDragAdapter(Context c, Handler handler) {
        this.context = c;
        this.handler = handler;
        lobbyManager = GameLobbyManager.getInstance(context);
        appDao = lobbyManager.getAppDao();
    }

    @Override
    public int getItemCount() {
        return lobbyManager.getAppList().size();
    }

    @Override
    public int getItemsPerPage() {
        return ConstantUtil.mPageSize;
    }

    public AppItemViewHolder createViewHolder(View itemView) {
        AppItemViewHolder holder = new AppItemViewHolder(context, handler);

        holder.itemView = itemView;
        holder.editLayout = itemView.findViewById(R.id.edit_ll);
        holder.iconView = itemView.findViewById(R.id.icon_iv);
        holder.nameView = itemView.findViewById(R.id.name_tv);
        holder.deleteView = itemView.findViewById(R.id.delet_iv);
        holder.progressText = itemView.findViewById(R.id.progress_content);
        holder.progressBar = itemView.findViewById(R.id.icon_progress);
        holder.statusIcon = itemView.findViewById(R.id.status_icon);
        return holder;
    }

    public void bindViewHolder(AppItemViewHolder holder, int position) {
        holder.position = position;
        // position indexes directly into the manager's live list, so it must be below
        // getItemCount().
        holder.bindApp(lobbyManager.getAppList().get(position), appDao);
    }

    @Override
    public void moveItem(int src, int dst) {
        LogUtils.i("slf", "src = " + src + " dst = " + dst);
        appList = lobbyManager.getAppList();
        // Forward move, e.g. src 1 to dst 3 in [A,B,C,D,E]: B is inserted at 4, giving
        // [A,B,C,D,B,E], then index 1 is removed, giving [A,C,D,B,E]. Inserting before removing
        // keeps src pointing at the original.
        if (src < dst) {
            if (src < dragFrom) {
                dragFrom = src;
            }
            if (dst > dragTo) {
                dragTo = dst;
            }
            App tmpApp = appList.get(src);
            appList.add(dst + 1, tmpApp);
            appList.remove(src);
        } else {
            if (dst < dragFrom) {
                dragFrom = dst;
            }
            if (src > dragTo) {
                dragTo = src;
            }
            App tmpApp = appList.get(src);
            appList.add(dst, tmpApp);
            appList.remove(src + 1);
        }
    }

    @Override
    public void onDragEnd() {
        // Skips the database write when nothing moved. After writing, the sentinels are restored
        // so the next drag's range starts fresh.
        if (dragFrom != 1000 && dragTo != -1) {
            // update db
            appDao.updateAppPosition(appList, dragFrom, dragTo);
            dragFrom = 1000;
            dragTo = -1;
        }
        // Set on every drag end, whether or not anything moved.
        GameLobbyActivity.isEdit = true;
    }

    @Override
    public void onPageChanged(int page) {
        // The receiving Handler acts on the new page, which is carried in arg1.
        Message message = new Message();
        message.what = ConstantUtil.GL_ON_PAGE_CHANGE;
        message.arg1 = page;
        handler.sendMessage(message);
    }

    @Override
    public void removeItem(int position) {
        // The list is not changed here. Deletion is left to whatever handles
        // GL_ON_DELETE_GAME_DATA, with the position in arg1.
        Message message = new Message();
        message.what = ConstantUtil.GL_ON_DELETE_GAME_DATA;
        message.arg1 = position;
        handler.sendMessage(message);
    }

    /**
     * Untyped DragAdapter entry points cast and forward, so DragLayout must pass back holders made
     * by createHolder or the cast fails.
     */
    @Override
    public void bindHolder(Object holder, int position) {
        bindViewHolder((AppItemViewHolder) holder, position);
    }

    @Override
    public Object createHolder(View itemView) {
        return createViewHolder(itemView);
    }

}
