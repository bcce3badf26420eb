/*
 * Checks the rules for opening periods: overlap between two periods, full-day and reversed
 * periods, how a Node cleans a reversed period, and how a period is formatted for users from the
 * app's resources. Days are numbered with 0 as Sunday, and times are four-digit HHmm strings.
 */
package com.lanvavik.app.model.periods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvavik.app.model.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The plain Application class is used, so the app's own application class isn't created, while
 * strings still come from the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeriodTest {

    private static Period period(int openDay, String open, int closeDay, String close) {
        // Period takes the close time first, so the helper swaps the order for calls written
        // open-then-close.
        return new Period(new PeriodTime(closeDay, close), new PeriodTime(openDay, open));
    }

    @Test
    public void overlayCountsTheCloseTimeOnlyWhenNotModifying() {
        Period morning = period(1, "0900", 1, "1300");
        assertTrue(morning.isOverlay(period(1, "1000", 1, "1100"), false));
        // A period starting exactly at the 1300 close overlaps, unless the check is made while
        // modifying.
        assertTrue(morning.isOverlay(period(1, "1300", 1, "1500"), false));
        assertFalse(morning.isOverlay(period(1, "1300", 1, "1500"), true));
        assertFalse(morning.isOverlay(period(1, "1400", 1, "1500"), false));
        assertFalse(morning.isOverlay(period(2, "1000", 2, "1100"), false));
    }

    @Test
    public void fullDayAndReverseRules() {
        // Saturday midnight to Sunday midnight counts as a full day.
        assertTrue(period(6, "0000", 0, "0000").isFullDay());
        assertTrue(period(3, "0000", 3, "2359").isFullDayWithinDay());
        assertFalse(period(3, "0000", 3, "2300").isFullDayWithinDay());
        assertTrue(period(3, "1800", 3, "0900").isReverse());
        // A close at midnight on an earlier day isn't counted as reverse, unlike the 1800 to 0900
        // period within one day.
        assertFalse(period(3, "0000", 2, "0000").isReverse());
    }

    @Test
    public void cleaningTurnsAReversedSaturdayPeriodAround() {
        Node node = new Node();
        // The single-element list is copied into an ArrayList because Collections.singletonList
        // can't be changed, in case cleaning edits the list in place.
        node.setPeriods(new ArrayList<>(Collections.singletonList(period(6, "1800", 6, "0900"))));
        node.cleanPeriods(false);
        assertEquals("0900", node.getPeriods().get(0).getOpen().getTime());
    }

    @Test
    public void userFormatUsesTheResources() {
        Context context = RuntimeEnvironment.getApplication();
        // Midnight to the next midnight formats as All day; other ranges get a colon inserted, so
        // 0900 becomes 09:00.
        assertEquals("All day", period(2, "0000", 3, "0000").getUserFormatRange(context));
        assertEquals("09:00-13:30", period(2, "0900", 2, "1330").getUserFormatRange(context));
        assertEquals("Sunday", period(0, "0900", 0, "1330").getUserFormatDay(context));
    }
}
