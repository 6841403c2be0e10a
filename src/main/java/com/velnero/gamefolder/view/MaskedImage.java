/*
 * Draws the ImageView's normal content into an offscreen layer, then draws the subclass's mask
 * over it with DST_IN. Only the pixels under opaque parts of the mask survive. The mask is built
 * lazily during drawing and rebuilt after every size change.
 */
package com.velnero.gamefolder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is drawn only where the Bitmap from createMask is opaque.
 */
public abstract class MaskedImage extends ImageView {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mask;

    public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // DST_IN keeps the pixels already drawn, scaled by the mask's alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public abstract Bitmap createMask();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the mask makes the next onDraw call createMask again, this time at the new
        // size.
        mask = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ensures createMask is never called while the view has zero size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (mask == null) {
            mask = createMask();
        }
        // The layer confines the DST_IN compositing to this view's own drawing, so it does not
        // clear whatever lies beneath the view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
    }
}
