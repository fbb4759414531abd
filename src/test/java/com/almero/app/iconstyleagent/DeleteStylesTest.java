/*
 * Drives the icon style screen's delete mode under Robolectric, with one downloaded pack stored
 * and applied. Setup installs the packs, stores the downloaded one, makes it the applied style and
 * opens the screen. The tests read private menu and popup fields by reflection and tap the first
 * row of the download list. They then check the header count, whether the delete button is
 * enabled, the stored rows, the uninstalls recorded by the shadow package manager and the
 * broadcast that applies the fallback style. Every step that posts work idles the main looper
 * before anything is asserted.
 */
package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeleteStylesTest.RecordingPackageManager.class)
public class DeleteStylesTest {
    /** Records the uninstalls asked of the package manager, which Robolectric keeps to itself. */
    @Implements(ApplicationPackageManager.class)
    public static class RecordingPackageManager extends ShadowApplicationPackageManager {
        /**
         * Static, so it outlives each shadow instance; setUp clears it so that one test's
         * uninstalls never show up in the next.
         */
        static final List<String> uninstalls = new ArrayList<>();

        @Implementation
        @Override
        protected void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
            // Only records the name; nothing is removed and the observer is never called.
            uninstalls.add(packageName);
        }
    }

    private IconStyle app;
    private IconStyleAgent agent;

    @Before
    public void setUp() throws Exception {
        RecordingPackageManager.uninstalls.clear();
        app = (IconStyle) RuntimeEnvironment.getApplication();
        StylePacks.installAll(app);
        StylePacks.register(app, StylePacks.DOWNLOADED);
        // Set before the screen is built, so the screen opens with the downloaded pack already
        // applied.
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, StylePacks.DOWNLOADED);
        agent = Robolectric.buildActivity(IconStyleAgent.class,
                new Intent(IconStyle.ACTION_LAUNCH_ICON_STYLE)).setup().get();
        // Lets the list adapters lay out their rows before any test looks up row views.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The trash item of the action bar's menu. */
    private MenuItem trash() {
        // Read by reflection because the screen keeps this menu item in a private field.
        return ReflectionHelpers.getField(agent, "mActionItemDelete");
    }

    private void enterDeleteMode() {
        assertTrue(trash().isVisible());
        agent.onOptionsItemSelected(trash());
        idle();
        assertTrue(agent.isDeleteMode());
        // Delete mode hides the trash item, so it cannot be chosen a second time.
        assertFalse(trash().isVisible());
    }

    private View row() {
        // Child 0 is the first visible row, and it is the only row here because one pack is
        // stored.
        return ((ListView) agent.findViewById(R.id.iconstyle_list_download)).getChildAt(0);
    }

    private TextView header() {
        return agent.getActionBar().getCustomView().findViewById(R.id.actionbar_dropdown_menu);
    }

    @Test
    public void deletingTheAppliedPackRemovesItAndAppliesTheDefault() {
        enterDeleteMode();
        // With nothing checked, the delete button starts disabled.
        assertFalse(agent.findViewById(R.id.delete).isEnabled());
        row().findViewById(R.id.icon_style_selector).performClick();
        assertTrue(((CheckBox) row().findViewById(R.id.icon_style_check)).isChecked());
        assertEquals("1 selected", header().getText().toString());
        assertTrue(agent.findViewById(R.id.delete).isEnabled());

        agent.findViewById(R.id.delete).performClick();
        // The delete path posts work, so the looper has to run before the results are checked.
        idle();

        assertEquals(0, StylePacks.storedRows(app, StylePacks.DOWNLOADED));
        assertEquals(List.of(StylePacks.DOWNLOADED), RecordingPackageManager.uninstalls);
        // Removing the applied pack falls back to the Modern built-in style, which is both
        // persisted and broadcast with a home screen restart.
        assertEquals(IconStyle.ICON_STYLE_MODERN,
                SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, ""));
        Intent apply = StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE);
        assertEquals(IconStyle.ICON_STYLE_MODERN, apply.getStringExtra("iconstylepackage"));
        assertTrue(apply.getBooleanExtra("restarthomescreen", false));
        assertFalse(agent.isDeleteMode());
        // With its only row gone, the download list shows its empty view and the trash item stays
        // hidden.
        assertEquals(View.VISIBLE, agent.findViewById(R.id.list_no_content).getVisibility());
        assertFalse(trash().isVisible());
    }

    @Test
    public void theHeaderPopupSelectsAndDeselectsAll() {
        enterDeleteMode();
        header().performClick();
        ListPopupWindow popup = ReflectionHelpers.getField(agent, "mPopup");
        // The popup's single item reads Select all while nothing is checked and Deselect all once
        // everything is.
        assertEquals("Select all", popup.getListView().getAdapter().getItem(0));
        popup.performItemClick(0);
        assertEquals("1 selected", header().getText().toString());

        header().performClick();
        // The field is read again after each header click rather than reusing the first popup.
        popup = ReflectionHelpers.getField(agent, "mPopup");
        assertEquals("Deselect all", popup.getListView().getAdapter().getItem(0));
        popup.performItemClick(0);
        assertEquals("0 selected", header().getText().toString());
        // Back at zero selected, the delete button turns off again.
        assertFalse(agent.findViewById(R.id.delete).isEnabled());
    }

    @Test
    public void cancelCloseAndBackLeaveDeleteModeWithTheRows() {
        CustomViewPager pager = agent.findViewById(R.id.pager);
        MotionEvent swipe = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        enterDeleteMode();
        // The pager refuses swipes while in delete mode and accepts them again once the mode ends.
        assertFalse(pager.onTouchEvent(swipe));
        row().findViewById(R.id.icon_style_selector).performClick();
        agent.findViewById(R.id.cancel).performClick();
        assertFalse(agent.isDeleteMode());
        assertTrue(pager.onTouchEvent(swipe));

        enterDeleteMode();
        // The close control in the action bar's custom view has the id 1.
        agent.getActionBar().getCustomView().findViewById(1).performClick();
        assertFalse(agent.isDeleteMode());

        enterDeleteMode();
        agent.onBackPressed();
        assertFalse(agent.isDeleteMode());
        // Back only leaves delete mode and the screen stays open; none of the three exits deletes
        // the row that was checked before cancel.
        assertFalse(agent.isFinishing());
        assertEquals(1, StylePacks.storedRows(app, StylePacks.DOWNLOADED));
        assertEquals(View.VISIBLE, agent.findViewById(R.id.iconstyle_list_download).getVisibility());
        assertEquals(View.VISIBLE, agent.findViewById(android.R.id.tabhost).getVisibility());
    }
}
