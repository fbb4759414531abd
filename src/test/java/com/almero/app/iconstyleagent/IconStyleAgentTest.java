package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private static List<String> rows(IconStyleAgent agent, int listId) {
        ListAdapter adapter = ((ListView) agent.findViewById(listId)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            IconStyleInfo info = (IconStyleInfo) adapter.getItem(i);
            rows.add(info.mName + " " + info.mPackage + (info.mSelected ? " *" : ""));
        }
        return rows;
    }

    @Test
    public void listsTheModelsBuiltInPacksAndTheStoredDownloads() throws Exception {
        StylePacks.installAll(app);
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("package", StylePacks.DOWNLOADED);
        app.getContentResolver().insert(IconStyleProvider.IconStyles.CONTENT_URI, values);

        IconStyleAgent agent = open();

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
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(1, ((CustomViewPager) agent.findViewById(R.id.pager)).getCurrentItem());
        // Nothing is stored yet: the empty download tab shows the no-content view.
        assertEquals(View.VISIBLE, agent.findViewById(R.id.list_no_content).getVisibility());
    }

    @Test
    public void showsHelpAndOnlyBuiltInsWithoutTheStoreOnAnOldModel() {
        IconStyleAgent agent = open();

        assertEquals(View.VISIBLE, agent.findViewById(R.id.baseHelpLayout).getVisibility());
        assertEquals(View.GONE, agent.findViewById(android.R.id.tabhost).getVisibility());
        assertEquals(1, ((CustomViewPager) agent.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
