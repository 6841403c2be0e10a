package com.velnero.gamefolder.draglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class DragGridView extends GridView {

    protected DragGridView(Context context) {
        this(context, null, 0);
    }

    protected DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an effectively unbounded height so every row is laid out
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

        if(getHeight() > 0){
            // Offset the grid by a quarter of the parent's free vertical space
            int newY = (((View)getParent()).getHeight() - getHeight()) / 4;
            if(getY() != newY){
                setY(newY);
            }
        }
    }
}
