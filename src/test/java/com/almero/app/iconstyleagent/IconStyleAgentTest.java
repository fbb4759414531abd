/*
 * Exercises the icon style screen end to end under Robolectric. It covers which built-in and
 * downloaded packs are listed, which tab opens first, the help and store-dependent layout, and the
 * confirm dialog that applies a pack. Setup installs every built-in pack and the downloaded pack;
 * most tests also call StylePacks.installAll, and the one test that does not checks the reduced
 * layout. Applying is observed through the persisted system property, the broadcasts sent from the
 * application and whether the activity finishes. Helpers tap a row's selector, answer the newest
 * dialog and turn a list's adapter items into text.
 */
package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IconStyleAgentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String pkg : StylePacks.BUILT_IN) {
            StylePacks.install(app, pkg);
        }
        StylePacks.install(app, StylePacks.DOWNLOADED);
    }

    private IconStyleAgent open() {
        return Robolectric.buildActivity(IconStyleAgent.class,
                new Intent(IconStyle.ACTION_LAUNCH_ICON_STYLE)).setup().get();
    }

    private static void tap(IconStyleAgent agent, int listId, int row) {
        // Runs pending layout first, so the list has child views to tap.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) agent.findViewById(listId)).getChildAt(row)
                .findViewById(R.id.icon_style_selector).performClick();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(IconStyleAgent agent, int listId) {
        ListAdapter adapter = ((ListView) agent.findViewById(listId)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            IconStyleInfo info = (IconStyleInfo) adapter.getItem(i);
            // Each row reads as name, package and a trailing star for the selected pack, for
            // example Mint com.sample.iconpack.mint *.
            rows.add(info.mName + " " + info.mPackage + (info.mSelected ? " *" : ""));
        }
        return rows;
    }

    @Test
    public void listsTheModelsBuiltInPacksAndTheStoredDownloads() throws Exception {
        StylePacks.installAll(app);
        ContentValues values = new ContentValues();
        // Only a stored row makes the downloaded pack appear in the download list.
        values.put("_id", 1);
        values.put("package", StylePacks.DOWNLOADED);
        app.getContentResolver().insert(IconStyleProvider.IconStyles.CONTENT_URI, values);

        IconStyleAgent agent = open();

        // With nothing persisted, Modern is the selected pack.
        assertEquals(List.of("Modern com.almero.vegaicontheme.modern *",
                "Limited com.almero.vegaicontheme.limited", "Miroo com.almero.vegaicontheme.miroo"),
                rows(agent, R.id.iconstyle_list_vega));
        assertEquals(List.of("Mint com.sample.iconpack.mint"),
                rows(agent, R.id.iconstyle_list_download));
        assertEquals(View.GONE, agent.findViewById(R.id.baseHelpLayout).getVisibility());
    }

    @Test
    public void opensOnTheDownloadTabWhenADownloadIsApplied() throws Exception {
        StylePacks.installAll(app);
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, StylePacks.DOWNLOADED);

        IconStyleAgent agent = open();

        TabHost tabs = agent.findViewById(android.R.id.tabhost);
        // Tab 1 and pager page 1 both hold the downloads, chosen here because the persisted
        // package is the downloaded one.
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(1, ((CustomViewPager) agent.findViewById(R.id.pager)).getCurrentItem());
        // Nothing is stored yet: the empty download tab shows the no-content view.
        assertEquals(View.VISIBLE, agent.findViewById(R.id.list_no_content).getVisibility());
    }

    @Test
    public void showsHelpAndOnlyBuiltInsWithoutTheStoreOnAnOldModel() {
        IconStyleAgent agent = open();

        // This test skips installAll; the screen then shows help, hides the tabs and keeps a
        // single pager page.
        assertEquals(View.VISIBLE, agent.findViewById(R.id.baseHelpLayout).getVisibility());
        assertEquals(View.GONE, agent.findViewById(android.R.id.tabhost).getVisibility());
        assertEquals(1, ((CustomViewPager) agent.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aStoreWithATwoDigitMinorVersionTurnsTheDownloadTabOn() throws Exception {
        StylePacks.installAll(app);
        // Installing the store at version name 1.10 is enough for the tabs to show.
        StylePacks.installPackage(app, IconStyle.APPS_PLAY_PACKAGENAME, null, "1.10");

        IconStyleAgent agent = open();

        assertEquals(View.VISIBLE, agent.findViewById(android.R.id.tabhost).getVisibility());
    }

    @Test
    public void aRecycledRowLosesTheSelectedPacksFocusBackground() throws Exception {
        StylePacks.installAll(app);
        IconStyleAgent agent = open();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = agent.findViewById(R.id.iconstyle_list_vega);
        View row = list.getChildAt(0);
        View selector = row.findViewById(R.id.icon_style_selector);
        // Row 0 is the selected Modern pack; its focus listener is fired as if focus were lost.
        selector.getOnFocusChangeListener().onFocusChange(selector, false);

        // The same view is passed back as convertView for row 1, an unselected pack, so the
        // adapter has to drop the background left there.
        list.getAdapter().getView(1, row, list);

        assertFalse(selector.getBackground().getCurrent() instanceof BitmapDrawable);
    }

    @Test
    public void yesAppliesTheTappedBuiltInPackAndFinishes() throws Exception {
        StylePacks.installAll(app);
        IconStyleAgent agent = open();

        tap(agent, R.id.iconstyle_list_vega, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Apply the icon style Miroo?",
                ((TextView) dialog.findViewById(R.id.popup_content)).getText().toString());
        // A built-in pack's dialog hides the wallpaper option.
        assertEquals(View.GONE, dialog.findViewById(R.id.check_wallpaper).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.include_checkbox)).setChecked(true);
        // A second tap while the dialog is open opens no new dialog.
        tap(agent, R.id.iconstyle_list_vega, 1);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(IconStyle.ICON_STYLE_MIROO,
                SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, ""));
        Intent apply = StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE);
        assertEquals(IconStyle.ICON_STYLE_MIROO, apply.getStringExtra("iconstylepackage"));
        assertTrue(apply.getBooleanExtra("restarthomescreen", false));
        // The ticked include box becomes the changeallicons extra.
        assertTrue(apply.getBooleanExtra("changeallicons", false));
        // No wallpaper broadcast is sent for a built-in pack.
        assertNull(StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_WALLPAPER));
        assertEquals(List.of("Modern com.almero.vegaicontheme.modern",
                "Limited com.almero.vegaicontheme.limited", "Miroo com.almero.vegaicontheme.miroo *"),
                rows(agent, R.id.iconstyle_list_vega));
        assertTrue(agent.isFinishing());
    }

    @Test
    public void enteredFromHomeItAnswersTheLiveHomeSettings() throws Exception {
        StylePacks.installAll(app);
        IconStyleAgent agent = Robolectric.buildActivity(IconStyleAgent.class,
                new Intent(IconStyle.ACTION_LAUNCH_ICON_STYLE)
                        .putExtra(IconStyle.EXTRA_ENTER_FROM_HOME, true)).setup().get();
        ActivityManager.RunningAppProcessInfo home = new ActivityManager.RunningAppProcessInfo();
        home.processName = IconStyle.HOME_PACKAGENAME;
        ActivityManager.RunningTaskInfo settings = new ActivityManager.RunningTaskInfo();
        settings.topActivity = new ComponentName(IconStyle.HOME_PACKAGENAME,
                "com.almero.launcher3.HomeSettings");
        ShadowActivityManager am = shadowOf(agent.getSystemService(ActivityManager.class));
        am.setProcesses(List.of(home));
        // The home process is running and its settings activity is on top of the task list.
        am.setTasks(List.of(settings));

        tap(agent, R.id.iconstyle_list_vega, 1);
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(IconStyle.ICON_STYLE_LIMITED,
                StylePacks.lastBroadcast(app, IconStyle.ACTION_RESULT_ICON_STYLE)
                        .getStringExtra("iconstylepackage"));
        // In that case the choice goes back as a result broadcast, and no apply broadcast is sent.
        assertNull(StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE));
    }

    @Test
    public void applyingADownloadedPackAsksItForItsWallpaper() throws Exception {
        StylePacks.installAll(app);
        StylePacks.register(app, StylePacks.DOWNLOADED);
        IconStyleAgent agent = open();
        ((TabHost) agent.findViewById(android.R.id.tabhost)).setCurrentTab(1);

        // The download tab was switched to first, so this row exists to be tapped.
        tap(agent, R.id.iconstyle_list_download, 0);
        assertEquals(View.VISIBLE,
                ShadowDialog.getLatestDialog().findViewById(R.id.check_wallpaper).getVisibility());
        answer(AlertDialog.BUTTON_POSITIVE);

        Intent wallpaper = StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_WALLPAPER);
        // The wallpaper request is addressed to the downloaded pack's own package.
        assertEquals(StylePacks.DOWNLOADED, wallpaper.getPackage());
        assertEquals(StylePacks.DOWNLOADED,
                StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE)
                        .getStringExtra("iconstylepackage"));
    }

    @Test
    public void noAndBackLeaveTheAppliedPackAlone() throws Exception {
        StylePacks.installAll(app);
        IconStyleAgent agent = open();

        tap(agent, R.id.iconstyle_list_vega, 1);
        answer(AlertDialog.BUTTON_NEGATIVE);
        tap(agent, R.id.iconstyle_list_vega, 2);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Neither No nor cancelling the dialog persists anything, so the property keeps its empty
        // default.
        assertEquals("", SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, ""));
        assertNull(StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE));
        assertFalse(agent.isFinishing());
        agent.onBackPressed();
        // Back then finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agent).getResultCode());
        assertTrue(agent.isFinishing());
    }

    @Test
    public void theDownloadButtonOpensTheStore() throws Exception {
        StylePacks.installAll(app);
        IconStyleAgent agent = open();

        agent.findViewById(R.id.download_button).performClick();

        // The store is started as an activity rather than reached by broadcast.
        Intent store = shadowOf(agent).getNextStartedActivity();
        assertEquals("com.almero.app.appsplay.action.VIEW", store.getAction());
        assertEquals(4, store.getIntExtra("ENTRY_TYPE", 0));
    }

    @Test
    public void aRelaunchReloadsTheAppliedPackAndTurnsToTheDownloadTab() throws Exception {
        StylePacks.installAll(app);
        StylePacks.register(app, StylePacks.DOWNLOADED);
        ActivityController<IconStyleAgent> screen = Robolectric.buildActivity(IconStyleAgent.class,
                new Intent(IconStyle.ACTION_LAUNCH_ICON_STYLE)).setup();
        // Persisted after the first launch, so only the relaunch can pick it up.
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, StylePacks.DOWNLOADED);

        // A singleTop activity gets the new intent through onNewIntent.
        screen.newIntent(new Intent(IconStyle.ACTION_LAUNCH_ICON_STYLE)
                .putExtra(IconStyle.EXTRA_SHOW_DOWNLOAD_TAB, true));
        // onNewIntent reloads the applied pack, which stars Mint, and the extra turns the screen
        // to the download tab.
        IconStyleAgent agent = screen.get();

        assertEquals(1, ((TabHost) agent.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(List.of("Mint com.sample.iconpack.mint *"),
                rows(agent, R.id.iconstyle_list_download));
    }
}
