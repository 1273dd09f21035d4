/*
 * Tests fee-schedule point values. Custom values must survive TestSupport.resetAppState, which
 * acts as a restart that keeps stored preferences, and setting the default value must clear them.
 * Calculator URLs must carry custom values only for some schedules and be null where there is no
 * calculator.
 */
package de.fensavia.daisyapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.TestSupport;
import de.fensavia.daisyapp.model.FeeSchedule.PointValueCategory;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeeScheduleTest extends AppTestCase {

    /** Rule: custom point values are kept per schedule across a restart; the default value removes them. */
    @Test
    public void customPointValuesSurviveARestartUntilSetBackToTheDefault() throws Exception {
        schedule("bema").setPointValue(new BigDecimal("1.2"), PointValueCategory.KFO);
        schedule("goz").setPointValue(new BigDecimal("0.06"), PointValueCategory.GENERAL);

        TestSupport.resetAppState();
        FeeSchedule bema = schedule("bema");
        // compareTo, since BigDecimal.equals also compares scale: 1.2 and 1.20 are not equal.
        assertEquals(0, new BigDecimal("1.2").compareTo(bema.getPointValueForCategory(PointValueCategory.KFO)));
        assertEquals(0, new BigDecimal("0.06").compareTo(schedule("goz").getPointValueForCategory(PointValueCategory.GENERAL)));
        assertFalse(schedule("goae_gkv").hasCustomPointValues());

        // Setting the default value makes bema's values count as not custom again; goz keeps its
        // custom value.
        bema.setPointValue(new BigDecimal("1.07230"), PointValueCategory.KFO);
        assertFalse(bema.hasCustomPointValues());
        TestSupport.resetAppState();
        assertFalse(schedule("bema").hasCustomPointValues());
        // equals checks scale here: the default comes back as 1.0723, not as the 1.07230 that was
        // set.
        assertEquals(new BigDecimal("1.0723"), schedule("bema").getPointValueForCategory(PointValueCategory.KFO));
        assertTrue(schedule("goz").hasCustomPointValues());
    }

    /** Rule: GKV calculator URLs carry custom values, PKV ones don't; "nc" entries and schedules without calculator have none. */
    @Test
    public void calculatorUrlsCarryCustomPointValuesOnlyForGkv() throws Exception {
        schedule("bema").setPointValue(new BigDecimal("1.2"), PointValueCategory.KFO);
        schedule("goz").setPointValue(new BigDecimal("0.06"), PointValueCategory.GENERAL);

        // bema's KFO value 1.2 shows up as pw_kfo=1.2, while goz's 0.06 does not appear at all.
        assertEquals("file:///android_asset/data/rechner/rechner.html?s=bema&nr=01&pw_kfo=1.2&slider=1",
                DataManager.getFeeScheduleEntry("bema/01").getCalculatorURL());
        assertEquals("file:///android_asset/data/rechner/rechner.html?s=goz&nr=0010&slider=1",
                DataManager.getFeeScheduleEntry("goz/0010").getCalculatorURL());
        assertNull(DataManager.getFeeScheduleEntry("bema/Ä1").getCalculatorURL());
        assertNull(DataManager.getFeeScheduleEntry("goae_gkv/1").getCalculatorURL());
    }

    /**
     * loadDataIfNeeded makes the helper usable whether or not the data is already loaded.
     */
    private static FeeSchedule schedule(String shortName) {
        DataManager.loadDataIfNeeded(RuntimeEnvironment.getApplication());
        return DataManager.getFeeSchedule(shortName);
    }
}
