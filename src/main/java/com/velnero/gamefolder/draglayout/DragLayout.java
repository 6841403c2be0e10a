/*
 * A paged grid whose items can be dragged to new slots, and across pages by holding the finger
 * past an edge. Each page is a DragGridView that always shows getItemsPerPage() cells and is
 * filled through a DragAdapter. setDraggable(true) must follow a touch-down that
 * dispatchTouchEvent recorded: it snapshots the cell under that point into a PopupWindow and hides
 * the cell. Later move events move the popup, slide the cells in between, and commit the move
 * through moveItem once the last slide animation ends. Release or cancel calls stopDrag, which
 * resets the shared drag state and redraws every page.
 */
package com.velnero.gamefolder.draglayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velnero.gamefolder.R;
import com.velnero.gamefolder.util.ContantUtil;

import java.util.List;

public class DragLayout extends PagedLayout {
    /** 滚到相邻屏的等待时间 */
    final int TAP_TO_SCROLL_HOLD_TIME = 800; // ms
    
    /** 每个控件的布局文件 ID */
    private int mItemLayoutID = 0;
    /** 控件水平方向的数量 */
    private int mGridColumns = 0;
    /** 控件的数据 */
    private List mDataList = null;
    /** 是否允许拖动的标记 */
    private boolean draggable = false;
    /** 是否正在播放拖动动画 */
    private boolean isDragAnim = false;
    /** 是否正在切换屏幕 */
    private boolean isSnapScreen = false;

    /** 拖动项的图像 */
    private ImageView mDragView = null;
    /** 用于显示控件的窗口 */
    private PopupWindow mPopupWindow = null;
    /** 最近一次触摸的按下坐标 X */
    private int mLastX;
    /** 最近一次触摸的按下坐标 Y */
    private int mLastY;
    /** 控件图片 */
    private Bitmap mDragBitmap = null;
    /** 当前拖动项的位置 */
    private int mDragPosition = -1;
    
    /**
     * The string of the most recently started cell-slide animation; only the animation whose
     * string matches it commits the move when it ends.
     */
    private String mLastAnimationID = null;
    
    /** 拖动项的原始位置 X */
    private int mDragOriX; 
    /** 拖动项的原始位置 Y */
    private int mDragOriY; 
    /** 拖动项的中心坐标 X */
    private int mScaleX; 
    /** 拖动项的中心坐标 Y */
    private int mScaleY;
    
    /**
     * Time of the last edge-triggered page snap. Zero means none yet, so the first delayed message
     * always passes the hold-time check; release resets both to zero.
     */
    private long mLastLeftEdgeTicks = 0;
    private long mLastRightEdgeTicks = 0;
    
    /**
     * Reusable buffers for getLocationOnScreen; mLayoutLocation is filled in setDraggable and read
     * by every isDragPosition call.
     */
    int[] mLayoutLocation = new int[2];
    int[] mViewLocation = new int[2];
    
