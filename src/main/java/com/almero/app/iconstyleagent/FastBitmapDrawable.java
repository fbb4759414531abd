/*
 * Wraps one bitmap as a Drawable that stretches it to fill the bounds it is given. Alpha and color
 * filter changes go to the single shared Paint, so they apply to every later draw.
 */
package com.almero.app.iconstyleagent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws one bitmap into its bounds; its intrinsic size is the bitmap's.
 */
public class FastBitmapDrawable extends Drawable {
    private final Bitmap mBitmap;
    /**
     * Filtering smooths the bitmap when the bounds differ from its pixel size.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public FastBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rectangle takes the whole bitmap and scales it into the current bounds.
        canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the bitmap may hold transparent pixels and setAlpha can lower
        // the paint's alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }
}
