/*
 * Checks IconStyleFacade's static crop and drawable-to-bitmap helpers and its pixel merge. Each
 * uses small hand-built bitmaps whose every pixel is known, so results can be compared pixel by
 * pixel against the source.
 */
package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real pixel storage, so getPixel returns what setPixel and drawing
 * actually wrote.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacadeBitmapsTest {
    /** A 4x4 bitmap whose pixel (x, y) is opaque with red x*10 and green y*10. */
    private static Bitmap grid() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // A distinct value per pixel shows which source pixel a copied one came from: for
                // example, (3, 2) is red 30, green 20.
                bitmap.setPixel(x, y, Color.rgb(x * 10, y * 10, 0));
            }
        }
        return bitmap;
    }

    @Test
    public void cropBitmapCopiesClampsAndRefuses() {
        Bitmap source = grid();
        Bitmap whole = IconStyleFacade.cropBitmap(source, 0, 0, 4, 4);
        // Even a full-size crop returns a new bitmap rather than the source.
        assertNotSame(source, whole);
        assertEquals(source.getPixel(3, 3), whole.getPixel(3, 3));

        // A negative x is clamped to 0: the crop keeps its width of 2 and starts at source column
        // 0, row 1.
        Bitmap clamped = IconStyleFacade.cropBitmap(source, -2, 1, 2, 2);
        assertEquals(source.getPixel(0, 1), clamped.getPixel(0, 0));
        assertEquals(2, clamped.getWidth());

        // A zero width gives null, and so does a rectangle that starts at (3, 3) and runs past the
        // 4x4 edge.
        assertNull(IconStyleFacade.cropBitmap(source, 0, 0, 0, 2));
        assertNull(IconStyleFacade.cropBitmap(source, 3, 3, 2, 2));
    }

    @Test
    public void convertDrawable2BitmapCutsBitmapsAndDrawsOthers() {
        Bitmap source = grid();
        BitmapDrawable drawable =
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), source);
        Bitmap cut = IconStyleFacade.convertDrawable2Bitmap(drawable, 1, 2, 2, 2);
        // A BitmapDrawable is cut straight from its bitmap, so the result's (0, 0) is source pixel
        // (1, 2).
        assertEquals(source.getPixel(1, 2), cut.getPixel(0, 0));

        // Any other drawable is drawn into a new bitmap of the requested size.
        Bitmap drawn = IconStyleFacade.convertDrawable2Bitmap(new ColorDrawable(Color.BLUE), 0, 0, 3, 3);
        assertEquals(Color.BLUE, drawn.getPixel(2, 2));

        assertNull(IconStyleFacade.convertDrawable2Bitmap(drawable, 0, 0, 2, -1));
    }

    @Test
    public void mergeBitmapAndBitmapTakesOpaqueBlendsTranslucentAndKeepsTheTarget() {
        Bitmap target = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        target.eraseColor(Color.rgb(100, 100, 100));
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // Unpremultiplied, so the half-transparent pixel keeps red 200 instead of having it scaled
        // by its alpha.
        source.setPremultiplied(false);
        source.setPixel(0, 0, Color.rgb(200, 0, 0));
        source.setPixel(1, 0, Color.argb(128, 200, 0, 0));

        Bitmap merged = new IconStyleFacade().mergeBitmapAndBitmap(source, target, 1, 1);

        // The opaque source pixel lands at offset (1, 1) as red 200, with the low blue byte equal
        // to 0x0f.
        assertEquals(Color.rgb(200, 0, 0) | 0x0f, merged.getPixel(1, 1));
        // 200*128/255 + 100*127/255 = 149; 0 + 100*127/255 = 49; alpha stays the target's.
        assertEquals(Color.argb(255, 149, 49, 49), merged.getPixel(2, 1));
        assertEquals(Color.rgb(100, 100, 100), merged.getPixel(0, 0));
        // The target itself is left as it was; the merge result is a separate bitmap.
        assertEquals(Color.rgb(100, 100, 100), target.getPixel(1, 1));
    }
}
