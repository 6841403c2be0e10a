/*
 * Lays children out as full-width pages in a row and moves between them by scrolling its own
 * content. A touch first passes through onInterceptTouchEvent, which claims it once it has moved
 * past the touch slop, more sideways than vertically. From then on onTouchEvent drags the content,
 * and on release it picks the page by fling speed or by the nearest page. snapToScreen starts a
 * Scroller animation that computeScroll drives frame by frame, and the page index and listener
 * change only when the animation ends.
 */
package com.velnero.gamefolder.draglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child is one page as wide as this layout, laid side by side. A
 * horizontal swipe moves one page; a touch that is no swipe goes on to the children, or to this
 * layout's OnClickListener where no child takes it.
 */
public class PagedLayout extends ViewGroup {
    /**
     * In pixels per second; a release faster than this flips one page, whatever the drag distance.
     */
    private static final int SNAP_VELOCITY = 600;
    /**
     * In milliseconds, for every snap however far it travels.
     */
    private static final int SNAP_DURATION = 300;

    /** Hears the index of each page that the pager has come to rest on. */
    public interface ScreenScrollListener {
        void onScreenChanged(int index);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private ScreenScrollListener mScrollListener;
    /**
     * The page the content rests on; only arrive changes it.
     */
    private int mCurScreen = 0;
    /**
     * The target of the snap under way, or −1 when none is pending, so arrive acts once per snap.
     */
    private int mNextScreen = -1;
    private float mDownX;
    private float mDownY;
    private float mLastMotionX;
    /**
     * True once the current gesture is claimed as a swipe; cleared on up or cancel.
     */
    private boolean mSwiping = false;

    public PagedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollToScreen(ScreenScrollListener listener) {
        mScrollListener = listener;
    }

    public int getCurScreen() {
        return mCurScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children get exactly this width and the parent's height spec; the layout takes the spec
        // sizes whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i spans i·width to (i+1)·width: with width 720, page 2 runs from 1440 to 2160.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // Only while no snap is running, so a relayout does not cut an animation short; otherwise
        // it realigns the scroll with the current page, for example after the width changes.
        if (mScroller.isFinished()) {
            scrollTo(mCurScreen * width, 0);
        }
    }

    /**
     * Scrolls to the page, kept within the pages there are; the listener hears it once there.
     */
    public void snapToScreen(int whichScreen) {
        // Clamps the index: with 3 pages, −1 becomes 0 and 5 becomes 2. With no children the min
        // gives −1 and the max lifts it to 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mNextScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // A snap still running is stopped where it is, and the new one starts from the current
        // scroll, not from the old target.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // Already in place: no animation is started, so arrive runs at once instead of waiting for
        // a draw.
        if (delta == 0) {
            arrive();
            return;
        }
        mScroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION);
        invalidate();
    }

    private void arrive() {
        if (mNextScreen == -1) {
            return;
        }
        mCurScreen = mNextScreen;
        mNextScreen = -1;
        if (mScrollListener != null) {
            mScrollListener.onScreenChanged(mCurScreen);
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame moves to its position and asks for another frame.
        // The first call after it ends fires arrive, which does nothing when no snap is pending.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else {
            arrive();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                mDownY = ev.getY();
                // A touch that lands during a snap is claimed at once, so the user can catch the
                // moving page.
                mSwiping = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // Claims the gesture only when it has gone farther than the slop and more sideways
                // than up or down, so vertical gestures stay with the children.
                if (!mSwiping && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    // Dragging starts from here, so the first scroll step does not jump by the
                    // slop distance.
                    mLastMotionX = ev.getX();
                }
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and a cancel to the child
        // that had it.
        return mSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created on the first event of a gesture and recycled on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = x;
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the horizontal distance is checked, since this path runs for touches no
                // child took.
                if (!mSwiping && Math.abs(x - mDownX) > mTouchSlop) {
                    mSwiping = true;
                    // The touch is a swipe now, so it is no longer a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // View.onTouchEvent clears the pressed state on cancel, so no click fires when
                    // the finger lifts.
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // The content moves with the finger: from x 300 to 320 it scrolls by −20.
                    scrollBy((int) (mLastMotionX - x), 0);
                    mLastMotionX = x;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean swiped = mSwiping;
                mSwiping = false;
                // Pixels per second, positive when the finger moved right.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (swiped) {
                    // A right fling goes back a page and a left fling goes forward, unless already
                    // at the first or last page.
                    if (velocity > SNAP_VELOCITY && mCurScreen > 0) {
                        snapToScreen(mCurScreen - 1);
                    } else if (velocity < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                        snapToScreen(mCurScreen + 1);
                    } else {
                        // Otherwise rounds to the nearest page: width 720 and scroll 1100 give
                        // (1100 + 360) / 720 = 2. The max with 1 avoids a division by zero before
                        // layout.
                        int width = Math.max(getWidth(), 1);
                        snapToScreen((getScrollX() + width / 2) / width);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // Touches that were no swipe reach View.onTouchEvent, which handles press and the click
        // listener. Returning true keeps the gesture coming here.
        super.onTouchEvent(ev);
        return true;
    }
}
