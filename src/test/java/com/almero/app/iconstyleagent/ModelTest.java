/*
 * Checks how Model turns Build.MODEL into model and carrier codes, and how IconStyle picks its
 * built-in list and default from them. setModel changes the model through Robolectric, clears
 * Model's cached flag and then rebuilds IconStyle's lists. Each test goes through it in that order
 * so every read sees the new model.
 */
package com.almero.app.iconstyleagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    static void setModel(String model) {
        ShadowBuild.setModel(model);
        // Without clearing mLoaded, Model would keep the code it read earlier and ignore the new
        // model.
        ReflectionHelpers.setStaticField(Model.class, "mLoaded", false);
        IconStyle.initIconStyleList();
    }

    @After
    public void tearDown() {
        // Model caches its code for the process; the next test reads the model anew.
        ReflectionHelpers.setStaticField(Model.class, "mLoaded", false);
    }

    @Test
    public void packsTheModelAndCarrierOfADomesticPhone() {
        setModel("IM-A910K");
        // getModelInfo combines model and carrier into one value, so EF63 | KT holds both, while
        // getOperatorInfo yields only the KT part.
        assertEquals(Model.EF63 | Model.KT, Model.getModelInfo());
        assertEquals(Model.KT, Model.getOperatorInfo());
        assertTrue(Model.isDomestic());
        assertTrue(Model.is(Model.EF63) && Model.is(Model.KT) && !Model.is(Model.SK_TELECOM));
        // isOver ranks models: EF63 counts above EF60 but not above EF65.
        assertTrue(Model.isOver(Model.EF60) && !Model.isOver(Model.EF65));
    }

    @Test
    public void picksTheBuiltInListAndDefaultByModel() {
        // Three models give three lists and defaults: IM-A910S gives EF63_List with FACADE,
        // IM-A900L gives EF60_List with UNIQUE, and IM-A890K gives EF56_EF59_List with MODERN.
        setModel("IM-A910S");
        assertEquals(List.of(IconStyle.EF63_List), IconStyle.ICON_STYLE_VEGA_LIST);
        assertEquals(IconStyle.ICON_STYLE_FACADE, IconStyle.ICON_STYLE_DEFAULT);

        setModel("IM-A900L");
        assertEquals(List.of(IconStyle.EF60_List), IconStyle.ICON_STYLE_VEGA_LIST);
        assertEquals(IconStyle.ICON_STYLE_UNIQUE, IconStyle.ICON_STYLE_DEFAULT);

        setModel("IM-A890K");
        assertEquals(List.of(IconStyle.EF56_EF59_List), IconStyle.ICON_STYLE_VEGA_LIST);
        assertEquals(IconStyle.ICON_STYLE_MODERN, IconStyle.ICON_STYLE_DEFAULT);
    }

    @Test
    public void anUnknownPhoneIsOverseasWithTheOldestList() {
        // A name matching no known model gives 0, which counts as overseas and not over EF56, and
        // falls back to MODERN, the same default as the oldest list above.
        setModel("robolectric");
        assertEquals(0, Model.getModelInfo());
        assertTrue(Model.isOverseas());
        assertFalse(Model.isOver(Model.EF56));
        assertEquals(IconStyle.ICON_STYLE_MODERN, IconStyle.ICON_STYLE_DEFAULT);
    }
}