    /**
     * Message 0 handles a hold past the left edge and message 1 a hold past the right edge. Each
     * case posts itself again every 800 ms while the finger stays there, so a long hold steps
     * across several pages.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once stopDrag sets the position to -1, this early return also ends the
            // self-reposting loop below.
            if (mDragPosition < 0) return;

            switch (msg.what) {
                case 0:
                    // Held at the left edge long enough: snap to the previous screen.
                    if (System.currentTimeMillis() - mLastLeftEdgeTicks > TAP_TO_SCROLL_HOLD_TIME && getCurScreen() > 0) {
                        isSnapScreen = true;

                        // Last slot of the previous page. For example, on screen 2 with 8 items
                        // per page the target is 2*8-1 = 15.
                        int target = getCurScreen() * mAdapter.getItemsPerPage() - 1;
                        if (target >= 0) {
                            mAdapter.moveItem(mDragPosition, target);
                            mDragPosition = target;
                            notifyDataSetChanged();
                        }

                        snapToScreen(getCurScreen() - 1);

                        mLastLeftEdgeTicks = System.currentTimeMillis();
                    }

                    // Posted even when the hold time has not yet passed, so the check runs again
                    // later; dispatchTouchEvent removes it once the finger leaves the edge.
                    mHandler.sendEmptyMessageDelayed(0, TAP_TO_SCROLL_HOLD_TIME);
                    break;
                case 1:
                    // Held at the right edge long enough: snap to the next screen.
                    if (System.currentTimeMillis() - mLastRightEdgeTicks > TAP_TO_SCROLL_HOLD_TIME
                            && getCurScreen() < getChildCount() - 1) {
                        isSnapScreen = true;

                        // Last slot of the next page, clamped to the last item. For example, on
                        // screen 0 with 8 per page the target is 15, but with only 12 items it
                        // becomes 11.
                        int target = (getCurScreen() + 2) * mAdapter.getItemsPerPage() - 1;
                        if (target >= mAdapter.getItemCount()) {
                            target = mAdapter.getItemCount() - 1;
                        }
                        mAdapter.moveItem(mDragPosition, target);
                        mDragPosition = target;
                        notifyDataSetChanged();

                        snapToScreen(getCurScreen() + 1);

                        mLastRightEdgeTicks = System.currentTimeMillis();
                    }

                    mHandler.sendEmptyMessageDelayed(1, TAP_TO_SCROLL_HOLD_TIME);
                    break;
                default:
                    break;
            }
        }
    };

    private DragAdapter mAdapter = null;
    
    /**
     * Callbacks that own the item data. The layout addresses items by one global index, page *
     * getItemsPerPage() + cell, and asks the adapter to move or remove them before it redraws.
     */
    public interface DragAdapter<T> {
        void onDragEnd();
        void removeItem(int position);
        void moveItem(int fromPosition, int toPosition);
        
        int getItemCount();
        int getItemsPerPage();

        /**
         * Called once per inflated cell; the returned holder is kept in the view's tag and reused
         * by bindHolder.
         */
        T createHolder(View convertView);

        void onPageChanged(int firstVisiblePage);

