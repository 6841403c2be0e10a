/*
 * Grid cell view whose child views are found once XML inflation finishes; callers then use the
 * public fields and setEdit to show the delete icon in edit mode.
 */
package com.velnero.gamefolder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CellItemView extends RelativeLayout {
    private Context context;
    public TextView mTitleView;
    public ImageView mImageView;
    public ImageView mDeleteView;
    public LinearLayout mWrapper;
    public ImageView mStatusIcon;
    public CellItemView cellItemView;

    public CellItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CellItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CellItemView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only valid after onFinishInflate has set mDeleteView; INVISIBLE rather than GONE keeps the
     * icon's space, so the cell does not shift when edit mode toggles.
     */
    public void setEdit(boolean edit) {
        if (edit) {
            mDeleteView.setVisibility(VISIBLE);
        } else {
            mDeleteView.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = findViewById(R.id.name_tv);
        mImageView = findViewById(R.id.icon_iv);
        mDeleteView = findViewById(R.id.delet_iv);
        mWrapper = findViewById(R.id.edit_ll);
        mStatusIcon = findViewById(R.id.status_icon);
        // findViewById also checks this view's own id, so this can be the cell itself when its
        // root carries item_view.
        cellItemView = findViewById(R.id.item_view);
    }
}
