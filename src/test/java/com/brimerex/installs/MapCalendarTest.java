/*
 * Robolectric tests for the Maps and Calendar tabs. Before each test, job addresses get fixed
 * coordinates in GeocoderShadow.PLACES, which is cleared afterwards. The map tests read the
 * markers, the route polyline and the camera bounds of the map detail's map. The calendar tests
 * read which Caldroid cells are drawn as job days. Days are given as offsets from today, and
 * helpers return null or an empty list while a fragment is missing or belongs to an earlier
 * activity, so waitFor can poll them until the screen settles.
 */
package com.brimerex.installs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Part G: the Maps and Calendar tabs.
 */
public class MapCalendarTest extends AppTestBase {

    /**
     * Text of the single row a list shows for a day without jobs; rows() keeps it beside job
     * numbers, so a test can tell an empty day from a list not yet loaded.
     */
    private static final String NO_JOBS = "No jobs available for this date";

    /**
     * Today's six addresses span latitude 41.47 to 43.05 and longitude -89.09 to -87.06, which the
     * camera-bounds assertions check. The trailing comments give each address's job number, day
     * and technician.
     */
    @Before
    public void places() {
        place("1420 Birchwood", 42.05, -87.69);   // 1001, today, jane doe
        place("38 Larkspur", 41.75, -88.15);      // 1002, today, jane doe
        place("712 Juniper", 43.05, -88.00);      // 1003, today, sam lee
        place("2290 Orchard", 42.58, -87.82);     // 1004, today, sam lee
        place("455 Elmhurst", 42.27, -89.09);     // 1005, today, jane doe
        place("90 Sandpiper", 41.47, -87.06);     // 1006, today, jane doe
        place("3318 Wicker", 41.88, -87.78);      // 1007, tomorrow, sam lee
        place("507 Prairie", 42.03, -88.08);      // 1010, tomorrow, sam lee
    }

    @After
    public void clearPlaces() {
        // PLACES is static, so clearing it keeps one test's addresses from carrying into the next.
        GeocoderShadow.PLACES.clear();
    }

    private static void place(String address, double lat, double lng) {
        GeocoderShadow.PLACES.put(address, new double[]{lat, lng});
    }

    /**
     * Page 1 is the Maps tab and page 2 the Calendar tab.
     */
    private void showTab(int page) {
        startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
    }

    private MapDetailFragment mapDetail() {
        MapDetailFragment fragment = MapDetailFragment.getInstance();
        // getInstance can return the fragment of an activity that recreate() replaced; null is
        // returned unless the fragment belongs to the current activity and has a view.
        return fragment != null && fragment.getActivity() == activity && fragment.getView() != null ? fragment : null;
    }

    private CalendarDetailFragment calendarDetail() {
        CalendarDetailFragment fragment = CalendarDetailFragment.getInstance();
        return fragment != null && fragment.getActivity() == activity && fragment.getView() != null ? fragment : null;
    }

    /** The job numbers a list shows, or its "no jobs" row. */
    private static List<String> rows(ListFragment fragment) {
        List<String> rows = new ArrayList<>();
        if (fragment == null) return rows;
        for (String text : rowTexts(fragment.getListView())) {
            // Rows also hold names and addresses, so only all-digit texts such as "1001" and the
            // no-jobs text are kept; a customer name is dropped.
            if (text.matches("\\d+") || text.equals(NO_JOBS)) rows.add(text);
        }
        return rows;
    }

    private List<String> mapRows() {
        return rows(mapDetail());
    }

    private List<String> calendarRows() {
        return rows(calendarDetail());
    }

    private List<String> markerTitles() {
        return markerTitles(mapDetail());
    }

