/*
 * Runs the icon style screen end to end under Robolectric with native graphics. It installs the
 * sample packs, registers the downloaded one and resolves the screen's activity from its action
 * through the package manager. It then walks both tabs, reading each list's adapter items as
 * IconStyleInfo and drawing the whole window into a bitmap. The last line reads the applied pack
 * from a system property.
 */
package com.almero.app.iconstyleagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: opens the icon style screen in Robolectric as Android would, with the sample packs of
 * stubs/ installed, prints both tabs' rows and writes a PNG of each tab under target/.
 * Run: mvn -B test -Dtest=IconStyleStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconStyleStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StylePacks.installAll(app);
        // Registering the downloaded pack first gives the download tab a row to show.
        StylePacks.register(app, StylePacks.DOWNLOADED);

        Intent intent = new Intent("com.almero.app.iconstyleagent.action.VEGA_ICON_STYLE");
        // Resolving the action instead of naming a class opens whichever activity the manifest
        // maps to it; without a matching filter resolved is null and the next line throws.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> screen =
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and have sizes to draw at.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();

        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        int[] lists = { R.id.iconstyle_list_vega, R.id.iconstyle_list_download };
        for (int tab = 0; tab < lists.length; tab++) {
            tabs.setCurrentTab(tab);
            // Idling the main looper for a second lets work posted by the tab switch run before
            // the adapter is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ListAdapter adapter = ((ListView) activity.findViewById(lists[tab])).getAdapter();
            System.out.println("Tab " + tab + ": " + tabs.getCurrentTabTag());
            for (int i = 0; i < adapter.getCount(); i++) {
                // Every adapter item is cast to IconStyleInfo; any other item type would throw
                // ClassCastException here.
                IconStyleInfo info = (IconStyleInfo) adapter.getItem(i);
                System.out.println("  " + info.mName + "  " + info.mPackage
                        + (info.mSelected ? "  (selected)" : ""));
            }
            screenshot(activity, "target/iconstyle-tab" + tab + ".png");
        }
        // When the property is unset, IconStyle.ICON_STYLE_DEFAULT is printed instead.
        System.out.println("Applied: " + SystemProperties.get("persist.launcher2.iconpackage",
                IconStyle.ICON_STYLE_DEFAULT));
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
