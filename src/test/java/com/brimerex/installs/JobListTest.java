/*
 * Exercises the Jobs tab: scheduled jobs grouped under day headers, filter buttons that each fetch
 * one bucket, the technician spinner and search box, start route and equipment pick-up, and the
 * Near Me and Late Alert buckets, which are fed simulated location fixes. Rows are read as their
 * texts, so section headers and job numbers share one list. Several tests aim at answers that
 * arrive after retrieveJobs has put a new JobListFragment in place. They hold the server object's
 * monitor while the old list's request is outstanding and the tabs are rebuilt, then check that
 * the late answer or failure leaves the shown list and dialogs alone.
 */
package com.brimerex.installs;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.brimerex.installs.models.Utility;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Part C: the Jobs tab.
 */
public class JobListTest extends AppTestBase {

    private View listView() {
        return JobListFragment.getInstance().getView();
    }

    private void tap(int buttonId) {
        listView().findViewById(buttonId).performClick();
    }

    /**
     * Takes the rows from the title header up to, but not including, the next header, or to the
     * end when next is null; for example, [Today, 1001, Tomorrow, 1007] with ("Today", "Tomorrow")
     * gives [Today, 1001]. A missing title gives indexOf -1, and subList then throws.
     */
    private List<String> section(List<String> rows, String title, String next) {
        return rows.subList(rows.indexOf(title), next == null ? rows.size() : rows.indexOf(next));
    }

    /**
     * Job 1005 is cancelled on the server before the app starts, so it is absent from the first
     * load; 1010 is expected under Tomorrow together with 1007.
     */
    @Test
    public void listsScheduledJobsByDay() {
        server.job("O-1005").getAsJsonObject("status").addProperty("status_name", "Cancelled");
        startApp();
        List<String> rows = rowTexts(jobList());
        assertTrue(section(rows, "Today", "Tomorrow").contains("1001"));
        assertFalse("only Scheduled or Completed jobs", rows.contains("1005"));
        assertTrue(section(rows, "Tomorrow", "Past Due").containsAll(Arrays.asList("1007", "1010")));
        assertTrue(section(rows, "Past Due", null).contains("1008"));
        assertFalse("future jobs are not in the scheduled view", rows.contains("1009"));
    }

    @Test
    public void filterButtonFetchesItsBucket() {
        startApp();
        // The Priority bucket must begin with its header and job 1001, and the list must have
        // exactly five rows.
        tap(R.id.filterButtonPriorityJob);
        waitFor(() -> rowTexts(jobList()).contains("Priority"));
        assertEquals(Arrays.asList("Priority", "1001"), rowTexts(jobList()).subList(0, 2));
        assertEquals(2 + 3, rowTexts(jobList()).size());

        tap(R.id.filterButtonNewJobs);
        waitFor(() -> rowTexts(jobList()).contains("New Jobs"));
        assertTrue(rowTexts(jobList()).contains("1010"));
    }

    /**
     * Signed in as U-200, the New Jobs and Future buttons and the technician spinner are all gone.
     */
    @Test
    public void newJobsAndFutureAreOnlyForServiceCompanies() {
        signIn("U-200");
        startApp();
        assertEquals(View.GONE, listView().findViewById(R.id.filterButtonNewJobs).getVisibility());
        assertEquals(View.GONE, listView().findViewById(R.id.filterButtonFuture).getVisibility());
        assertEquals(View.GONE, listView().findViewById(R.id.servicerSpinnerContainer).getVisibility());
        assertFalse("a technician sees only his jobs", rowTexts(jobList()).contains("1003"));
    }

    /**
     * Turns on the network provider of the shadowed LocationManager and returns that same manager,
     * so fix() can push locations into it.
     */
    private LocationManager locationProvided() {
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locationManager;
    }