    private static List<String> markerTitles(MapDetailFragment fragment) {
        List<String> titles = new ArrayList<>();
        // Until the map is ready, fragment.map is null and the list stays empty.
        GoogleMap map = fragment == null ? null : fragment.map;
        if (map != null) for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private static double[] point(LatLng latLng) {
        return new double[]{latLng.latitude, latLng.longitude};
    }

    private static Date date(int offset) {
        // The offset counts days from now and the time of day is kept; -2 is the same time two
        // days ago.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return calendar.getTime();
    }

    /** Opens the Calendar tab once the server's jobs have marked today. */
    private CaldroidFragment openCalendarTab() {
        showTab(2);
        // Today's cell is marked only after the server's jobs arrive, so this waits for data as
        // well as for the calendar view.
        waitFor(() -> calendarDetail() != null && calendar() != null && calendar().getView() != null && !marked(calendar(), days(0)).isEmpty());
        return calendar();
    }

    private CaldroidFragment calendar() {
        return (CaldroidFragment) calendarDetail().getChildFragmentManager().findFragmentById(R.id.calendar_container);
    }

    private void selectTechnician(View screen, int position) {
        ((Spinner) screen.findViewById(R.id.servicerSpinner)).setSelection(position);
        idle();
    }

    /** Taps a day as a calendar cell does. */
    private void tapDay(CaldroidFragment calendar, int offset) {
        // Calls the listener directly with a null view, which is what a tapped cell passes on.
        calendar.getCaldroidListener().onSelectDate(date(offset), null);
        idle();
    }

    private CaldroidFragment openDateDialog() {
        mapDetail().getView().findViewById(R.id.datePickerButton).performClick();
        idle();
        // The date dialog is a Caldroid fragment in the map's child manager under the tag "TAG". A
        // test later asserts that it is gone once a day is picked.
        CaldroidFragment dialog = (CaldroidFragment) mapDetail().getChildFragmentManager().findFragmentByTag("TAG");
        waitFor(() -> dialog.getView() != null);
        return dialog;
    }

    /** Of the given days, those the calendar's drawn cells mark as days with jobs. */
    private List<String> marked(CaldroidFragment calendar, String... days) {
        // Walks the view tree breadth-first from the calendar's root to find each Caldroid grid,
        // collecting the days whose cells have the job colour as background and white text.
        Set<String> marked = new HashSet<>();
        int jobColour = context().getColor(R.color.installs_blue);
        List<View> views = new ArrayList<>(Arrays.asList(calendar.getView()));
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof GridView && ((GridView) view).getAdapter() instanceof CaldroidGridAdapter) {
                GridView grid = (GridView) view;
                CaldroidGridAdapter adapter = (CaldroidGridAdapter) grid.getAdapter();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    // Child i of the grid is at adapter position firstVisiblePosition + i. The
                    // format must match the strings days() builds, since they are compared as
                    // text.
                    String day = adapter.getDatetimeList().get(grid.getFirstVisiblePosition() + i).format("MM-DD-YYYY");
                    View cell = grid.getChildAt(i);
                    if (cell.getBackground() instanceof ColorDrawable && ((ColorDrawable) cell.getBackground()).getColor() == jobColour
                            && ((TextView) cell).getCurrentTextColor() == context().getColor(R.color.white)) {
                        marked.add(day);
                    }
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        // Keeps the given days in the order they were passed, so the result can be compared with
        // an expected list. For example, checking days -3, -2, -1, 0, 1, 2 and 5 returns -2, 0, 1
        // and 5 when only those days are marked.
        List<String> result = new ArrayList<>();
        for (String day : days) {
            if (marked.contains(day)) result.add(day);
        }
        return result;
    }

    private static String[] days(int... offsets) {
        String[] days = new String[offsets.length];
        // ModelRulesTest.day turns each offset into the day string used by marked() and by the
        // date label.
        for (int i = 0; i < offsets.length; i++) days[i] = ModelRulesTest.day(offsets[i]);
        return days;
    }

    @Test
    public void mapsTabShowsTodaysJobsJoinedByARouteAndTheTechnicianNarrowsThem() {
        showTab(1);
        // Waits for all three at once: the six job rows, six markers and camera bounds, since each
        // can appear at a different time.
        waitFor(() -> mapRows().equals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006"))
                && markerTitles().size() == 6 && mapDetail().map.getCameraBounds() != null);
        GoogleMap map = mapDetail().map;
        assertEquals(Arrays.asList("Maria Lopez", "David Okafor", "Helen Marsh", "Raj Patel", "Carla Benson", "Tomas Weber"), markerTitles());
        assertEquals(1, map.getPolylines().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(6, route.size());
        // The route has one point per job, in marker order.
        for (int i = 0; i < 6; i++) assertTrue(Arrays.equals(point(map.getMarkers().get(i).getPosition()), point(route.get(i))));
        // The southwest corner takes the lowest latitude, 41.47 from 90 Sandpiper, and the lowest
        // longitude, -89.09 from 455 Elmhurst. The northeast corner takes 43.05 from 712 Juniper
        // and -87.06 from 90 Sandpiper, so the bounds exactly enclose the markers.
        assertTrue(Arrays.equals(new double[]{41.47, -89.09}, point(map.getCameraBounds().southwest)));
        assertTrue(Arrays.equals(new double[]{43.05, -87.06}, point(map.getCameraBounds().northeast)));

        // Spinner position 2 narrows today's jobs to one technician's 1003 and 1004, and the route
        // shrinks to their two points.
        selectTechnician(mapDetail().getView(), 2);
        waitFor(() -> mapRows().equals(Arrays.asList("1003", "1004")));
        assertEquals(Arrays.asList("Helen Marsh", "Raj Patel"), markerTitles());
        assertEquals(2, mapDetail().map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void mapsDateButtonMarksTheJobDaysAndShowsThePickedDay() {
        showTab(1);
        waitFor(() -> mapRows().contains("1001"));
        CaldroidFragment dialog = openDateDialog();
        // Of the days checked, only -2, 0, 1 and 5 have jobs.
        assertEquals(Arrays.asList(days(-2, 0, 1, 5)), marked(dialog, days(-3, -2, -1, 0, 1, 2, 5)));

        // Picking tomorrow lists 1007 and 1010, shows that day's string as the label and dismisses
        // the dialog.
        tapDay(dialog, 1);
        waitFor(() -> mapRows().equals(Arrays.asList("1007", "1010")));
        assertEquals(Arrays.asList("Anna Kowalski", "Omar Haddad"), markerTitles());
        assertEquals(ModelRulesTest.day(1), ((TextView) mapDetail().getView().findViewById(R.id.datePickerLabel)).getText().toString());
        assertNull(mapDetail().getChildFragmentManager().findFragmentByTag("TAG"));

        // Picking today shows the label "Today" instead of a date string.
        tapDay(openDateDialog(), 0);
        waitFor(() -> mapRows().contains("1001"));
        assertEquals("Today", ((TextView) mapDetail().getView().findViewById(R.id.datePickerLabel)).getText().toString());
    }

    @Test
    public void mapsJobRowOpensItsDetailButTheNoJobsRowDoesNot() {
        showTab(1);
        waitFor(() -> mapRows().contains("1004"));
        clickRow(mapDetail().getListView(), "1004");
        // Opening a job pushes one back-stack entry; back pops it, and the map list shows the jobs
        // again.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals("1004", JobDetailFragment.getInstance().currentJob.getJob_number());
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0 && mapRows().contains("1004"));

        // Two days ahead has no jobs, so the list shows only the no-jobs row, and tapping that row
        // pushes nothing.
        tapDay(openDateDialog(), 2);
        waitFor(() -> mapRows().equals(Arrays.asList(NO_JOBS)));
        clickRow(mapDetail().getListView(), NO_JOBS);
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void jobAddressShowsTheWayFromTheCurrentLocationOnceAllowedAndBackRefreshesTheMapsTab() {
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be enabled for the simulated fix below to reach the app.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        showTab(1);
        waitFor(() -> mapRows().contains("1001"));
        // A new user says no when the tab asks at the start, and yes when the job's map asks.
        answerPermissionPrompt(false);
        clickRow(mapDetail().getListView(), "1001");
        waitFor(() -> JobDetailFragment.getInstance() != null && JobDetailFragment.getInstance().getView() != null);
        JobDetailFragment.getInstance().getView().findViewById(R.id.jobAddressContent).performClick();
        // The map comes before the screen resumes; its refresh then empties the list until the server's answer is drawn.
        MapDetailFragment single = onTop(MapDetailFragment.class);
        // The single-job map must be resumed and show only that job's marker before permission is
        // granted.
        waitFor(() -> single.isResumed() && single.getListView().getAdapter() != null && markerTitles(single).equals(Arrays.asList("Maria Lopez")));
        // The single-job map hides the date picker.
        assertEquals(View.GONE, single.getView().findViewById(R.id.calendarPickerContainer).getVisibility());

        // After permission is granted, the simulated fix becomes the first marker and the start of
        // the line to the job.
        answerPermissionPrompt(true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.90);
        fix.setLongitude(-87.65);
        shadowOf(locationManager).simulateLocation(fix);
        waitFor(() -> markerTitles(single).equals(Arrays.asList("Current Location", "Maria Lopez")));
        GoogleMap map = single.map;
        assertEquals(1, map.getPolylines().size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertTrue(Arrays.equals(new double[]{41.90, -87.65}, point(line.get(0))));
        assertTrue(Arrays.equals(new double[]{42.05, -87.69}, point(line.get(1))));
        // The southwest corner takes latitude 41.90 from the fix and longitude -87.69 from the
        // job.
        assertTrue(Arrays.equals(new double[]{41.90, -87.69}, point(map.getCameraBounds().southwest)));

        single.getView().findViewById(R.id.backButton).performClick();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1
                && JobDetailFragment.getInstance().getView().findViewById(R.id.jobAddressContent).isShown());
        // The first name is changed on the server before going back; the row then shows it
        // capitalised, which shows that back fetched the jobs again.
        server.job("O-1001").getAsJsonObject("customer").addProperty("first_name", "mariana");
        activity.onBackPressed();
        waitFor(() -> mapDetail() != null && rowTexts(mapDetail().getListView()).contains("Mariana Lopez"));
    }

    @Test
    public void calendarTabMarksTheJobDaysAndListsATappedDay() {
        CaldroidFragment calendar = openCalendarTab();
        assertEquals(Arrays.asList(days(-2, 0, 1, 5)), marked(calendar, days(-3, -2, -1, 0, 1, 2, 5)));

        // Tapping tomorrow lists 1007 and 1010, and tapping 1010 opens its detail.
        tapDay(calendar, 1);
        waitFor(() -> calendarRows().equals(Arrays.asList("1007", "1010")));
        clickRow(calendarDetail().getListView(), "1010");
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals("1010", JobDetailFragment.getInstance().currentJob.getJob_number());
    }

    @Test
    public void calendarOpensOfflineWithTodaysJobs() {
        openCalendarTab();
        waitFor(() -> calendarRows().contains("1001"));
        // The app starts again offline, from the jobs the first start cached.
        setOnline(false);
        openCalendarTab();
        idle();
        // The offline start lists all six of today's jobs from the cache.
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006"), calendarRows());
    }

    @Test
    public void backRefreshesTheCalendarTabAfterStartRouteRebuiltTheTabs() {
        startApp();
        JobListFragment jobs = JobListFragment.getInstance();
        // Start route rebuilds the tabs, so the wait is for a new JobListFragment instance that
        // shows the jobs.
        jobs.getView().findViewById(R.id.startRouteButton).performClick();
        waitFor(() -> JobListFragment.getInstance() != jobs && rowTexts(jobList()).contains("1001"));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The tab's list as it is shown, not as getInstance finds it.
        Supplier<ListView> shown = () -> (ListView) activity.findViewById(R.id.calendar_fragment_container).findViewById(android.R.id.list);
        waitFor(() -> rowTexts(shown.get()).contains("1001"));
        clickRow(shown.get(), "1001");
        waitFor(() -> JobDetailFragment.getInstance() != null && JobDetailFragment.getInstance().isResumed());
        server.job("O-1001").getAsJsonObject("customer").addProperty("first_name", "mariana");
        activity.onBackPressed();
        // After back, the shown calendar list must reflect the server's change to the first name.
        waitFor(() -> rowTexts(shown.get()).contains("Mariana Lopez"));
    }

    @Test
    public void calendarTechnicianSpinnerReMarksTheDays() {
        CaldroidFragment calendar = openCalendarTab();
        selectTechnician(calendarDetail().getView(), 2);
        // After a technician is picked, the list stays empty until a day is tapped, and the marks
        // shrink to today and tomorrow.
        assertEquals(Arrays.asList(), calendarRows());
        assertEquals(Arrays.asList(days(0, 1)), marked(calendar, days(-2, 0, 1, 5)));
        tapDay(calendar, 0);
        waitFor(() -> calendarRows().equals(Arrays.asList("1003", "1004")));
    }

    @Test
    public void calendarDayWithoutJobsSaysSo() {
        CaldroidFragment calendar = openCalendarTab();
        tapDay(calendar, 2);
        waitFor(() -> calendarRows().equals(Arrays.asList(NO_JOBS)));
        clickRow(calendarDetail().getListView(), NO_JOBS);
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void mapsTabKeepsOneMapAfterARotation() {
        showTab(1);
        waitFor(() -> mapRows().contains("1001"));
        recreate();
        waitFor(() -> mapRows().contains("1001"));
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // After the rotation, the map tab's child manager holds only the current map detail,
            // with no copy left from the old activity.
            if (tab instanceof MapFragment) assertEquals(Arrays.asList(mapDetail()), tab.getChildFragmentManager().getFragments());
        }
    }

    @Test
    public void mapWithoutArgumentsOrItsDateKeyShowsTheDaysJobs() {
        startApp();
        Bundle userOnly = new Bundle();
        userOnly.putString("UserBundle", "UserBundle");
        // A map detail is built once with no arguments and once with arguments lacking the date
        // key; both must still list the day's jobs.
        for (Bundle args : Arrays.asList(null, userOnly)) {
            MapDetailFragment map = new MapDetailFragment();
            map.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commit();
            waitFor(() -> map.getView() != null && rows(map).contains("1001"));
        }
    }

    @Test
    public void calendarListRestoredAfterARotationListsTheDaysJobs() {
        startApp();
        Bundle args = new Bundle();
        args.putString("UserBundle", "UserBundle");
        args.putString("JobsBundleKey", "JobsBundleKey");
        CalendarDetailFragment calendar = new CalendarDetailFragment();
        calendar.setArguments(args);
        // The tag lets the fragment that the framework re-creates after recreate() be found, since
        // the local reference still points to the old instance.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendar, "restored").commit();
        waitFor(() -> calendar.getView() != null && rows(calendar).contains("1001"));
        recreate();
        Supplier<ListFragment> restored = () -> (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("restored");
        waitFor(() -> restored.get().getView() != null && rows(restored.get()).contains("1001"));
    }
}