        void bindHolder(T holder, int index);
    }
    
    
    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both styled attributes are required, and a value of 0 for either is rejected with an
     * IllegalArgumentException. The popup and its image view are created once here and reused for
     * every drag.
     */
    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragLayout);
        for (int i=0; i<a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.DragLayout_itemLayoutID) {
                mItemLayoutID = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.DragLayout_gridColumns) {
                mGridColumns = a.getInt(attr, 0); 
            }
        }
        a.recycle();
        
        if (mItemLayoutID == 0) {
            throw new IllegalArgumentException("no item layout");
        }
        
        if (mGridColumns == 0) {
            throw new IllegalArgumentException("grid columns not set");
        }
        
        mDragView = new ImageView(context);
        mPopupWindow = new PopupWindow(context);
        
        mPopupWindow.setFocusable(false);
        // Disabling clipping lets the popup be positioned partly off screen while the finger drags
        // near an edge.
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setContentView(mDragView);
        
        // lastScreen filters out repeated reports of the same index, so isSnapScreen is cleared
        // and onPageChanged is called once per real page change.
        setOnScrollToScreen(new ScreenScrollListener() {
            private int lastScreen = -1;
            
            @Override
            public void onScreenChanged(int index) {
                if (lastScreen != index) {
                    lastScreen = index;
                    
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            isSnapScreen = false;
                        }
                    }, 200);
                    
                    mAdapter.onPageChanged(index);
                }
            }
        });
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are swallowed while a screen snap is running, except the release, which still
        // ends the drag. The flag is cleared 200 ms after the screen changes.
        if (isSnapScreen && ev.getAction() != MotionEvent.ACTION_UP
                && ev.getAction() != MotionEvent.ACTION_CANCEL) return false;
        
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // While dragging, down and move events are used here and not passed on, so the
                // grids and the pager itself do not react to them.
                if (draggable) {
                    onDrag((int) (ev.getX() - mLastX), (int) (ev.getY() - mLastY));
                    onGridUpdate((int) ev.getX(), (int) ev.getY());
                    
                    // Being left of x = 0 or right of the width queues the edge messages; leaving
                    // the edge removes them, which cancels a pending page change.
                    if (ev.getX() < 0) {
                        mHandler.sendEmptyMessageDelayed(0, TAP_TO_SCROLL_HOLD_TIME);
                    } else {
                        mHandler.removeMessages(0);
                    }
                    
                    if (ev.getX() > getWidth()) {
                        mHandler.sendEmptyMessageDelayed(1, TAP_TO_SCROLL_HOLD_TIME);
                    } else {
                        mHandler.removeMessages(1);
                    }
                    
                    return false;
                } else {
                    // Only recorded when not dragging. This point is both where setDraggable looks
                    // for the cell and the origin that onDrag measures the finger offset from.
                    mLastX = (int) ev.getX();
                    mLastY = (int) ev.getY();
                }
                
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mLastX = mLastY = 0;
                mLastLeftEdgeTicks = mLastRightEdgeTicks = 0;
                
                if (draggable) {
                    stopDrag();
                }
                break;
            default: 
                break;
        }
        
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Searches only the current page's cells and returns a global index, or -1 when the point lies
     * over no cell.
     */
    private int getDragPositionByXY(float x, float y) {
        int currentPage = getCurScreen();
        DragGridView grid = (DragGridView) getChildAt(currentPage);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View view = grid.getChildAt(i);
            if (isDragPosition(view, x, y)) {
                return i + currentPage * mAdapter.getItemsPerPage();
            }
        }
        return -1;
    }
    
    /**
     * Counts cells across all pages in child order and returns null when the position lies past
     * the last cell.
     */
    public View getViewByPosition(int position) {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            DragGridView grid = (DragGridView) getChildAt(i);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View view = grid.getChildAt(j);
                if (count == position) {
                    return view;
                }
                count++;
            }
        }
        
        return null;
    }
    
    /**
     * x and y are in this layout's coordinates, so the cell's screen position is shifted by the
     * layout's own screen position. The right and bottom edges are exclusive, so a point on a
     * shared border belongs to only one cell.
     */
    private boolean isDragPosition(View view, float x, float y) {
        view.getLocationOnScreen(mViewLocation);
        
        int viewX = mViewLocation[0] - mLayoutLocation[0];
        int viewY = mViewLocation[1] - mLayoutLocation[1];
        
        if (x >= viewX && x < viewX + view.getWidth()
                && y >= viewY && y < viewY + view.getHeight()) {
            return true;
        } 
        return false;
    }
    
    /**
     * Builds one grid per page for the adapter's current count before any redraw.
     */
    public void setDragViewPagerAdapter(DragAdapter adapter) {
        mAdapter = adapter;
        
        for (int i=0; i<getPageCount(); i++) {
            createPage(i);
        }
        
        if (mDataList != null) {
            notifyDataSetChanged();
        }
    }
    
    /**
     * The grid's count is fixed at getItemsPerPage(), so the last page keeps its shape; slots past
     * the item count are left invisible.
     */
    private void createPage(final int pageIndex) {
        DragGridView grid = new DragGridView(getContext());
        grid.setNumColumns(mGridColumns);
        
        grid.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mAdapter.getItemsPerPage();
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                Object holder = null;
                
                // Inflates a cell and creates its holder only when the grid has no view to
                // recycle; otherwise the stored holder is reused.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutID, parent, false);
                    holder = mAdapter.createHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = convertView.getTag();
                }
                
                int realIndex = (pageIndex * mAdapter.getItemsPerPage()) + index;
                // Hides the dragged item's slot on its own page. When nothing is dragged the
                // position is -1, so the difference is negative and never equals a cell index. For
                // example, with drag position 5 and 4 per page, cell 1 of page 1 is hidden.
                if (realIndex < mAdapter.getItemCount() && index != mDragPosition - (pageIndex * mAdapter.getItemsPerPage())) {
                    convertView.setVisibility(View.VISIBLE);
                    mAdapter.bindHolder(holder, realIndex); 
                } else {
                    // blank item for swap
                    convertView.setVisibility(View.INVISIBLE);
                }
                
                return convertView;
            }
        });
        
        addView(grid,  LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    /**
     * Adds or removes page grids at the end until the count matches getPageCount(), then snaps to
     * the new last page if the count changed. Finally it refreshes every grid's adapter so cells
     * rebind and the hidden slot follows mDragPosition.
     */
    public void notifyDataSetChanged() {
        int currentViewCount = getChildCount();
        int newPageCount = getPageCount();
        
        if (currentViewCount > newPageCount) {
            // remove extra views and snap to the last page
            snapToScreen(newPageCount-1);
            for (int i=currentViewCount; i>newPageCount; i--) {
                removeView(getChildAt(i-1));
            }
        } else if (currentViewCount < newPageCount) {
            for (int i=currentViewCount; i<newPageCount; i++) {
                createPage(i);
            }
            
            snapToScreen(newPageCount-1);
        }
        
        List<DragGridView> views = ContantUtil.findViewsByClass(this, DragGridView.class);
        if (views != null) {
            for (DragGridView gridView : views) {
                BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    } 
    
    public boolean isDraggable() {
        return draggable;
    }

    /**
     * When enabled, this expects mLastX and mLastY from a preceding touch-down in
     * dispatchTouchEvent. Without any pages it only stores the flag.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
        
        if (getChildCount() == 0) return;
        
        if (draggable) {
            // Must be filled before isDragPosition runs, because that method subtracts this
            // location from each cell's location.
            getLocationOnScreen(mLayoutLocation);
            DragGridView grid = (DragGridView) getChildAt(getCurScreen());
            for (int j = 0; j < grid.getChildCount(); j++) {
                View view = grid.getChildAt(j);
                if (isDragPosition(view, mLastX, mLastY)) {
                    startDrag(view);
                    mDragPosition = getCurScreen() * mAdapter.getItemsPerPage()+j;
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Number of pages rounded up, for example 10 items at 4 per page gives 3 pages; it is 0 before
     * an adapter is set.
     */
    public int getPageCount() {
        if (mAdapter == null) {
            return 0;
        }
        return (mAdapter.getItemCount() % mAdapter.getItemsPerPage() == 0 ? 
                mAdapter.getItemCount() / mAdapter.getItemsPerPage() : mAdapter.getItemCount() / mAdapter.getItemsPerPage() + 1);
    }

    /**
     * Removes the item through the adapter and then rebuilds pages, which may drop the last page
     * and snap to the new last one.
     */
    public void startDeleteItem(final int position) {
        mAdapter.removeItem(position);
        notifyDataSetChanged();
    }
    
    /**
     * The previous snapshot is recycled before the new one is taken, so only one drag bitmap is
     * held at a time.
     */
    private void startDrag(View view) {
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        mDragBitmap = Bitmap.createBitmap(view.getDrawingCache(true));
        view.setDrawingCacheEnabled(false);
        
        mDragView.setImageBitmap(mDragBitmap);
        
        // The popup is 10% larger than the cell, and the image scales from 0.9 to 1 around the
        // bitmap's center.
        mPopupWindow.setWidth((int) (view.getWidth() * 1.1));
        mPopupWindow.setHeight((int) (view.getHeight() * 1.1));
        
        mScaleX = mDragBitmap.getWidth() / 2;
        mScaleY = mDragBitmap.getHeight() / 2;
        
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        
        // The popup is placed 20 px up and left of the cell. For example, a cell at (100, 300)
        // puts the popup at (80, 280), and onDrag then adds the finger's offset from the
        // touch-down point.
        mDragOriX = location[0] - 20;
        mDragOriY = location[1] - 20;
        
        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, mDragOriX, mDragOriY);
        
        ScaleAnimation animation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, 
                Animation.ABSOLUTE, mScaleX, Animation.ABSOLUTE, mScaleY);
        animation.setDuration(100);
        animation.setFillAfter(true);
        mDragView.startAnimation(animation);
    }

    /**
     * x and y are the total offset since touch-down, because mLastX and mLastY are not updated
     * while dragging. For example, an offset of (30, -10) from (80, 280) puts the popup at (110,
     * 270); width and height are left unchanged.
     */
    private void onDrag(int x, int y) {
        int realX = mDragOriX + x;
        int realY = mDragOriY + y;
        
        mPopupWindow.update(realX, realY, -1, -1);
    }
    
    /**
     * Ignored while a slide or page snap runs. Blank slots past the item count also give no
     * target.
     */
    private void onGridUpdate(int x, int y) {
        if (isDragAnim || isSnapScreen) return;
        
        final int position = getDragPositionByXY(x, y);
        if (position == -1 || mDragPosition == -1 || position >= mAdapter.getItemCount()) return;
        
        if (mDragPosition != position) {
            isDragAnim  = true;
            
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each slide in a move shares this listener, so only the end of the last
                    // started animation moves the item, redraws and allows the next update.
                    if (animation.toString().equalsIgnoreCase(mLastAnimationID)
                            && mDragPosition >= 0) {
                        
                        mAdapter.moveItem(mDragPosition, position);
                        
                        mDragPosition = position;
                        notifyDataSetChanged();
                    
                        isDragAnim = false;
                    }
                }
            };
            
            DragGridView grid = (DragGridView) getChildAt(getCurScreen());
            // Moving backward shifts each cell from the target up to the old slot one place
            // forward, and the move ends by filling the dragged item's vacated slot.
            if (mDragPosition > position) {
                for (int i=mDragPosition-1; i>=position; i--) {
                    int gridIndex = i - getCurScreen() * mAdapter.getItemsPerPage();
                    int gridSubIndex = gridIndex % mGridColumns;
                    
                    // In relative units a cell moves one width right, or from the last column
                    // wraps to the first column of the next row. With 4 columns that wrap is x =
                    // -3, y = +1.
                    float xValue = gridSubIndex == mGridColumns-1 ? 1-mGridColumns : 1.0f;
                    float yValue = gridSubIndex == mGridColumns-1 ? 1.0f : 0.0f;
                    
                    mLastAnimationID = startGridItemMoveAnimation(
                            grid.getChildAt(gridIndex), xValue, yValue, listener);
                }
            } else {
                // Moving forward shifts each cell after the old slot, up to the target, one place
                // back.
                for (int i=mDragPosition+1; i<=position; i++) {
                    int gridIndex = i - getCurScreen() * mAdapter.getItemsPerPage();
                    int gridSubIndex = gridIndex % mGridColumns;
                    
                    // One width left, or from the first column to the last column of the previous
                    // row. With 4 columns that is x = +3, y = -1.
                    float xValue = gridSubIndex == 0 ? mGridColumns-1 : -1.0f;
                    float yValue = gridSubIndex == 0 ? -1.0f : 0.0f; 
                    
                    mLastAnimationID = startGridItemMoveAnimation(
                            grid.getChildAt(gridIndex), xValue, yValue, listener);
                }
            }
        }
    }

    /**
     * Returns null for a missing view, otherwise the animation's string, which becomes
     * mLastAnimationID.
     */
    private String startGridItemMoveAnimation(View view, float xValue, float yValue, Animation.AnimationListener listener) {
        if (view == null) {
            return null;
        }
        
        TranslateAnimation animation = new TranslateAnimation(
                                     Animation.RELATIVE_TO_SELF,0, Animation.RELATIVE_TO_SELF, xValue,
                                     Animation.RELATIVE_TO_SELF,0, Animation.RELATIVE_TO_SELF, yValue);
        // The slide is not kept after it ends, because the redraw after moveItem rebinds the cells
        // into their new slots.
        animation.setFillAfter(false);
        animation.setDuration(100);
        animation.setAnimationListener(listener);
        
        view.clearAnimation();
        view.startAnimation(animation);
        
        return animation.toString();
    }
    
    /**
     * Clears the drag position before redrawing, so the hidden cell is shown again and the
     * edge-message loop stops at its next run.
     */
    private void stopDrag() {
        mPopupWindow.dismiss();
        mDragPosition = -1;
        
        draggable = isDragAnim = false;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        notifyDataSetChanged();
        
        if (mAdapter != null) {
            mAdapter.onDragEnd();
        }
    }
}
