/*
 * Exercises the app's broadcast receivers the way a phone delivers them. Each test installs the
 * sample packs, sends intents through StylePacks.send and then checks the applied-pack system
 * property, the rows in IconStyleProvider, the broadcasts the app sent back and the state of any
 * open screens. The cases cover pack registration, theme changes, the exit action, package removal
 * and cleared launcher data.
 */
package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * REGISTER is the same action that StylePacks.register sends, and RESPONSE is the reply the
     * app broadcasts back.
     */
    private static final String REGISTER = "android.intent.action.ALMERO_ICONPACK_REGIST_REQUEST";
    private static final String RESPONSE = "android.intent.action.ALMERO_ICONPACK_REGIST_RESPONSE";
    private static final String THEME = "android.intent.action.MOBILE_THEME_SET_CHANGED";
    private IconStyle app;

    @Before
    public void setUp() throws Exception {
        app = (IconStyle) RuntimeEnvironment.getApplication();
        // installAll runs before every test so the pack names resolve through the package manager.
        StylePacks.installAll(app);
    }

    private void send(Intent intent) {
        StylePacks.send(app, intent);
    }

    /**
     * EXTRA_ENTER_FROM_HOME decides whether the exit broadcast closes this screen, as the exit
     * test below shows.
     */
    private IconStyleAgent openScreen(boolean fromHome) {
        return Robolectric.buildActivity(IconStyleAgent.class,
                new Intent(IconStyle.ACTION_LAUNCH_ICON_STYLE)
                        .putExtra(IconStyle.EXTRA_ENTER_FROM_HOME, fromHome)).setup().get();
    }

    /**
     * An empty string means no pack has been applied yet in this test.
     */
    private String applied() {
        return SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, "");
    }

    @Test
    public void registeringStoresThePackOnceAndRefreshesTheOpenScreen() {
        IconStyleAgent agent = openScreen(false);
        StylePacks.register(app, StylePacks.DOWNLOADED);
        // The second request must not add a second row. The reply carries result 1, the open list
        // refreshes to one item, and no apply broadcast goes out because none was asked for.
        StylePacks.register(app, StylePacks.DOWNLOADED);

        assertEquals(1, StylePacks.storedRows(app, StylePacks.DOWNLOADED));
        Intent response = StylePacks.lastBroadcast(app, RESPONSE);
        assertEquals(StylePacks.DOWNLOADED, response.getStringExtra("package_name"));
        assertEquals(1, response.getIntExtra("result", -1));
        assertEquals(1, ((ListView) agent.findViewById(R.id.iconstyle_list_download))
                .getAdapter().getCount());
        assertNull(StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE));
        assertFalse(app.isCurrentPackageUpdated());
    }

    @Test
    public void registeringAppliesWhenAskedOrWhenItIsTheAppliedPack() {
        // apply_request makes the receiver apply the pack at once: it sets the property and
        // broadcasts the apply action with changeallicons true.
        send(new Intent(REGISTER).putExtra("package_name", StylePacks.DOWNLOADED)
                .putExtra("apply_request", true).putExtra("include_myself", true));
        assertEquals(StylePacks.DOWNLOADED, applied());
        Intent apply = StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE);
        assertEquals(StylePacks.DOWNLOADED, apply.getStringExtra("iconstylepackage"));
        assertTrue(apply.getBooleanExtra("changeallicons", false));

        // Clearing the recorded broadcasts means the next lastBroadcast sees only what the plain
        // re-registration sent.
        shadowOf(app).clearBroadcastIntents();
        // Even without apply_request, re-registering the pack that is already applied re-sends the
        // apply broadcast and marks the current package as updated.
        StylePacks.register(app, StylePacks.DOWNLOADED);
        assertEquals(StylePacks.DOWNLOADED,
                StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE)
                        .getStringExtra("iconstylepackage"));
        assertTrue(app.isCurrentPackageUpdated());
    }

    @Test
    public void anEmptyNameIsRefused() {
        // An empty package name gets result 0 and leaves no row stored.
        send(new Intent(REGISTER).putExtra("package_name", ""));
        assertEquals(0, StylePacks.lastBroadcast(app, RESPONSE).getIntExtra("result", -1));
        assertEquals(0, StylePacks.storedRows(app, ""));
    }

    @Test
    public void aThemeChangeAppliesItsPackOnlyForTheLauncherOrTheSetupWizard() {
        // With no launcher preferred and no setup flag, theme_type 1 applies nothing.
        send(new Intent(THEME).putExtra("theme_type", 1));
        assertEquals("", applied());

        // The setupwizard_theme flag makes type 0 apply ICON_STYLE_UNIQUE and record it in the
        // setup property as well.
        send(new Intent(THEME).putExtra("theme_type", 0).putExtra("setupwizard_theme", true));
        assertEquals(IconStyle.ICON_STYLE_UNIQUE, applied());
        assertEquals(IconStyle.ICON_STYLE_UNIQUE,
                SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE_SETUP, ""));

        // Making the home package the preferred home activity lets theme changes apply without the
        // setup flag.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(IconStyle.HOME_PACKAGENAME, "com.almero.launcher3.Launcher"));
        // With the launcher preferred, type 3 still leaves ICON_STYLE_UNIQUE as the applied pack.
        send(new Intent(THEME).putExtra("theme_type", 3));
        assertEquals(IconStyle.ICON_STYLE_UNIQUE, applied());

        // Type 2 with add_custom applies MODERN, asks the launcher to change all icons and tells
        // the theme sender the pack in icon_package.
        send(new Intent(THEME).putExtra("theme_type", 2).putExtra("add_custom", true));
        assertEquals(IconStyle.ICON_STYLE_MODERN, applied());
        assertTrue(StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE)
                .getBooleanExtra("changeallicons", false));
        assertEquals(IconStyle.ICON_STYLE_MODERN,
                StylePacks.lastBroadcast(app, "android.intent.action.MOBILE_THEME_CHANGED_RESPONSE")
                        .getStringExtra("icon_package"));
    }

    @Test
    public void exitFinishesTheEditorAndScreenOnlyWhenEnteredFromHome() {
        IconStyleAgent stays = openScreen(false);
        // A screen opened without the home flag ignores the exit action.
        send(new Intent("com.almero.app.iconstyleagent.action.EXIT_ICON_STYLE"));
        assertFalse(stays.isFinishing());

        IconStyleAgent agent = openScreen(true);
        // An open facade editor must finish on exit together with a screen entered from home.
        IconStyleFacade editor = Robolectric.buildActivity(IconStyleFacade.class,
                new Intent(IconStyle.ACTION_LAUNCH_FACADE_EDIT)).setup().get();
        send(new Intent("com.almero.app.iconstyleagent.action.EXIT_ICON_STYLE"));
        assertTrue(agent.isFinishing());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void removingTheAppliedPackDeletesItsRowsAndAppliesTheDefault() {
        StylePacks.register(app, StylePacks.DOWNLOADED);
        // Setting the property by hand makes the downloaded pack the applied one before it is
        // removed.
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, StylePacks.DOWNLOADED);
        IconStyleAgent agent = openScreen(false);

        // The package:NAME data names the removed package; StylePacks.send matches it against the
        // receivers' full filters.
        send(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED,
                Uri.parse("package:" + StylePacks.DOWNLOADED)));

        assertEquals(0, StylePacks.storedRows(app, StylePacks.DOWNLOADED));
        // Removing the applied pack deletes its rows, applies MODERN with restarthomescreen set,
        // and shows the empty-list view on the open screen.
        assertEquals(IconStyle.ICON_STYLE_MODERN, applied());
        Intent apply = StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE);
        assertEquals(IconStyle.ICON_STYLE_MODERN, apply.getStringExtra("iconstylepackage"));
        assertTrue(apply.getBooleanExtra("restarthomescreen", false));
        assertEquals(View.VISIBLE, agent.findViewById(R.id.list_no_content).getVisibility());
    }

    @Test
    public void clearedLauncherDataResetsTheStyleAndTheFacadeOptions() {
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, IconStyle.ICON_STYLE_MIROO);
        app.saveFacadePreferences(app, true, 4, 50);
        // Clearing another package's data must leave the applied MIROO in place.
        send(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:other.app")));
        assertEquals(IconStyle.ICON_STYLE_MIROO, applied());

        // Clearing the home package resets the style to MODERN and the facade options saved as
        // true, 4, 50 to false, -1 and 100.
        send(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED,
                Uri.parse("package:" + IconStyle.HOME_PACKAGENAME)));
        assertEquals(IconStyle.ICON_STYLE_MODERN, applied());
        assertFalse(app.readFacadeUseBg(app));
        assertEquals(-1, app.readFacadeShape(app));
        assertEquals(100, app.readFacadeOpacity(app));

        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, IconStyle.ICON_STYLE_MIROO);
        // ACTION_HOME_DATA_CLEARED, which carries no data URI, also resets the style to MODERN.
        send(new Intent(IconStyle.ACTION_HOME_DATA_CLEARED));
        assertEquals(IconStyle.ICON_STYLE_MODERN, applied());
    }
}
