/*
 * Starts MainActivity through the base class and checks the first screen: the pager's four tabs
 * and the Jobs list, whose rows between the "Today" and "Tomorrow" headings must hold six job
 * numbers and a customer name. A second test opens job 1001 and checks that a back press brings a
 * new Search request before the back stack empties.
 */
package com.brimerex.installs;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Part A: the app starts as Android starts it, and back presses reach the screen on top first.
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void startsWithItsTabsAndTodaysJobs() {
        startApp();
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals(4, tabs.getCount());
        assertEquals(Arrays.asList("Jobs", "Maps", "Calendar", "Chat"), Arrays.asList(
                tabs.getPageTitle(0).toString(), tabs.getPageTitle(1).toString(), tabs.getPageTitle(2).toString(), tabs.getPageTitle(3).toString()));
        List<String> rows = rowTexts(jobList());
        // The slice runs from the "Today" heading up to, but not including, "Tomorrow"; if either
        // heading is missing, indexOf gives -1 and subList throws.
        List<String> today = rows.subList(rows.indexOf("Today"), rows.indexOf("Tomorrow"));
        for (String job : Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006")) {
            assertTrue(job + " is today", today.contains(job));
        }
        assertTrue(today.contains("Maria Lopez"));
    }

    @Test
    public void backPressGoesFirstToTheScreenOnTop() {
        startApp();
        clickRow(jobList(), "1001");
        waitFor(() -> JobDetailFragment.getInstance() != null && JobDetailFragment.getInstance().isResumed());
        // Count taken before the back press, so the wait below can tell that a Search request came
        // after it.
        int searches = server.requestCount("Search");

        activity.onBackPressed();

        // JobDetailFragment, a BackPressHandler, refreshes the list before the stack pops.
        waitFor(() -> server.requestCount("Search") > searches && activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Runs the main looper a little longer so the popped screen finishes going away before its
        // static instance is checked.
        idle();
        assertNull(JobDetailFragment.getInstance());
    }
}
