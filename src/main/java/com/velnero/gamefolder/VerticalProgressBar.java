/*
 * ProgressBar drawn vertically. The superclass is given swapped dimensions so it lays out its bar
 * along the view's height, and the canvas is rotated and shifted so that drawing lands inside the
 * view.
 */
package com.velnero.gamefolder;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class VerticalProgressBar extends ProgressBar {
    public VerticalProgressBar(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalProgressBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swaps width and height: for example, a 20x200 view tells ProgressBar it is 200 wide and
        // 20 high.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
    /**
     * After the rotation, x runs down the view and y runs leftward. Shifting y by minus the width
     * maps content back into the bounds: a point (x, y) lands at screen (width - y, x).
     */
    @Override
    protected synchronized void onDraw(Canvas c) {
        //将画布顺时针旋转90度
        c.rotate(90);
        //平移画布
        c.translate(0,-getWidth());
        super.onDraw(c);
    }

}