    /**
     * Hands a network-provider location to whatever listens on the given manager.
     */
    private static void fix(LocationManager locationManager, double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locationManager).simulateLocation(fix);
    }

    /**
     * Location permission is refused at start; tapping Near Me asks again, and the bar must stay
     * hidden while the prompt is open. After the grant, a fix at 42.58, -87.82 yields a bucket led
     * by 1004 that leaves out 1001.
     */
    @Test
    public void nearMeAsksForTheLocationThenUsesTheFix() {
        LocationManager locationManager = locationProvided();
        startApp();
        answerPermissionPrompt(false);
        tap(R.id.filterButtonNearMeJob);
        idle();
        assertEquals("the bar goes while the user is asked", View.GONE, MainActivity.progressBar.getVisibility());
        answerPermissionPrompt(true);
        idle();
        fix(locationManager, 42.58, -87.82);
        waitFor(() -> rowTexts(jobList()).contains("Near Me"));
        List<String> rows = rowTexts(jobList());
        assertEquals("the jobs within 25 km of the fix", Arrays.asList("Near Me", "1004"), rows.subList(0, 2));
        assertFalse(rows.contains("1001"));
    }

    @Test
    public void lateAlertListsTodaysJobsNotYetOnSiteWhoseWindowHasStarted() {
        // Permissions are granted up front, so tapping Late Alert goes straight to waiting for a
        // fix.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = locationProvided();
        for (String job : Arrays.asList("O-1001", "O-1002", "O-1004", "O-1005")) {
            JsonObject appointment = server.job(job).getAsJsonObject("appointment");
            // Each window is the job's own schedule date plus a start and end time; every window
            // ends at 11:59:59 PM, and only 1002's window also starts then.
            String start = job.equals("O-1002") ? " 11:59:59 PM" : " 12:00:00 AM";
            appointment.addProperty("window", appointment.get("schedule_date").getAsString() + start + " - 11:59:59 PM");
        }
        startApp();
        tap(R.id.filterButtonLateAlertJob);
        idle();
        fix(locationManager, 41.77, -88.15);
        waitFor(() -> rowTexts(jobList()).contains("Late Alert"));
        List<String> rows = rowTexts(jobList());
        assertTrue("at PreCall and at OnSite", rows.containsAll(Arrays.asList("1001", "1004")));
        assertFalse("not started yet", rows.contains("1002"));
        assertFalse("past OnSite", rows.contains("1005"));
        assertFalse("not today", rows.contains("1007"));
    }

    /**
     * Spinner position 2 shows one technician's jobs (1003 but not 1001 or 1002); position 0, the
     * prompt, brings everyone's jobs back.
     */
    @Test
    public void technicianSpinnerNarrowsTheListAndItsPromptShowsAll() {
        startApp();
        Spinner spinner = (Spinner) listView().findViewById(R.id.servicerSpinner);
        spinner.setSelection(2);
        waitFor(() -> !rowTexts(jobList()).contains("1001") && rowTexts(jobList()).contains("1003"));
        assertFalse(rowTexts(jobList()).contains("1002"));

        spinner.setSelection(0);
        waitFor(() -> rowTexts(jobList()).contains("1001") && rowTexts(jobList()).contains("1003"));
    }

    @Test
    public void searchBoxNarrowsTheRows() {
        startApp();
        SearchView searchView = (SearchView) activity.findViewById(R.id.jobs_fragment_search);
        assertNotNull(searchView);
        // The query "lopez" keeps job 1001 and all three day headers while dropping 1002; clearing
        // it restores 1002.
        searchView.setQuery("lopez", false);
        waitFor(() -> !rowTexts(jobList()).contains("1002"));
        List<String> rows = rowTexts(jobList());
        assertTrue(rows.containsAll(Arrays.asList("Today", "1001", "Tomorrow", "Past Due")));
        searchView.setQuery("", false);
        waitFor(() -> rowTexts(jobList()).contains("1002"));
    }

    @Test
    public void jobRowOpensItsDetailButHeadersDoNot() {
        startApp();
        ListView list = jobList();
        // A header row is not a job, so tapping it must leave the back stack empty.
        clickRow(list, "Today");
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        clickRow(list, "1004");
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertTrue(JobDetailFragment.getInstance().currentJob.getJob_number().equals("1004"));
    }

    /**
     * After Start Route succeeds, the server has jobs 1002 and 1003 at OnSite.
     */
    @Test
    public void startRouteSendsEnRouteForTodaysJobs() {
        startApp();
        tap(R.id.startRouteButton);
        waitFor(() -> string(R.string.job_list_start_route_success).equals(latestDialogMessage()));
        assertEquals("OnSite", server.job("O-1002").getAsJsonObject("steps").get("current_open_step").getAsString());
        assertEquals("OnSite", server.job("O-1003").getAsJsonObject("steps").get("current_open_step").getAsString());
    }

    /** Waits until the list that replaced the given one lists the job. */
    private void waitForNewList(JobListFragment before, String job) {
        // Identity is compared, so the wait passes only for a different fragment instance whose
        // rows include the job, not for the old list refilled in place.
        waitFor(() -> JobListFragment.getInstance() != before && rowTexts(jobList()).contains(job));
    }

    @Test
    public void startRouteOfflineQueuesTheUpdatesOnceSentWhetherAcceptedOrRefused() {
        // Offline, Start Route queues EnRoute for the day's jobs, shows the offline notice, makes
        // no Update request, hides the bar and keeps the tab open.
        startApp();
        setOnline(false);
        tap(R.id.startRouteButton);
        idle();
        assertEquals(string(R.string.notification_of_job_placed_in_offline_status), latestDialogMessage());
        assertEquals(0, server.requestCount("Update"));
        assertEquals("every queued job settles the count", View.GONE, MainActivity.progressBar.getVisibility());
        assertFalse("the user stays on the Jobs tab", activity.isFinishing());
        assertTrue(rowTexts(jobList()).contains("1003"));
        // A second tap must not queue the same jobs again.
        tap(R.id.startRouteButton);
        idle();
        String queued = context().getSharedPreferences("OfflineSubmissions", Context.MODE_PRIVATE).getString(user.getUsr_obj_guid(), "");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences; "aEnRoutebEnRoute" splits into [a, b, ""], which counts 2.
        assertEquals("each job is queued once", 2, queued.split("EnRoute", -1).length - 1);
        clickRow(jobList(), "1003");
        waitFor(() -> JobDetailFragment.getInstance() != null && JobDetailFragment.getInstance().getView() != null);
        // A job with a queued update opens with its breadcrumb button disabled.
        assertFalse(JobDetailFragment.getInstance().getView().findViewById(R.id.showBreadcrumbFragmentButton).isEnabled());
        activity.onBackPressed();
        idle();

        // Once the device is online again, a refresh sends both queued updates, the server moves
        // 1003 past EnRoute, and the stored queue loses its EnRoute entries.
        setOnline(true);
        activity.retrieveJobs();
        waitFor(() -> server.requestCount("Update") == 2);
        waitFor(() -> !server.job("O-1003").getAsJsonObject("steps").get("current_open_step").getAsString().equals("EnRoute"));
        waitFor(() -> !context().getSharedPreferences("OfflineSubmissions", Context.MODE_PRIVATE).getString(user.getUsr_obj_guid(), "").contains("EnRoute"));
    }

    @Test
    public void startRouteThatFailsToReachTheServerStaysOnTheJobsTab() {
        startApp();
        // With the server stopped, Start Route shows the retrieval failure, and the activity must
        // keep running with the list still showing 1003.
        server.stop();
        tap(R.id.startRouteButton);
        waitFor(() -> string(R.string.failed_job_retrieval_message).equals(latestDialogMessage()));
        assertFalse(activity.isFinishing());
        assertTrue(rowTexts(jobList()).contains("1003"));
    }

    @Test
    public void searchThatAnswersAReplacedListIsDropped() {
        // The first list is replaced; the server's copy of 1001 then changes, and the old list is
        // asked to search again.
        startApp();
        JobListFragment before = JobListFragment.getInstance();
        activity.retrieveJobs();
        waitForNewList(before, "1001");
        server.job("O-1001").addProperty("campaign_name", "Answered late");
        before.applyHighlightedFilter();
        // The new data reaching the offline cache shows the old list's search was answered; the
        // current list must still show 1001.
        waitFor(() -> Utility.recallOfflineJobsCache(context(), user).toGson().contains("Answered late"));
        assertTrue(rowTexts(jobList()).contains("1001"));
    }

    /** The jobs a list was last answered with. */
    private static Object answer(JobListFragment list) {
        // Reads the private "jobs" field by reflection and rethrows any reflection failure
        // unchecked, so callers need no checked-exception handling.
        try {
            Field jobs = JobListFragment.class.getDeclaredField("jobs");
            jobs.setAccessible(true);
            return jobs.get(list);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Asks through the list; the server answers only once the tabs have replaced the list, and the old list takes it. */
    private void answerAfterTheListIsReplaced(Runnable ask) {
        // Records the current list and its last answer before anything is asked.
        JobListFragment list = JobListFragment.getInstance();
        Object earlier = answer(list);
        // Inside the block the ask is sent, then the tabs are rebuilt by retrieveJobs while
        // offline, and the block waits for a new list before going online again.
        synchronized (server) {
            ask.run();
            idle();
            setOnline(false);
            activity.retrieveJobs();
            waitFor(() -> JobListFragment.getInstance() != list && jobList() != null);
            setOnline(true);
        }
        // The wait passes once the old list's field holds a different object, even one with equal
        // content.
        waitFor(() -> answer(list) != earlier);
    }

    @Test
    public void bucketAnswersAndFixesThatReachAReplacedListAreDropped() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = locationProvided();
        startApp();
        // The first case is a Priority refresh, and the second is a Late Alert fix delivered
        // through the same helper.
        answerAfterTheListIsReplaced(() -> JobListFragment.getInstance().refreshJobs(string(R.string.jobs_list_section_priority_job)));
        tap(R.id.filterButtonLateAlertJob);
        idle();
        answerAfterTheListIsReplaced(() -> fix(locationManager, 41.77, -88.15));

        // Near Me: the fix arrives after the tabs replaced the list
        JobListFragment nearMe = JobListFragment.getInstance();
        // Near Me is tapped on the list that retrieveJobs is about to replace.
        tap(R.id.filterButtonNearMeJob);
        idle();
        activity.retrieveJobs();
        waitForNewList(nearMe, "1001");
        // The Search count is read after the new list is in place; a fix arriving then must not
        // add a Search request, and the current list keeps 1001.
        int searches = server.requestCount("Search");
        fix(locationManager, 42.58, -87.82);
        idle();
        assertEquals(searches, server.requestCount("Search"));
        assertTrue(rowTexts(jobList()).contains("1001"));
    }

    @Test
    public void startRouteReportsPartialSuccessAndWorksAgain() {
        startApp();
        // With 1003 already at OnSite, its EnRoute fails, so the dialog reports one failed job,
        // and a new list follows.
        server.job("O-1003").getAsJsonObject("steps").addProperty("current_open_step", "OnSite");
        JobListFragment before = JobListFragment.getInstance();
        tap(R.id.startRouteButton);
        waitFor(() -> latestDialogMessage() != null && latestDialogMessage().startsWith("Failed to start route for 1 jobs"));
        waitForNewList(before, "1003");

        // Clears the dialogs Robolectric has recorded, so the earlier failure dialog cannot
        // satisfy the success check below.
        ShadowAlertDialog.reset();
        server.job("O-1003").getAsJsonObject("steps").addProperty("current_open_step", "EnRoute");
        tap(R.id.filterButtonScheduled);
        // After the Scheduled filter is tapped, the Start Route button must become enabled again
        // before the second try.
        waitFor(() -> ((Button) listView().findViewById(R.id.startRouteButton)).isEnabled());
        tap(R.id.startRouteButton);
        waitFor(() -> string(R.string.job_list_start_route_success).equals(latestDialogMessage()));
    }

    @Test
    public void equipmentPickUpNeedsTheRouteStarted() {
        startApp();
        // Before the route is started, pick-up shows an error and pushes nothing.
        tap(R.id.equipmentPickUpButton);
        assertEquals(string(R.string.job_list_route_not_started_error_msg), latestDialogMessage());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        JobListFragment before = JobListFragment.getInstance();
        tap(R.id.startRouteButton);
        waitFor(() -> string(R.string.job_list_start_route_success).equals(latestDialogMessage()));
        waitForNewList(before, "1001");
        // The tap waits for a new list and a hidden bar; pick-up then pushes one entry, whose name
        // begins with EquipmentPickUpFragment.
        waitFor(() -> MainActivity.progressBar.getVisibility() == View.GONE);
        tap(R.id.equipmentPickUpButton);
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertTrue(activity.getSupportFragmentManager().getBackStackEntryAt(0).getName().startsWith("EquipmentPickUpFragment"));
    }

    @Test
    public void failedSearchShowsItsMessage() {
        startApp();
        // With the server stopped, the Scheduled search must show its failure message and hide the
        // bar.
        server.stop();
        tap(R.id.filterButtonScheduled);
        waitFor(() -> string(R.string.job_search_fail_message).equals(latestDialogMessage()));
        assertEquals("the bar goes with the failure", View.GONE, MainActivity.progressBar.getVisibility());
    }

    @Test
    public void sectionRefreshThatFailsAfterTheListIsReplacedIsDropped() {
        // As technician U-200, the old list's Priority refresh is held by the server monitor while
        // the tabs are rebuilt offline.
        signIn("U-200");
        startApp();
        JobListFragment list = JobListFragment.getInstance();
        synchronized (server) {
            list.refreshJobs(string(R.string.jobs_list_section_priority_job));
            idle();
            setOnline(false);
            activity.retrieveJobs();
            waitFor(() -> JobListFragment.getInstance() != list && jobList() != null);
            setOnline(true);
            // The request the old list sent fails once the server closes its connection.
            server.stop();
        }
        // Its failure is handed to the main thread once no request is left in flight
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().equals("retrofit.CallbackRunnable"))));
        // idle lets the main thread run the handed-over failure before the checks, which expect no
        // dialog and a list that still shows 1001.
        idle();
        assertNull(latestDialogMessage());
        assertTrue(rowTexts(jobList()).contains("1001"));
    }
}
