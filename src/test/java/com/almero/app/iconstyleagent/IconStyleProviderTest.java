/*
 * Exercises IconStyleProvider through the app's ContentResolver: rows go in with ids the test
 * picks, then the provider's id generator and its per-package delete run against them.
 * StylePacks.storedRows counts what is left afterwards.
 */
package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconStyleProviderTest {
    private final IconStyle app = (IconStyle) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Setting _id explicitly lets the test decide which ids exist before generateNewId is called.
     */
    private void insert(long id, String pkg) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("package", pkg);
        resolver.insert(IconStyleProvider.IconStyles.CONTENT_URI, values);
    }

    @Test
    public void newIdsStayAboveEveryStoredIdAfterARestart() {
        insert(7, "b.pack");
        IconStyleProvider provider = app.getIconStyleProvider();
        // With 7 as the only stored id the test expects 8, and once 8 is stored it expects 9.
        long id = provider.generateNewId();
        assertEquals(8, id);
        insert(id, "a.pack");
        assertEquals(9, provider.generateNewId());

        // A provider built fresh must still answer 9, so the next id has to come from the stored
        // rows and not only from the first instance's memory.
        IconStyleProvider restarted =
                Robolectric.buildContentProvider(IconStyleProvider.class).create().get();
        assertEquals(9, restarted.generateNewId());
    }

    @Test
    public void deleteIconStyleRemovesOnlyThatPackagesRows() {
        insert(1, "a.pack");
        insert(2, "a.pack");
        insert(3, "b.pack");

        // Rows 1 and 2 share a.pack and must both go, while row 3 under b.pack stays.
        app.getIconStyleProvider().deleteIconStyle(app, "a.pack");

        assertEquals(0, StylePacks.storedRows(app, "a.pack"));
        assertEquals(1, StylePacks.storedRows(app, "b.pack"));
    }
}
