/*
 * Tests the facade icon style, which the screen hands off to a separate editor activity. On a
 * newer model, tapping the first built-in row starts the editor for a result. The returned
 * background, shape and opacity extras are then saved in the application's preferences and sent in
 * the apply broadcast. The editor is also tested on its own: Apply saves and broadcasts by itself,
 * Back asks only after a change, and the reset menu item restores the defaults. Model detection is
 * cached statically, so every test clears it afterwards.
 */
package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IconStyleFacadeTest {
    private IconStyle app;

    @Before
    public void setUp() throws Exception {
        app = (IconStyle) RuntimeEnvironment.getApplication();
        StylePacks.installAll(app);
    }

    @After
    public void tearDown() {
        // Model caches the detected model behind a static flag; without clearing it, the model set
        // by one test would leak into the next.
        ReflectionHelpers.setStaticField(Model.class, "mLoaded", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A newer model, whose built-in list starts with the facade pack. */
    private IconStyleAgent openScreenOnNewModel() {
        // Set before the screen is built, so its built-in list comes from this model.
        ModelTest.setModel("IM-A910S");
        return Robolectric.buildActivity(IconStyleAgent.class,
                new Intent(IconStyle.ACTION_LAUNCH_ICON_STYLE)).setup().get();
    }

    private static Intent tapFacade(IconStyleAgent agent) {
        idle();
        ((ListView) agent.findViewById(R.id.iconstyle_list_vega)).getChildAt(0)
                .findViewById(R.id.icon_style_selector).performClick();
        // The facade row opens the editor for a result instead of a confirm dialog, and the test
        // takes that started intent.
        return shadowOf(agent).getNextStartedActivityForResult().intent;
    }

    private IconStyleFacade openEditor(Intent intent) throws Exception {
        // As Android does: the intent's action picks the editor through the manifest.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(IconStyleFacade.class),
                intent).setup().get();
    }

    @Test
    public void theEditorsResultAppliesTheFacadeStyleFromTheScreen() throws Exception {
        IconStyleAgent agent = openScreenOnNewModel();
        Intent edit = tapFacade(agent);
        // The intent marks the editor as opened from the screen.
        assertTrue(edit.getBooleanExtra(IconStyle.EXTRA_ENTER_FROM_ICONSTYLE, false));
        IconStyleFacade editor = openEditor(new Intent(edit));
        assertEquals("Facade", editor.getActionBar().getTitle().toString());

        // Tapping the group turns the background on; shape_3 then selects index 2, and the slider
        // sets opacity to 60.
        editor.findViewById(R.id.background_onoff_group).performClick();
        editor.findViewById(R.id.background_shape_3).performClick();
        ((SeekBar) editor.findViewById(R.id.seek_background_opacity)).setProgress(60);
        editor.findViewById(R.id.include_checkbox_group).performClick();
        assertTrue(editor.findViewById(R.id.background_shape_3).isSelected());
        // Only one shape is selected at a time.
        assertFalse(editor.findViewById(R.id.background_shape_1).isSelected());
        editor.findViewById(R.id.apply).performClick();

        ShadowActivity result = shadowOf(editor);
        // Apply returns RESULT_OK with the choices as extras, and shape_3 comes back as 2.
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Intent data = result.getResultIntent();
        assertTrue(data.getBooleanExtra("background", false));
        assertEquals(2, data.getIntExtra("shape", -1));
        assertEquals(60, data.getIntExtra("opacity", -1));
        assertTrue(data.getBooleanExtra("include_myself", false));

        // Delivering the result to the screen is what persists the facade style, saves the three
        // settings and broadcasts them with a restart.
        shadowOf(agent).receiveResult(edit, Activity.RESULT_OK, data);

        assertEquals(IconStyle.ICON_STYLE_FACADE,
                SystemProperties.get(IconStyle.PERSIST_ICONPACKAGE, ""));
        assertTrue(app.readFacadeUseBg(app));
        assertEquals(2, app.readFacadeShape(app));
        assertEquals(60, app.readFacadeOpacity(app));
        Intent apply = StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE);
        assertTrue(apply.getBooleanExtra("iconstylebgoption", false));
        assertEquals(2, apply.getIntExtra("iconstyleshape", -1));
        assertEquals(60, apply.getIntExtra("iconstyleopacity", -1));
        assertTrue(apply.getBooleanExtra("restarthomescreen", false));
        assertTrue(agent.isFinishing());
    }

    @Test
    public void theScreenRestartsHomeOnlyForAVisibleFacadeChange() throws Exception {
        SystemProperties.set(IconStyle.PERSIST_ICONPACKAGE, IconStyle.ICON_STYLE_FACADE);
        // Saved as background off, shape 1, opacity 100.
        app.saveFacadePreferences(app, false, 1, 100);

        // Background off before and after: another shape does not restart.
        IconStyleAgent agent = openScreenOnNewModel();
        Intent edit = tapFacade(agent);
        shadowOf(agent).receiveResult(edit, Activity.RESULT_OK, new Intent()
                .putExtra("background", false).putExtra("shape", 3).putExtra("opacity", 100));
        // With the background off before and after, changing only the shape sends an apply
        // broadcast without a restart.
        assertFalse(StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE)
                .getBooleanExtra("restarthomescreen", true));

        // Background on before and after: another opacity restarts.
        app.saveFacadePreferences(app, true, 3, 100);
        agent = openScreenOnNewModel();
        edit = tapFacade(agent);
        shadowOf(agent).receiveResult(edit, Activity.RESULT_OK, new Intent()
                .putExtra("background", true).putExtra("shape", 3).putExtra("opacity", 80));
        // With the background on, changing the opacity from 100 to 80 restarts home.
        assertTrue(StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE)
                .getBooleanExtra("restarthomescreen", false));

        // A cancelled editor applies nothing.
        int sent = shadowOf(app).getBroadcastIntents().size();
        agent = openScreenOnNewModel();
        shadowOf(agent).receiveResult(tapFacade(agent), Activity.RESULT_CANCELED, new Intent());
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        assertFalse(agent.isFinishing());
    }

    @Test
    public void theEditorAloneSavesAndBroadcasts() throws Exception {
        // Launched directly, without the from-screen extra, the editor applies the style by
        // itself.
        IconStyleFacade editor = openEditor(new Intent(IconStyle.ACTION_LAUNCH_FACADE_EDIT));

        editor.findViewById(R.id.background_onoff_group).performClick();
        editor.findViewById(R.id.apply).performClick();

        assertTrue(app.readFacadeUseBg(app));
        // Shape falls back to 0 when none was picked.
        assertEquals(0, app.readFacadeShape(app));
        Intent apply = StylePacks.lastBroadcast(app, IconStyle.ACTION_APPLY_ICON_STYLE);
        assertEquals(IconStyle.ICON_STYLE_FACADE, apply.getStringExtra("iconstylepackage"));
        assertTrue(apply.getBooleanExtra("iconstylebgoption", false));
        assertEquals(0, apply.getIntExtra("iconstyleshape", -1));
        assertTrue(apply.getBooleanExtra("restarthomescreen", false));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backAsksToApplyOnlyAfterAChange() throws Exception {
        Intent edit = new Intent(IconStyle.ACTION_LAUNCH_FACADE_EDIT);
        IconStyleFacade editor = openEditor(edit);
        editor.onBackPressed();
        // Back with no change cancels at once.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());

        editor = openEditor(edit);
        editor.findViewById(R.id.background_onoff_group).performClick();
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // After a change, Back shows a dialog and keeps the editor open; No cancels without
        // saving, and Yes saves and finishes.
        assertFalse(editor.isFinishing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertFalse(app.readFacadeUseBg(app));

        editor = openEditor(edit);
        editor.findViewById(R.id.background_onoff_group).performClick();
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();
        assertTrue(app.readFacadeUseBg(app));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void resetPutsTheDefaultsBack() throws Exception {
        // Built from the class itself rather than through the manifest lookup.
        ActivityController<IconStyleFacade> controller = Robolectric.buildActivity(
                IconStyleFacade.class, new Intent(IconStyle.ACTION_LAUNCH_FACADE_EDIT)).setup();
        IconStyleFacade editor = controller.get();
        editor.findViewById(R.id.background_onoff_group).performClick();
        editor.findViewById(R.id.background_shape_5).performClick();
        assertTrue(editor.findViewById(R.id.seek_background_opacity).isEnabled());

        shadowOf(editor).clickMenuItem(R.id.menu_item_reset);

        // Reset clears the chosen shape and disables the opacity slider again.
        assertFalse(editor.findViewById(R.id.background_shape_5).isSelected());
        assertFalse(editor.findViewById(R.id.seek_background_opacity).isEnabled());
        editor.onBackPressed();
        // Back then finishes without a dialog, as it does when nothing has changed.
        assertTrue(editor.isFinishing());
    }
}
