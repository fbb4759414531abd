/*
 * Makes WallpaperManager report no live wallpaper and no wallpaper image, since both methods
 * return null, wherever Robolectric is told to use this class as its shadow.
 */
package com.almero.app.iconstyleagent;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the phone's wallpaper service, in place of Robolectric 4.18.1's own shadow,
 * which needs a class that SDK 35 lacks: a phone with no wallpaper set.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperManager {
    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }

    @Implementation
    protected Bitmap getBitmap() {
        return null;
    }
}
