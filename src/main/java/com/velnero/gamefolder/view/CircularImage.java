/*
 * Supplies a mask bitmap for MaskedImage: an opaque black rounded rectangle covering the whole
 * view, with both corner radii read from the dimen_10dp resource. The mask is therefore a rounded
 * rectangle, not a circle.
 */
package com.velnero.gamefolder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velnero.gamefolder.R;

public class CircularImage extends MaskedImage {
    private Context context;

    public CircularImage(Context context) {
        this(context, null);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public Bitmap createMask() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        float r_x = getWidth();
        float r_y = getHeight();
        canvas.drawRoundRect(new RectF(0, 0, r_x, r_y), context.getResources().getDimensionPixelOffset(R.dimen.dimen_10dp),
                context.getResources().getDimensionPixelOffset(R.dimen.dimen_10dp),paint);
        return bitmap;
    }
}
