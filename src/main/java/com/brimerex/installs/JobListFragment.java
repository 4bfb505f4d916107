/*
 * Shows a user's install jobs as a sectioned list, with sidebar filter buttons that each load one
 * bucket of jobs and redraw the list. Jobs come from the server through InstallsAPI, or from the
 * offline cache when there is no connection. Each result goes through formatJobsForListing, which
 * builds one list per section (header row first, placeholder row when empty), joins them into
 * jobsBySection and sets a new JobsArrayAdapter. listOfJobLists keeps those section lists so
 * refreshJobs can replace one section and keep the rest. Company users pick a technician in a
 * spinner whose first entry stands for all technicians. Location buckets wait for one network
 * location fix, asking for permission first, and Start Route sends an EnRoute update for today's
 * EnRoute jobs, counting callbacks so one summary appears once all have returned.
 */
package com.brimerex.installs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.JobSectionItem;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;

public class JobListFragment extends ListFragment implements SearchView.OnQueryTextListener, MainActivity.BackPressHandler {
    /**
     * Serves as this fragment's caller key in the bundle handed to EquipmentPickUpFragment and as
     * its log tag.
     */
    public static final String JOB_LIST_FRAGMENT = "JobListFragment";
    /**
     * The filter type decides which section lists get a header, which jobs are put in them and
     * which lists make up the rows; formatJobsForListing also copies it into the adapter's bucket
     * field.
     */
    private static final int FILTER_TYPE_SCHEDULED = 0;
    protected static final int FILTER_TYPE_NEW_JOBS = 1;
    private static final int FILTER_TYPE_PAST_DUE = 2;
    private static final int FILTER_TYPE_FUTURE = 3;
    private static final int FILTER_TYPE_MISSED_UPDATE = 4;
    private static final int FILTER_TYPE_PRIORITY_JOB = 5;
    private static final int FILTER_TYPE_NEAR_ME_JOB = 6;
    private static final int FILTER_TYPE_LATE_ALERT_JOB = 7;

    /**
     * Replaced by a new adapter on every list rebuild; the search box, row taps and the filter
     * methods (which clear it before loading) all use whichever adapter was set last.
     */
    private JobsArrayAdapter jobsArrayAdapter;

    /**
     * Set by the constructor and cleared in onDestroy, so getInstance returns the most recently
     * constructed fragment, or null once one has been destroyed.
     */
    private static JobListFragment sInstance;
    /**
     * The parent fragment, cast in onCreate; row taps hand the chosen entry to it.
     */
    private Callbacks jobsFragment;
    /**
     * The flattened rows of the current view, section lists joined in order; read by the pickup
     * check and the today's-count helpers.
     */
    private List<JobItem> jobsBySection;
    /**
     * Only set up for users who are not technicians; position 0 is the prompt entry, meaning no
     * single technician is chosen.
     */
    protected Spinner servicerSpinner;
    protected User user;
    private Jobs jobs;
    private ListView jobsListView;
    private Button scheduledButton, equipmentPickUpButton, highlightedBucketButton;
    private Button startRouteButton;
    public Activity mContext;
    public static final String SERVICER_SPINNER_PROMPT = "Pick a Technician";
    private Toolbar toolbar = null;
    /**
     * True from a Start Route tap until its updates are settled, so a second tap during that time
     * does nothing.
     */
    private boolean isUpdatingEnRouteJobs = false;
    /**
     * Count of Start Route updates still waiting on a callback, plus one held by performUpdateCall
     * while its loop runs.
     */
    private int numberOfItemsToUpdate = 0;
    /**
     * The section lists that make up the current view, in display order; each one starts with its
     * JobSectionItem header, which reloadListWithBucketJobs relies on.
     */
    private List<List> listOfJobLists;
    /**
     * Today's section: its header and entries in the Scheduled view, and empty in every other
     * view. Null until the first list build, which the Start Route check handles.
     */
    private List<JobItem> todaysJobs;
    private List<JobItem> tomorrowsJobs;
    private List<JobItem> pastDueJobs;
    private List<JobItem> newJobs;
    private List<JobItem> futureJobs;
    private List<JobItem> missedUpdateJobs;
    private List<JobItem> priorityJobs;
    private List<JobItem> nearMeJobs;
    private List<JobItem> lateAlertJobs;
    /**
     * The jobs restored in onCreate, copied into a resizable list so it can be sorted in place.
     */
    private List<Jobs.Job> jobList;
    /**
     * Fetched on each location search and used by the listener to remove itself after the first
     * fix.
     */
    LocationManager mLocationManager;
    /**
     * Scrolled back to the top when a location filter falls back to the Scheduled view.
     */
    ScrollView sidebarScrollView;

    /**
     * May return null before any instance is constructed or after onDestroy.
     */
    public static JobListFragment getInstance() {
        return sInstance;
    }

    /**
     * Each new instance replaces the static reference, so only the latest fragment is reachable
     * through getInstance.
     */
    public JobListFragment() {
        sInstance = this;
    }

    // Container Activity must implement this interface
    public interface Callbacks {
        /**
         * Called only from onListItemClick, and only with an entry row that holds a job; headers
         * and placeholder rows are never passed.
         */
        void onItemSelected(JobEntryItem jobEntryItem);
    }

    /**
     * On a first creation with a "UserBundle" argument, user and jobs are read from shared
     * preferences and the Scheduled view is built before any view exists; the button updates that
     * need views are then done in onCreateView. On a restore, user and jobs stay null here and
     * onCreateView reloads the user.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement Callbacks. The cast fails at once if it does not. It
        // is taken on a restore too, since a row tap needs it.
        jobsFragment = (Callbacks) getParentFragment();

        // spinnerCount is raised only in this branch, so on a restore the first spinner selection
        // event is not skipped and starts a fetch.
        if (savedInstanceState == null) {
            // Get list of jobs from UserBundle
            Bundle args = getArguments();
            if (args != null && args.containsKey("UserBundle")) {
                user = Utility.recallUserFromSharedPrefsForBundle(getContext());
                jobs = Utility.recallJobsFromSharedPrefsForBundle(getContext());

                // The search menu is only enabled on this path, so onCreateOptionsMenu and the
                // search box are set up only when the bundle key was present.
                setHasOptionsMenu(true);

                // Sort the jobs into their respective sections: Today, Tomorrow, Past Due
                jobList = new ArrayList<>(Arrays.asList(jobs.getJobs()));
                formatJobsForListing(jobList, FILTER_TYPE_SCHEDULED);
            }

            // Number of selection events to skip while the servicerSpinner is being initialized
            spinnerCount++;
        }
    }

    /**
     * Sorts the given list in place (Jobs.Job must be Comparable), builds fresh section lists for
     * the filter, places each job by its schedule date and status, pads empty sections with a
     * placeholder, then joins them into jobsBySection. It also re-evaluates the Start Route and
     * Equipment Pick Up buttons when their views exist and sets a new adapter tagged with the
     * filter type. Every fetch path in this fragment ends here except refreshJobs, which uses
     * reloadListWithBucketJobs.
     */
    private void formatJobsForListing(List<Jobs.Job> jobs, int filterType) {
        Collections.sort(jobs);
        if(jobs == null){
            jobsBySection = new ArrayList<>();
            jobsArrayAdapter = new JobsArrayAdapter(getActivity(), R.layout.job_listitem, jobsBySection);
            setListAdapter(jobsArrayAdapter);
            return;
        }

        // All section lists are recreated on every call, so rows from an earlier filter never
        // carry over into the new view.
        listOfJobLists = new ArrayList<>();
        todaysJobs = new ArrayList<>();
        tomorrowsJobs = new ArrayList<>();
        pastDueJobs = new ArrayList<>();
        newJobs = new ArrayList<>();
        futureJobs = new ArrayList<>();
        missedUpdateJobs = new ArrayList<>();
        priorityJobs = new ArrayList<>();
        nearMeJobs = new ArrayList<>();
        lateAlertJobs = new ArrayList<>();

        Activity activity = getActivity();
        // Without an activity the headers cannot be read, so the method returns with empty section
        // lists and leaves jobsBySection and the adapter as they were.
        if (activity == null)
            return;

        // Each header is added first so it sits at index 0 of its list; the Scheduled view gets
        // Today, Tomorrow and Past Due headers, and Past Due also gets one when that filter is
        // chosen alone.
        if (filterType == FILTER_TYPE_SCHEDULED)
            todaysJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_today)));

        if (filterType == FILTER_TYPE_SCHEDULED)
            tomorrowsJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_tomorrow)));

        if (filterType == FILTER_TYPE_SCHEDULED || filterType == FILTER_TYPE_PAST_DUE)
            pastDueJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_past_due)));

        if (filterType == FILTER_TYPE_NEW_JOBS)
            newJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_new_jobs)));

        if (filterType == FILTER_TYPE_FUTURE)
            futureJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_future)));

        if (filterType == FILTER_TYPE_MISSED_UPDATE)
            missedUpdateJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_missed_update)));

        if (filterType == FILTER_TYPE_PRIORITY_JOB)
            priorityJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_priority_job)));

        if (filterType == FILTER_TYPE_NEAR_ME_JOB)
            nearMeJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_near_me_job)));

        if (filterType == FILTER_TYPE_LATE_ALERT_JOB)
            lateAlertJobs.add(new JobSectionItem(activity.getString(R.string.jobs_list_section_late_alert_job)));


        // GET CALENDAR READY FOR TODAY, TOMORROW, AND PAST DUE JOBS!
        Calendar currentJobDate = Calendar.getInstance();
        // schedule_date is read as month-day-year with dashes; English locale keeps the parse
        // independent of the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);

        // currentJobDate is one Calendar reused for every job, so when a date fails to parse the
        // job is placed using the previous job's date, or the current time for the first job.
        for (Jobs.Job currentJob : jobs) {
            try {
                currentJobDate.setTime(simpleDateFormat.parse(currentJob.getAppointment().getSchedule_date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Dates are compared as year/month/day strings, so the time of day plays no part in
            // the Today and Tomorrow matches.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
            // Holds the current moment; a job whose parsed date is earlier than now, and not today
            // or tomorrow, counts as past due.
            Calendar calendarPastDue = Calendar.getInstance();

            // Today at 23:59; only its day string is used, in the equality test below.
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.set(
                    calendarToday.get(Calendar.YEAR),
                    calendarToday.get(Calendar.MONTH),
                    calendarToday.get(Calendar.DAY_OF_MONTH),
                    23, 59
            );

            String resultCalendarToday = dayFormat.format(calendarToday.getTime());

            // Tomorrow at 00:00, used both as the Tomorrow day string and as the boundary for
            // Future: a job whose parsed date is later than this and not on tomorrow's date, such
            // as one two days ahead, is Future.
            Calendar calendarTomorrow = Calendar.getInstance();
            calendarTomorrow.add(Calendar.DAY_OF_MONTH, 1);
            calendarTomorrow.set(
                    calendarTomorrow.get(Calendar.YEAR),
                    calendarTomorrow.get(Calendar.MONTH),
                    calendarTomorrow.get(Calendar.DAY_OF_MONTH),
                    0, 0
            );
            String resultCalendarTomorrow = dayFormat.format(calendarTomorrow.getTime());

            String resultCurrentJobDate = dayFormat.format(currentJobDate.getTime());
            // Stays empty if none of the four tests match, in which case the Scheduled branch
            // below adds the job to no section.
            String result_status = "";

            // Order matters: a job dated today parses to midnight, which is earlier than now, so
            // the past-due test alone would catch it; checking the day string first keeps it in
            // Today.
            if (resultCalendarToday.equals(resultCurrentJobDate))
                result_status = getString(R.string.jobs_list_section_today);
            else if (resultCalendarTomorrow.equals(resultCurrentJobDate))
                result_status = getString(R.string.jobs_list_section_tomorrow);
            else if (currentJobDate.compareTo(calendarTomorrow) > 0)
                result_status = getString(R.string.jobs_list_section_future);
            else if (currentJobDate.compareTo(calendarPastDue) < 0)
                result_status = getString(R.string.jobs_list_section_past_due);

            // The Scheduled view lists only jobs with status Scheduled or Completed, and only
            // those in Today, Tomorrow or Past Due; a job labelled Future has no list here and is
            // left out.
            if (filterType == FILTER_TYPE_SCHEDULED
                    && (
                    (currentJob.getStatus().getStatus_name().equals("Scheduled")) ||
                            (currentJob.getStatus().getStatus_name().equals("Completed"))
            )) {
                if (result_status.equals(getString(R.string.jobs_list_section_today)))
                    todaysJobs.add(new JobEntryItem(currentJob));

                else if (result_status.equals(getString(R.string.jobs_list_section_tomorrow)))
                    tomorrowsJobs.add(new JobEntryItem(currentJob));

                else if (result_status.equals(getString(R.string.jobs_list_section_past_due)))
                    pastDueJobs.add(new JobEntryItem(currentJob));

            } else if ((filterType == FILTER_TYPE_NEW_JOBS) &&
                    (user.isServiceCompany() || user.isDispatcher())) {
                newJobs.add(new JobEntryItem(currentJob));

            } else if ((filterType == FILTER_TYPE_FUTURE) &&
                    (currentJob.getStatus().getStatus_name().equals("Scheduled")) &&
                    (currentJob.getStatus().getComment_name().equals("(scheduled no comment)")) &&
                    (user.isServiceCompany() || user.isDispatcher())) {
                futureJobs.add(new JobEntryItem(currentJob));

            } else if (filterType == FILTER_TYPE_PAST_DUE) {
                pastDueJobs.add(new JobEntryItem(currentJob));
            } else if (filterType == FILTER_TYPE_MISSED_UPDATE) {
                missedUpdateJobs.add(new JobEntryItem(currentJob));
            } else if (filterType == FILTER_TYPE_PRIORITY_JOB) {
                priorityJobs.add(new JobEntryItem(currentJob));
            } else if (filterType == FILTER_TYPE_NEAR_ME_JOB) {
                nearMeJobs.add(new JobEntryItem(currentJob));
            } else if (filterType == FILTER_TYPE_LATE_ALERT_JOB) {
                lateAlertJobs.add(new JobEntryItem(currentJob));
            }
        }

        // A list holding only its header gets a JobEntryItem with no job, so an empty section
        // still shows one row; the row tap and counting code skip entries whose job is null. Lists
        // without a header for this filter are size 0 and stay empty.
        if ((todaysJobs.size() == 1))
            todaysJobs.add(new JobEntryItem());
        if ((tomorrowsJobs.size() == 1))
            tomorrowsJobs.add(new JobEntryItem());
        if ((pastDueJobs.size() == 1))
            pastDueJobs.add(new JobEntryItem());
        if ((newJobs.size() == 1))
            newJobs.add(new JobEntryItem());
        if ((futureJobs.size() == 1))
            futureJobs.add(new JobEntryItem());
        if ((missedUpdateJobs.size() == 1))
            missedUpdateJobs.add(new JobEntryItem());
        if ((priorityJobs.size() == 1))
            priorityJobs.add(new JobEntryItem());
        if ((nearMeJobs.size() == 1))
            nearMeJobs.add(new JobEntryItem());
        if ((lateAlertJobs.size() == 1))
            lateAlertJobs.add(new JobEntryItem());


        // BUILD jobsBySection
        jobsBySection = new ArrayList<>();

        if (filterType == FILTER_TYPE_SCHEDULED) {
            jobsBySection.addAll(todaysJobs);
            jobsBySection.addAll(tomorrowsJobs);
            jobsBySection.addAll(pastDueJobs);
            listOfJobLists.add(todaysJobs);
            listOfJobLists.add(tomorrowsJobs);
            listOfJobLists.add(pastDueJobs);
        } else if (filterType == FILTER_TYPE_NEW_JOBS) {
            jobsBySection.addAll(newJobs);
            listOfJobLists.add(newJobs);
        } else if (filterType == FILTER_TYPE_PAST_DUE) {
            jobsBySection.addAll(pastDueJobs);
            listOfJobLists.add(pastDueJobs);
        } else if (filterType == FILTER_TYPE_FUTURE) {
            jobsBySection.addAll(futureJobs);
            listOfJobLists.add(futureJobs);
        } else if (filterType == FILTER_TYPE_MISSED_UPDATE) {
            jobsBySection.addAll(missedUpdateJobs);
            listOfJobLists.add(missedUpdateJobs);
        } else if (filterType == FILTER_TYPE_PRIORITY_JOB) {
            jobsBySection.addAll(priorityJobs);
            listOfJobLists.add(priorityJobs);
        } else if (filterType == FILTER_TYPE_NEAR_ME_JOB) {
            jobsBySection.addAll(nearMeJobs);
            listOfJobLists.add(nearMeJobs);
        } else if (filterType == FILTER_TYPE_LATE_ALERT_JOB) {
            jobsBySection.addAll(lateAlertJobs);
            listOfJobLists.add(lateAlertJobs);
        }

        // In any view but Scheduled todaysJobs is empty, so this disables Start Route.
        if (startRouteButton != null) {
            // Disables the button if there are no En Route jobs scheduled for today.
            checkTodaysJobsAtEnRouteStep();
        }

        // Checked against the rows just built, so the result depends on which filter is showing.
        if (equipmentPickUpButton != null)
            setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

        activity = getActivity();
        if (activity == null)
            return;

        // The adapter's bucket field gets the filter type, so rows can be drawn according to the
        // view they belong to.
        jobsArrayAdapter = new JobsArrayAdapter(activity, R.layout.job_listitem, jobsBySection);
        jobsArrayAdapter.bucket = filterType;
        setListAdapter(jobsArrayAdapter);
    }

    /**
     * Enables Start Route only when a job in today's section is at the EnRoute step; before the
     * first list build (todaysJobs null) it is disabled. The enabled state sets green and full
     * alpha, the disabled one pastel green with white text.
     */
    private void checkTodaysJobsAtEnRouteStep() {
        if (todaysJobs == null) {
            startRouteButton.setEnabled(false);
            startRouteButton.setBackgroundColor(getResources().getColor(R.color.installs_pastel_green, null));
            startRouteButton.setTextColor(Color.WHITE);

            return;
        }
        if (haveEnRouteJobsScheduledForToday()) {
            startRouteButton.setEnabled(true);
            startRouteButton.setBackgroundColor(getResources().getColor(R.color.installs_green, null));
            startRouteButton.setAlpha(1);
        } else {
            startRouteButton.setEnabled(false);
            startRouteButton.setBackgroundColor(getResources().getColor(R.color.installs_pastel_green, null));
            startRouteButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Walks today's section only, skipping the header and placeholder, and stops at the first job
     * whose current open step is exactly "EnRoute".
     */
    private boolean haveEnRouteJobsScheduledForToday() {
        boolean isJobAtEnRouteStep = false;
        for (JobItem entry : todaysJobs) {
            if (entry.isSection()) continue;

            JobEntryItem item = (JobEntryItem) entry;
            if (item.getJob() == null) continue;

            String step = item.getJob().getSteps().getCurrent_open_step();
            if (step != null && step.equals("EnRoute")) {
                isJobAtEnRouteStep = true;
                break;
            }
        }

        return isJobAtEnRouteStep;
    }

    /**
     * Same walk as the EnRoute check but for "Pickup"; unlike pickupJobsAreListedForToday it reads
     * today's section, not the rows on screen or the appointment date.
     */
    private boolean havePickupJobsScheduledForToday() {
        boolean isJobAtPickupStep = false;
        for (JobItem entry : todaysJobs) {
            if (entry.isSection()) continue;

            JobEntryItem item = (JobEntryItem) entry;
            if (item.getJob() == null) continue;

            String step = item.getJob().getSteps().getCurrent_open_step();
            if (step != null && step.equals("Pickup")) {
                isJobAtPickupStep = true;
                break;
            }
        }

        return isJobAtPickupStep;
    }


    /**
     * Maps a section title to the server bucket key, fetches that bucket and replaces only the
     * matching section, keeping the other sections' rows. An unknown title returns at once with no
     * progress bar shown. Near Me and Late Alert are handed to the location search instead, which
     * rebuilds the whole list for that filter.
     */
    public void refreshJobs(String jobSection) {
        String bucket;
        if (jobSection.equals(getString(R.string.jobs_list_section_new_jobs))) {
            bucket = "new_jobs";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_past_due))) {
            bucket = "past_due";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_future))) {
            bucket = "future";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_today))) {
            bucket = "today";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_tomorrow))) {
            bucket = "tomorrow";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_missed_update))) {
            bucket = "missed_update";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_priority_job))) {
            bucket = "priority_job";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_near_me_job))) {
            bucket = "near_me";
        } else if (jobSection.equals(getString(R.string.jobs_list_section_late_alert_job))) {
            bucket = "late_alert";
        } else {
            return;
        }

        // The location-based buckets need a current position, so they take the location listener
        // path instead of a plain bucket request.
        if (bucket == "near_me" || bucket == "late_alert") {
            searchLocationBasedJobsForUsers(bucket, (bucket == "near_me") ? FILTER_TYPE_NEAR_ME_JOB : FILTER_TYPE_LATE_ALERT_JOB, user.isServiceCompany());
            return;
        }
        ((MainActivity) getActivity()).showProgressBar();

        if (Utility.isInternetAvailable(getActivity())) {
            // Offline submissions still waiting are resent in the background before each fetch.
            Utility.resendAllFailedSubmissionsInBackground(getActivity(), user);
            // A RestAdapter with full request logging is built for each fetch.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .setLog(new AndroidLog("JobListFragment"))
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();
            InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

            // For a company user, position 0 (the prompt) fetches the bucket for all technicians,
            // with no technician GUID; any other position sends the chosen technician's GUID.
            // Other users send their own technician GUID.
            if (user.isServiceCompany()) {
                // Handle pulling all jobs of the selected servicer.
                if (servicerSpinner.getSelectedItemPosition() == 0) {
                    installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), bucket, new Callback<Jobs>() {
                        @Override
                        public void success(Jobs newJobs, Response response) {
                            // The jobs field is replaced before the activity check, so it holds
                            // the new result even if the fragment has been detached.
                            jobs = newJobs;
                            // Runs before the cache update and the list rebuild, so both use its
                            // result.
                            Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            // Store up-to-date job list in cache
                            Utility.updateOfflineJobsCache(getActivity(), newJobs, user);
                            // Reload the section matching the refreshed bucket
                            reloadListWithBucketJobs(newJobs, jobSection);

                            ((MainActivity) activity).hideProgressBar();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            ((MainActivity) activity).hideProgressBar();
                            Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                        }
                    });
                } else {
                    User.Servicer selectedServicer = (User.Servicer) servicerSpinner.getSelectedItem();
                    installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), selectedServicer.getTech_obj_guid(), bucket, new Callback<Jobs>() {
                        @Override
                        public void success(Jobs newJobs, Response response) {
                            jobs = newJobs;

                            Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            // Store up-to-date job list in cache
                            Utility.updateOfflineJobsCache(getActivity(), newJobs, user);
                            // Reload the section matching the refreshed bucket
                            reloadListWithBucketJobs(newJobs, jobSection);

                            // Determine if Equipment Pick Up button should be active or not
                            setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                            ((MainActivity) activity).hideProgressBar();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            ((MainActivity) activity).hideProgressBar();
                            Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                        }
                    });
                }
            } else {
                installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), user.getTech_obj_guid(), bucket, new Callback<Jobs>() {
                    @Override
                    public void success(Jobs newJobs, Response response) {
                        jobs = newJobs;
                        Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                        Activity activity = getActivity();
                        if (activity == null)
                            return;

                        // Store up-to-date job list in cache
                        Utility.updateOfflineJobsCache(getActivity(), newJobs, user);
                        // Reload the section matching the refreshed bucket
                        reloadListWithBucketJobs(newJobs, jobSection);

                        // Determine if Equipment Pick Up button should be active or not
                        setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                        ((MainActivity) activity).hideProgressBar();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Activity activity = getActivity();
                        if (activity == null)
                            return;

                        ((MainActivity) activity).hideProgressBar();
                        Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                    }
                });
            }


        } else {
            // Offline, the cached jobs are converted, written back to the cache and used to
            // replace the section, just as a fetched result would be.
            Jobs newJobs = Utility.recallOfflineJobsCache(getActivity(), user);
            if (newJobs != null) {
                jobs = newJobs;
                Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                // Store up-to-date job list in cache
                Utility.updateOfflineJobsCache(getActivity(), newJobs, user);
                // Reload the section matching the refreshed bucket
                reloadListWithBucketJobs(newJobs, jobSection);

                Activity activity = getActivity();
                if (activity == null)
                    return;

                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                ((MainActivity) activity).hideProgressBar();
            } else {
                ((MainActivity) getActivity()).hideProgressBar();
                // With no connection and nothing cached, only the failure alert is shown and the
                // list is left as it was.
                Utility.showAlertDialogWithMessageResource(getActivity(), R.string.job_search_fail_message);
            }
        }
    }

    /**
     * Rebuilds jobsBySection from listOfJobLists in display order. The list whose header title
     * equals bucketTitle is emptied and refilled with a fresh header and one entry per job in
     * newJobs, unsorted and with no date or status check. For example, refreshing Tomorrow in the
     * Scheduled view keeps the Today and Past Due rows and puts every returned job under Tomorrow.
     * If no title matches, the rows are rebuilt unchanged.
     */
    private void reloadListWithBucketJobs(Jobs newJobs, String bucketTitle) {
        jobsBySection.clear();
        for (List bucket : listOfJobLists) {
            // Index 0 of every list in listOfJobLists is a JobSectionItem, since
            // formatJobsForListing adds the header before any entry.
            JobSectionItem jobSectionItem = (JobSectionItem) bucket.get(0);
            String title = jobSectionItem.getTitle();
            if (title.equals(bucketTitle)) {
                bucket.clear();
                bucket.add(new JobSectionItem(title));
                for (Jobs.Job job : newJobs.getJobs()) {
                    bucket.add(new JobEntryItem(job));
                }
            }

            // Covers a replaced section that came back with no jobs; lists already padded have
            // size 2 and are left alone.
            if (bucket.size() == 1)
                bucket.add(new JobEntryItem());

            jobsBySection.addAll(bucket);
        }

        Activity activity = getActivity();
        if (activity == null)
            return;

        // The new adapter's bucket field is not set here, unlike in formatJobsForListing.
        jobsArrayAdapter = new JobsArrayAdapter(activity, R.layout.job_listitem, jobsBySection);
        setListAdapter(jobsArrayAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout, restores the user if onCreate did not set it, and wires the
        // spinner, toolbar, buttons and filters. The Start Route and Pick Up states are set here
        // because the list build in onCreate ran before these views existed and skipped them.
        View rootView = inflater.inflate(R.layout.jobs_list_layout, container, false);
        mContext = getActivity();
        sidebarScrollView = (ScrollView) rootView.findViewById(R.id.sidebarScrollView);
        if (this.user == null) {
            this.user = Utility.recallUserFromSharedPrefsForBundle(getContext());
        }

        // Technicians see only their own jobs, so the spinner row is hidden and servicerSpinner
        // stays null for them.
        if (user.isTechnician()) {
            ((LinearLayout) rootView.findViewById(R.id.servicerSpinnerContainer)).setVisibility(View.GONE);
        } else {
            initServicerSpinner(rootView);
        }

        // The toolbar is looked up and set as the action bar only while the field is null, so once
        // per fragment instance.
        if (toolbar == null) {
            toolbar = (Toolbar) rootView.findViewById(R.id.tool_bar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }


        // ListFragment binds to the ListView with id android.R.id.list.
        jobsListView = (ListView) rootView.findViewById(android.R.id.list);
        // The query text itself is applied through onQueryTextChange, which passes it to the
        // adapter's filter.
        jobsListView.setTextFilterEnabled(true);

        // ********************************* CONFIGURE START ROUTE BUTTON ********************************* //
        startRouteButton = (Button) rootView.findViewById(R.id.startRouteButton);
        initStartRouteButton(startRouteButton);
        // Disables the button if there are no En Route jobs scheduled for today.
        checkTodaysJobsAtEnRouteStep();
        // ********************************* END CONFIGURE START ROUTE BUTTON ********************************* //

        // ********************************* CONFIGURE EQUIPMENT PICK UP BUTTON ********************************* //
        equipmentPickUpButton = (Button) rootView.findViewById(R.id.equipmentPickUpButton);
        initializeEquipmentPickUpButton(equipmentPickUpButton);
        setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
        // ********************************* END CONFIGURE EQUIPMENT PICK UP BUTTON ********************************* //

        // ********************************* CONFIGURE FILTERS ********************************* //
        // Always include scheduled button
        scheduledButton = (Button) rootView.findViewById(R.id.filterButtonScheduled);
        // Scheduled starts highlighted, matching the view built in onCreate and the default of
        // applyHighlightedFilter.
        highlightBucketButton(scheduledButton);
        // Each filter button follows the same steps: move the highlight, re-check the Pick Up
        // button against the rows still shown, then load the chosen bucket; several load paths
        // check the Pick Up button again once the rows arrive.
        scheduledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightBucketButton(scheduledButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyScheduledFilter();
            }
        });

        // Always include priority job button
        Button priorityJobButton = (Button) rootView.findViewById(R.id.filterButtonPriorityJob);
        priorityJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightBucketButton(priorityJobButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyPriorityJobFilter();
            }
        });

        // Always include near me job button
        Button nearMeJobButton = (Button) rootView.findViewById(R.id.filterButtonNearMeJob);
        nearMeJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightBucketButton(nearMeJobButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyNearMeJobFilter();
            }
        });

        // Always include late alert job button
        Button lateAlertJobButton = (Button) rootView.findViewById(R.id.filterButtonLateAlertJob);
        lateAlertJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightBucketButton(lateAlertJobButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyLateAlertJobFilter();
            }
        });

        // Always include a past due button
        Button pastDueButton = (Button) rootView.findViewById(R.id.filterButtonPastDue);
        pastDueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightBucketButton(pastDueButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyPastDueFilter();
            }
        });

        // Always include missed update job button
        Button missedUpdateButton = (Button) rootView.findViewById(R.id.filterButtonMissedUpdate);
        missedUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightBucketButton(missedUpdateButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyMissedUpdateFilter();
            }
        });

        // Include a future button if user is company user (service company/dispatcher)
        Button futureButton = (Button) rootView.findViewById(R.id.filterButtonFuture);
        futureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightBucketButton(futureButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyFutureFilter();
            }
        });

        // Include a new jobs button if user is company user (service company/dispatcher)
        Button newJobsButton = (Button) rootView.findViewById(R.id.filterButtonNewJobs);
        newJobsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightBucketButton(newJobsButton);
                // Determine if Equipment Pick Up button should be active or not
                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());
                applyNewJobsFilter();
            }
        });

        // Only service companies and dispatchers see New Jobs and Future; applyNewJobsFilter and
        // applyFutureFilter further require isServiceCompany before loading anything.
        if (this.user != null && !(this.user.isDispatcher() || this.user.isServiceCompany())) {
            newJobsButton.setVisibility(View.GONE);
            futureButton.setVisibility(View.GONE);
        }
        // ********************************* END FILTERS SETUP ********************************* //

        return rootView;
    }

    /**
     * Puts the previously highlighted button back to light blue and the given one to green, then
     * stores the given one so applyHighlightedFilter can reload its filter. Any exception, such as
     * reading resources while detached, is printed and the highlight is left unchanged from that
     * point.
     */
    private void highlightBucketButton(Button bucketButton) {
        try {
            if (highlightedBucketButton != null) {
                highlightedBucketButton.setBackgroundColor(getResources().getColor(R.color.installs_light_blue, null));
                highlightedBucketButton.setTextColor(getResources().getColor(R.color.white, null));
            }

            bucketButton.setBackgroundColor(getResources().getColor(R.color.installs_green, null));
            bucketButton.setTextColor(getResources().getColor(R.color.white, null));
            highlightedBucketButton = bucketButton;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a listed job is today and its open step is Pickup. It drives the Equipment Pick
     * Up button.
     */
    private boolean pickupJobsAreListedForToday() {
        // Iterate through the jobs and find any today's job that is at the Pickup step
        boolean isScheduledForToday = false;
        // Null before the first list build, which gives false; otherwise only the rows on screen
        // are scanned, so the result follows the current filter.
        if (jobsBySection != null) {
            for (JobItem item : jobsBySection) {
                if (!item.isSection()) {
                    Jobs.Job currentJob = ((JobEntryItem) item).getJob();
                    if (currentJob != null) {
                        // Needs both the appointment's own today flag and an open step of exactly
                        // "Pickup"; the scan stops at the first match.
                        if (currentJob.getAppointment().isToday() &&
                                (currentJob.getSteps().getCurrent_open_step() != null &&
                                        currentJob.getSteps().getCurrent_open_step().equals("Pickup")
                                )) {
                            isScheduledForToday = true;
                            break;
                        }
                    }
                }
            }
        }

        return isScheduledForToday;
    }

    /**
     * Reloads the filter of the highlighted button by its view id, or the Scheduled view when
     * nothing is highlighted yet; an id not listed does nothing.
     */
    protected void applyHighlightedFilter() {
        if (highlightedBucketButton != null) {
            switch (highlightedBucketButton.getId()) {
                case R.id.filterButtonScheduled:
                    applyScheduledFilter();
                    break;

                case R.id.filterButtonNewJobs:
                    applyNewJobsFilter();
                    break;

                case R.id.filterButtonPastDue:
                    applyPastDueFilter();
                    break;

                case R.id.filterButtonFuture:
                    applyFutureFilter();
                    break;

                case R.id.filterButtonMissedUpdate:
                    applyMissedUpdateFilter();
                    break;

                case R.id.filterButtonPriorityJob:
                    applyPriorityJobFilter();
                    break;

                case R.id.filterButtonNearMeJob:
                    applyNearMeJobFilter();
                    break;

                case R.id.filterButtonLateAlertJob:
                    applyLateAlertJobFilter();
                    break;
            }
        } else {
            applyScheduledFilter();
        }
    }

    /**
     * Loads the full job search (no bucket) and rebuilds the Scheduled view. The list is cleared
     * at once, so it is empty while the request runs. A company user with a technician chosen
     * (position above 0) searches that technician's jobs, otherwise all jobs; other users search
     * their own.
     */
    private void applyScheduledFilter() {
        if (jobsArrayAdapter != null)
            jobsArrayAdapter.clear();
        ((MainActivity) mContext).showProgressBar();

        if (Utility.isInternetAvailable(mContext)) {
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .setLog(new AndroidLog("JobListFragment"))
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();
            InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

            if (user.isServiceCompany()) {
                // Retrieve jobs found assigned to the servicer from the servicer spinner.
                if (servicerSpinner.getSelectedItemPosition() > 0) {
                    User.Servicer selectedServicer = (User.Servicer) servicerSpinner.getSelectedItem();
                    installsAPI.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), selectedServicer.getTech_obj_guid(), new Callback<Jobs>() {
                        @Override
                        public void success(Jobs newJobs, Response response) {
                            jobs = newJobs;
                            Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                            // The cache is written before the activity check, so it holds the new
                            // jobs even if the result arrives after the fragment is detached.
                            Utility.updateOfflineJobsCache(mContext, newJobs, user);
                            Activity activity = mContext;
                            // mContext is only set in onCreateView, so this check only stops
                            // callbacks when no view was ever created.
                            if (activity == null)
                                return;

                            // Display the most recent data in the jobsListView
                            ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                            formatJobsForListing(jobsFromUpdatedCache, FILTER_TYPE_SCHEDULED);

                            ((MainActivity) activity).hideProgressBar();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Activity activity = mContext;
                            if (activity == null)
                                return;

                            Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                            ((MainActivity) activity).hideProgressBar();
                        }
                    });
                } else {
                    installsAPI.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), new Callback<Jobs>() {
                        @Override
                        public void success(Jobs newJobs, Response response) {
                            jobs = newJobs;
                            Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                            Utility.updateOfflineJobsCache(mContext, newJobs, user);
                            // Display the most recent data in the jobsListView
                            ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                            // Here the list is rebuilt before the activity check;
                            // formatJobsForListing itself returns early when detached.
                            formatJobsForListing(jobsFromUpdatedCache, FILTER_TYPE_SCHEDULED);

                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            // Determine if Equipment Pick Up button should be active or not
                            setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                            ((MainActivity) activity).hideProgressBar();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            // On failure in the all-technicians branch, the Pick Up button is also
                            // re-checked against the rows left on screen.
                            Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                            ((MainActivity) activity).hideProgressBar();

                            // Determine if Equipment Pick Up button should be active or not
                            setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                        }
                    });
                }
            } else {
                installsAPI.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), user.getTech_obj_guid(), new Callback<Jobs>() {
                    @Override
                    public void success(Jobs newJobs, Response response) {
                        jobs = newJobs;
                        Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                        Utility.updateOfflineJobsCache(mContext, newJobs, user);
                        // Display the most recent data in the jobsListView
                        ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                        formatJobsForListing(jobsFromUpdatedCache, FILTER_TYPE_SCHEDULED);

                        Activity activity = mContext;
                        if (activity == null)
                            return;

                        ((MainActivity) activity).hideProgressBar();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Activity activity = mContext;
                        if (activity == null)
                            return;

                        Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                        ((MainActivity) activity).hideProgressBar();
                    }
                });
            }

        } else {
            // Default to reloading the jobs via offline cache.
            Jobs newJobs = Utility.recallOfflineJobsCache(mContext, user);
            // When the cache holds nothing, only the failure alert is shown and the cleared list
            // stays empty.
            if (newJobs != null) {
                jobs = newJobs;
                Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                formatJobsForListing(jobsFromUpdatedCache, FILTER_TYPE_SCHEDULED);

                Activity activity = mContext;
                if (activity == null)
                    return;

                ((MainActivity) activity).hideProgressBar();
            } else {
                Utility.showAlertDialogWithMessageResource(mContext, R.string.job_search_fail_message);
                ((MainActivity) mContext).hideProgressBar();
            }
        }
    }

    /**
     * A dispatcher who is not a service company gets no request here; the highlight has already
     * moved but the list is unchanged.
     */
    private void applyNewJobsFilter() {
        // Only service companies are allowed to apply this filter.
        if (user.isServiceCompany()) {
            searchJobsForUsers("new_jobs", FILTER_TYPE_NEW_JOBS, user.isServiceCompany());
        }
    }

    /**
     * Past due is loaded for every user; isServiceCompany decides between the company and
     * technician request paths, so a dispatcher uses the technician path with its own technician
     * GUID.
     */
    private void applyPastDueFilter() {
        searchJobsForUsers("past_due", FILTER_TYPE_PAST_DUE, user.isServiceCompany());
    }

    private void applyFutureFilter() {
        // Only service companies are allowed to apply this filter.
        if (user.isServiceCompany()) {
            searchJobsForUsers("future", FILTER_TYPE_FUTURE, user.isServiceCompany());
        }
    }

    /**
     * Missed update jobs are listed as returned, with no further check in formatJobsForListing.
     */
    private void applyMissedUpdateFilter() {
        searchJobsForUsers("missed_update", FILTER_TYPE_MISSED_UPDATE, user.isServiceCompany());
    }

    private void applyPriorityJobFilter() {
        searchJobsForUsers("priority_job", FILTER_TYPE_PRIORITY_JOB, user.isServiceCompany());
    }

    /**
     * Near Me and Late Alert need a location, so they go through the location search rather than
     * searchJobsForUsers.
     */
    private void applyNearMeJobFilter() {
        searchLocationBasedJobsForUsers("near_me", FILTER_TYPE_NEAR_ME_JOB, user.isServiceCompany());
    }

    private void applyLateAlertJobFilter() {
        searchLocationBasedJobsForUsers("late_alert", FILTER_TYPE_LATE_ALERT_JOB, user.isServiceCompany());
    }


    /**
     * Shared by the non-location buckets: bucket is the key sent to the server and filterBucket
     * picks how formatJobsForListing builds the rows. The adapter is cleared and the progress bar
     * shown before loading. Company users with the prompt selected (position 0) get the bucket for
     * all technicians; otherwise the chosen technician's GUID is sent, and non-company users send
     * their own.
     */
    private void searchJobsForUsers(String bucket, final int filterBucket, boolean isCompanyUser) {

        jobsArrayAdapter.clear();
        ((MainActivity) mContext).showProgressBar();


        if (Utility.isInternetAvailable(mContext)) {
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);
            final RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .setLog(new AndroidLog("JobListFragment"))
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();
            InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

            if (isCompanyUser) {
                // Retrieve jobs according to filter for currently selected servicer.
                if (servicerSpinner.getSelectedItemPosition() == 0) {
                    installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), bucket, new Callback<Jobs>() {
                        @Override
                        public void success(Jobs newJobs, Response response) {
                            jobs = newJobs;
                            Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                            Utility.updateOfflineJobsCache(mContext, newJobs, user);
                            ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                            // Every job the server returns for the bucket goes to
                            // formatJobsForListing, which applies the filter's own rules, such as
                            // the status and comment checks for Future.
                            formatJobsForListing(jobsFromUpdatedCache, filterBucket);

                            Activity activity = mContext;
                            if (activity == null)
                                return;

                            ((MainActivity) activity).hideProgressBar();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Activity activity = mContext;
                            if (activity == null)
                                return;

                            Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                            ((MainActivity) activity).hideProgressBar();
                        }
                    });
                } else {
                    User.Servicer selectedServicer = (User.Servicer) servicerSpinner.getSelectedItem();
                    installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), selectedServicer.getTech_obj_guid(), bucket, new Callback<Jobs>() {
                        @Override
                        public void success(Jobs newJobs, Response response) {
                            jobs = newJobs;
                            Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                            Utility.updateOfflineJobsCache(mContext, newJobs, user);
                            // Display the most recent data in the jobsListView
                            ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                            formatJobsForListing(jobsFromUpdatedCache, filterBucket);

                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            // Re-checked after the rows change, since the Pick Up state follows
                            // the rows on screen.
                            setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                            ((MainActivity) activity).hideProgressBar();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Activity activity = mContext;
                            if (activity == null)
                                return;

                            Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                            ((MainActivity) activity).hideProgressBar();
                        }
                    });
                }
            } else {
                installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), user.getTech_obj_guid(), bucket, new Callback<Jobs>() {
                    @Override
                    public void success(Jobs newJobs, Response response) {
                        jobs = newJobs;
                        Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                        Utility.updateOfflineJobsCache(mContext, newJobs, user);
                        // Display the most recent data in the jobsListView
                        ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                        formatJobsForListing(jobsFromUpdatedCache, filterBucket);

                        Activity activity = getActivity();
                        if (activity == null)
                            return;

                        setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                        ((MainActivity) activity).hideProgressBar();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Activity activity = mContext;
                        if (activity == null)
                            return;

                        Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                        ((MainActivity) activity).hideProgressBar();
                    }
                });
            }
        } else {
            // Offline, whatever the cache holds is formatted with this filter; for past due,
            // missed update, priority, near me and late alert, formatJobsForListing lists every
            // cached job without further checks.
            Jobs newJobs = Utility.recallOfflineJobsCache(mContext, user);
            if (newJobs != null) {
                jobs = newJobs;
                Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                formatJobsForListing(jobsFromUpdatedCache, filterBucket);

                Activity activity = getActivity();
                if (activity == null)
                    return;

                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                ((MainActivity) activity).hideProgressBar();
            } else {
                Utility.showAlertDialogWithMessageResource(mContext, R.string.job_search_fail_message);
                ((MainActivity) mContext).hideProgressBar();
            }
        }
    }

    /**
     * The last location search's bucket, filter type and company flag, kept so the location
     * listener and the permission result can finish the search later. A newer search overwrites
     * them before an older fix arrives.
     */
    String selectedBucket;
    int selectedFilterType;
    boolean selectedIsCompanyUser;

    /**
     * Records the request, then checks that the network location provider is enabled and a
     * connection exists. Without both it shows the Scheduled view instead, scrolls the sidebar to
     * the top and explains why. With them, it either asks for location permission and stops, or
     * asks for network location updates; the listener then runs the actual search on the first
     * fix.
     */
    private void searchLocationBasedJobsForUsers(String bucket, final int filterBucket, boolean isCompanyUser) {
        ((MainActivity) mContext).showProgressBar();
        selectedBucket = bucket;
        selectedFilterType = filterBucket;
        selectedIsCompanyUser = isCompanyUser;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Boolean network_enabled;
        try {
            // Both conditions are needed because the fix comes from the network provider and the
            // search itself is a network request.
            network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && Utility.isInternetAvailable(mContext);
        } catch (Exception e) {
            // If the provider check throws, location is treated as unavailable and the Scheduled
            // fallback runs.
            network_enabled = false;
        }
        // If neither location permission is granted, the request is started and the method
        // returns; onRequestPermissionsResult runs the search again on a grant.
        if (network_enabled) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((MainActivity) mContext).hideProgressBar();
                checkAndRequestPermissions();
                return;
            }
            // A 1 ms interval and 0 m distance ask for a fix as soon as possible; the listener
            // removes itself on the first one, so one fix triggers one search.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, mLocationListener);
        } else {
            ((MainActivity) mContext).hideProgressBar();
            // performClick runs the Scheduled button's listener, which moves the highlight and
            // loads the Scheduled view.
            scheduledButton.performClick();
            sidebarScrollView.fullScroll(ScrollView.FOCUS_UP);
            Activity activity = mContext;
            if (activity == null)
                return;

            Utility.showAlertDialogWithMessage(mContext, "To utilize location based filters, location services requires access to the internet.");
        }
    }

    /**
     * One listener instance held in a field, so removeUpdates can find the same object that
     * requestLocationUpdates registered.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            try {
                // Removed first so later fixes do not start further searches; a failure here is
                // only logged.
                mLocationManager.removeUpdates(mLocationListener);
            } catch (Exception e) {
                Log.d(JOB_LIST_FRAGMENT, "Exception found when removing updates for Listeners" + "\n" + e.getLocalizedMessage());
            }
            // A fix that reaches a list no longer attached is dropped.
            if (getActivity() == null)
                return;

            // The current time with its zone offset is sent with the position; Locale.US keeps the
            // digits ASCII whatever the device language.
            String currentDateTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(new Date());
            // Coordinates go as plain decimal strings, for example a latitude of 12.5 is sent as
            // "12.5".
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());

            jobsArrayAdapter.clear();
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
                activity.showProgressBar();


            // Checked again because the fix may arrive some time after the first check in
            // searchLocationBasedJobsForUsers.
            if (Utility.isInternetAvailable(getActivity())) {
                Utility.resendAllFailedSubmissionsInBackground(getActivity(), user);

                RestAdapter adapter = new RestAdapter.Builder()
                        .setEndpoint(Utility.getApiEndpoint())
                        .setLog(new AndroidLog("JobListFragment"))
                        .setLogLevel(RestAdapter.LogLevel.FULL)
                        .build();
                InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

                // Uses the saved fields rather than arguments, since this callback has no access
                // to the original call.
                if (selectedIsCompanyUser) {
                    // Retrieve jobs according to filter for currently selected servicer.
                    if (servicerSpinner.getSelectedItemPosition() == 0) {
                        // This overload adds the timestamp, latitude and longitude after the
                        // bucket key; position 0 of the spinner means all technicians.
                        installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), selectedBucket, currentDateTimeStamp, latitude, longitude, new Callback<Jobs>() {
                            @Override
                            public void success(Jobs newJobs, Response response) {
                                jobs = newJobs;
                                Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                                Activity activity = getActivity();
                                if (activity == null)
                                    return;

                                Utility.updateOfflineJobsCache(getActivity(), newJobs, user);
                                ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                                // The saved filter type picks the rows; for Near Me and Late Alert
                                // every returned job is listed.
                                formatJobsForListing(jobsFromUpdatedCache, selectedFilterType);

                                ((MainActivity) activity).hideProgressBar();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Activity activity = getActivity();
                                if (activity == null)
                                    return;

                                Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                                ((MainActivity) activity).hideProgressBar();
                            }
                        });
                    } else {
                        User.Servicer selectedServicer = (User.Servicer) servicerSpinner.getSelectedItem();
                        installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), selectedServicer.getTech_obj_guid(), selectedBucket, currentDateTimeStamp, latitude, longitude, new Callback<Jobs>() {
                            @Override
                            public void success(Jobs newJobs, Response response) {
                                jobs = newJobs;
                                Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                                Activity activity = getActivity();
                                if (activity == null)
                                    return;

                                Utility.updateOfflineJobsCache(getActivity(), newJobs, user);
                                // Display the most recent data in the jobsListView
                                ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                                formatJobsForListing(jobsFromUpdatedCache, selectedFilterType);

                                setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                                ((MainActivity) activity).hideProgressBar();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Activity activity = getActivity();
                                if (activity == null)
                                    return;

                                Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                                ((MainActivity) activity).hideProgressBar();
                            }
                        });
                    }
                } else {
                    installsAPI.refreshJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), user.getTech_obj_guid(), selectedBucket, currentDateTimeStamp, latitude, longitude, new Callback<Jobs>() {
                        @Override
                        public void success(Jobs newJobs, Response response) {
                            jobs = newJobs;
                            Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            Utility.updateOfflineJobsCache(getActivity(), newJobs, user);
                            // Display the most recent data in the jobsListView
                            ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                            formatJobsForListing(jobsFromUpdatedCache, selectedFilterType);

                            setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                            ((MainActivity) activity).hideProgressBar();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Activity activity = getActivity();
                            if (activity == null)
                                return;

                            Utility.showAlertDialogWithMessageResource(activity, R.string.job_search_fail_message);
                            ((MainActivity) activity).hideProgressBar();
                        }
                    });
                }
            } else {
                // Offline, the cached jobs are listed under the location filter with no position
                // applied, since none can be sent.
                Jobs newJobs = Utility.recallOfflineJobsCache(getActivity(), user);
                if (newJobs != null) {
                    jobs = newJobs;
                    Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                    ArrayList<Jobs.Job> jobsFromUpdatedCache = new ArrayList<>(Arrays.asList(newJobs.getJobs()));
                    formatJobsForListing(jobsFromUpdatedCache, selectedFilterType);

                    Activity currentActivity = getActivity();
                    if (currentActivity == null)
                        return;

                    setEquipmentPickupButtonEnabled(pickupJobsAreListedForToday());

                    ((MainActivity) currentActivity).hideProgressBar();
                } else {
                    // No connection and nothing cached: alert and hide the progress bar, leaving
                    // the cleared list empty.
                    Utility.showAlertDialogWithMessageResource(getActivity(), R.string.job_search_fail_message);
                    ((MainActivity) getActivity()).hideProgressBar();
                }
            }
        }

        // Provider status changes are not acted on; only onLocationChanged does any work.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * A tap checks, in order: whether today's section holds only its header, whether any of
     * today's jobs is still at the EnRoute step (the route must be started first), and whether any
     * of today's jobs is at the Pickup step. Only when all pass does it open
     * EquipmentPickUpFragment in the jobs container, with a back-stack entry so Back returns here.
     */
    private void initializeEquipmentPickUpButton(Button equipmentPickUpButton) {
        equipmentPickUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no jobs are scheduled for today, notify user that there are no jobs today
                if (todaysJobs != null && todaysJobs.size() == 1)
                    Utility.showAlertDialogWithMessageResource(mContext, R.string.no_jobs_today_msg);

                    // Prompt the users to enter their Start Route Trip time if any jobs scheduled for today are still marked En Route/Not Started
                else if (haveEnRouteJobsScheduledForToday())
                    Utility.showAlertDialogWithMessageResource(mContext, R.string.job_list_route_not_started_error_msg);
                    // Notify the users that they have no pick up jobs
                else if (!havePickupJobsScheduledForToday())
                    Utility.showAlertDialogWithMessageResource(mContext, R.string.job_list_no_pickup);
                else {
                    // Proceed to Equipment Pickup Fragment
                    EquipmentPickUpFragment equipmentPickUpFragment = new EquipmentPickUpFragment();

                    // Replace our JobsFragment with our EquipmentPickUpFragment
                    Bundle args = JobListFragment.this.getArguments();

                    // The same bundle object this fragment was given is changed and passed on, so
                    // the new keys also appear in this fragment's own arguments.
                    args.putString("caller_key", JOB_LIST_FRAGMENT);
                    // The current jobs are written to shared preferences so the pickup screen can
                    // read them through the "JobsBundleKey" entry.
                    Utility.updateSharedPrefsJobsBundleCache(getContext(), jobs);
                    args.putString("JobsBundleKey", "JobsBundleKey");
                    equipmentPickUpFragment.setArguments(args);
                    // Adding the current time in milliseconds gives each transaction its own tag
                    // and back-stack name, even when the pickup screen is opened more than once.
                    String backStackStateName = EquipmentPickUpFragment.class.getSimpleName() + System.currentTimeMillis();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.jobs_fragment_container, equipmentPickUpFragment, backStackStateName)
                            .addToBackStack(backStackStateName)
                            .commit();
                }

            }
        });
    }

    /**
     * Ignores taps while an update run is in progress, otherwise sets the guard, shows the
     * progress bar and starts the updates. This RestAdapter has no logging set, unlike the fetch
     * paths.
     */
    private void initStartRouteButton(Button startRouteButton) {
        startRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpdatingEnRouteJobs)
                    return;
                isUpdatingEnRouteJobs = true;

                ((MainActivity) mContext).showProgressBar();

                RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Utility.getApiEndpoint()).build();
                InstallsAPI installsAPI = adapter.create(InstallsAPI.class);
                performUpdateCall(installsAPI);
            }
        });
    }

    /**
     * Per tap: EnRoute jobs attempted (sent or queued offline) and server replies reporting
     * success; onUpdateComplete compares the two.
     */
    int startRouteUpdateCount = 0;
    int startRouteUpdateSuccessCount = 0;

    /**
     * Walks today's section and, for each job at the EnRoute step that is not already offline,
     * counts one attempt and either sends an "Update" to EnRoute or, with no connection, queues
     * the same update offline. Example: two online EnRoute jobs take the counter from 1 to 3;
     * dropping the extra count leaves 2, so the progress bar stays until both callbacks have
     * brought it to 0 and onUpdateComplete runs. With one job and no connection, the counter goes
     * 1, 2, 1, 0, so the guard clears and the bar hides without a summary.
     */
    private void performUpdateCall(final InstallsAPI installsAPI) {
        // This counter starts at one extra to hold the count open while the loop is still sending
        // requests. Without it, an early callback could see zero and finish before the later
        // EnRoute jobs were even counted. Each tap counts its attempts and successes from zero.
        numberOfItemsToUpdate++;
        startRouteUpdateCount = 0;
        startRouteUpdateSuccessCount = 0;
        for (JobItem entry : todaysJobs) {
            if (entry.isSection()) continue;

            final JobEntryItem item = (JobEntryItem) entry;
            if (item.getJob() == null) continue;

            final Jobs.Job todaysJob = item.getJob();
            final String step = todaysJob.getSteps().getCurrent_open_step();


            // Jobs already marked offline are skipped, since their update is already queued.
            if (step != null && step.equals("EnRoute") && !todaysJob.getStatus().getIsOffline()) {
                numberOfItemsToUpdate++;

                startRouteUpdateCount++;
                if (Utility.isInternetAvailable(mContext)) {
                    Utility.resendAllFailedSubmissionsInBackground(mContext, user);
                    // Sends the job's order GUID, the user's GUID, the current timestamp, step
                    // "EnRoute", issue "no_issues" and three empty fields.
                    installsAPI.updateJob("Update", todaysJob.getOrd_obj_guid(),
                            user.getUsr_obj_guid(), Utility.getTimestamp(), "EnRoute",
                            "no_issues", "", "", "", new Callback<UpdateResponse>() {
                                @Override
                                public void success(UpdateResponse updateResponse, Response response) {
                                    numberOfItemsToUpdate--;
                                    // Both outcomes release the job's count; only a response
                                    // reporting success raises the success count, so an
                                    // unsuccessful reply is counted as a failure in the summary.
                                    if (updateResponse.getSuccess()) {
                                        startRouteUpdateSuccessCount++;
                                        if (numberOfItemsToUpdate == 0)
                                            onUpdateComplete();
                                    } else {
                                        if (numberOfItemsToUpdate == 0)
                                            onUpdateComplete();
                                    }
                                }

                                // When the network call fails, the same update is queued as an
                                // offline submission so it can be resent later. The job is also
                                // marked offline, in the cache and in the list, so the list does
                                // not offer the step again.
                                @Override
                                public void failure(RetrofitError error) {
                                    numberOfItemsToUpdate--;
                                    // Store the update so it is submitted later when an internet connection is available
                                    // Generate managed job string
                                    String jobUpdateStr = Utility.generateJobUpdateString("Update", todaysJob.getOrd_obj_guid(),
                                            user.getUsr_obj_guid(), Utility.getTimestamp(), "EnRoute",
                                            "no_issues", "", "", "");
                                    // Add managed job update to Shared Preferences
                                    Utility.addToStoredOfflineSubmissions(mContext, user, "job_update", jobUpdateStr);

                                    // Mark the job offline, in the list and in the offline jobs cache, so its step is not offered again
                                    Utility.updateJobInOfflineJobsCacheToComplete(mContext, todaysJob, user);

                                    // One alert is shown for each job that fails and is queued
                                    // offline.
                                    Utility.showAlertDialogWithMessageResource(mContext, R.string.notification_of_job_placed_in_offline_status);
                                    if (numberOfItemsToUpdate == 0)
                                        onUpdateComplete();
                                }


                            });
                } else {

                    // With no connection, the update is queued directly instead of attempting a
                    // request. It uses the same fields as the online call, so a later resend is
                    // identical. No callback follows, so the job settles its count here.
                    numberOfItemsToUpdate--;
                    String jobUpdateStr = Utility.generateJobUpdateString("Update", todaysJob.getOrd_obj_guid(),
                            user.getUsr_obj_guid(), Utility.getTimestamp(), "EnRoute",
                            "no_issues", "", "", "");
                    Utility.addToStoredOfflineSubmissions(mContext, user, "job_update", jobUpdateStr);

                    // Mark the job offline, in the list and in the offline jobs cache, so its step is not offered again
                    Utility.updateJobInOfflineJobsCacheToComplete(mContext, todaysJob, user);

                    Utility.showAlertDialogWithMessageResource(mContext, R.string.notification_of_job_placed_in_offline_status);
                }
            }
        }

        // This drops the extra count taken at entry. If no requests are still pending, the loop
        // saw no online EnRoute jobs: the progress bar is hidden and the guard cleared.
        numberOfItemsToUpdate--;
        if (numberOfItemsToUpdate == 0) {
            isUpdatingEnRouteJobs = false;
            ((MainActivity) mContext).hideProgressBar();
        }
    }

    /**
     * Clears the guard, asks MainActivity to load jobs again, then reports by comparing counts.
     * Example: three attempts with one success gives "Failed to start route for 2 jobs, but
     * succeeded in starting route for 1 jobs."; a job queued offline counts as an attempt without
     * success.
     */
    private void onUpdateComplete() {
        isUpdatingEnRouteJobs = false;
        ((MainActivity) mContext).retrieveJobs();
        if (startRouteUpdateSuccessCount == 0) {
            // All update calls failed
            Utility.showAlertDialogWithMessageResource(mContext, R.string.job_list_start_route_failure);
        } else if (startRouteUpdateSuccessCount == startRouteUpdateCount) {
            // All update calls succeeded
            Utility.showAlertDialogWithMessageResource(mContext, R.string.job_list_start_route_success);
        } else {
            // Only some of the update calls succeeded
            Utility.showAlertDialogWithMessage(mContext, "Failed to start route for " + (startRouteUpdateCount - startRouteUpdateSuccessCount) + " jobs, but succeeded in starting route for " + startRouteUpdateSuccessCount + " jobs.");
        }
    }

    /**
     * Returns true unless fewer of today's jobs have EnRoute complete than are listed today.
     * Example: 3 listed and 3 complete gives 3 < 3 false, so true; with no jobs, 0 < 0 is false,
     * so also true.
     */
    public Boolean shouldDisableStartRouteButton() {
        Boolean shouldDisable = true;
        if (calculateJobsEnRouteTotal() < calculateTodaysJobsCount()) {
            shouldDisable = false;
        }
        return shouldDisable;
    }

    /**
     * Counts entries with a job until the row after the second header, so in the Scheduled view
     * only the Today section is counted. Example: rows Today header, job, job, Tomorrow header,
     * job; the header raises the section count to 2 and the next row ends the loop with a total of
     * 2. In single-section views every job row is counted.
     */
    private int calculateTodaysJobsCount() {
        int todaysJobsTotal = 0;
        int sectionCount = 0;
        for (JobItem item : jobsBySection) {
            if (sectionCount > 1) break;
            if (!item.isSection()) {
                JobEntryItem entry = (JobEntryItem) item;
                if (entry.getJob() != null) todaysJobsTotal++;
            } else sectionCount++;
        }
        return todaysJobsTotal;
    }

    /**
     * Uses the same section stop as calculateTodaysJobsCount but counts only jobs whose steps
     * report EnRoute complete.
     */
    private int calculateJobsEnRouteTotal() {
        int jobsEnRouteTotal = 0;
        int sectionCount = 0;
        for (JobItem item : jobsBySection) {
            if (sectionCount > 1) break;
            if (!item.isSection()) {
                JobEntryItem entry = (JobEntryItem) item;
                Jobs.Job job = entry.getJob();
                if (job != null && job.getSteps().getEnroute_complete())
                    jobsEnRouteTotal++;
            } else sectionCount++;
        }

        return jobsEnRouteTotal;
    }

    /**
     * onCreate raises spinnerCount once on a fresh creation; the listener ignores that many
     * selection events, so the event the spinner fires when its adapter is first set does not
     * start a fetch. spinnerInitializedCount counts the events already ignored.
     */
    private int spinnerCount = 0;
    private int spinnerInitializedCount = 0;

    /**
     * Puts a prompt entry at index 0 ahead of the user's servicers. Choosing it loads all jobs;
     * choosing a servicer loads that technician's jobs. Either way the Scheduled view is rebuilt
     * and highlighted. The listener is set before the adapter so the first selection event is
     * counted by the skip logic.
     */
    private void initServicerSpinner(View rootView) {
        servicerSpinner = (Spinner) rootView.findViewById(R.id.servicerSpinner);
        List<User.Servicer> servicers = Arrays.asList(user.getServicers());
        List<User.Servicer> servicerList = new ArrayList<>(servicers);
        // The prompt is recognised by position 0 in the filter methods and by its trimmed name in
        // this listener.
        servicerList.add(0, new User.Servicer("0", "0", SERVICER_SPINNER_PROMPT, ""));
        ServicerSpinnerArrayAdapter adapter = new ServicerSpinnerArrayAdapter(mContext,
                android.R.layout.simple_spinner_item, servicerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        servicerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the selection event fired during setup; every later event starts a load.
                if (spinnerInitializedCount < spinnerCount) {
                    spinnerInitializedCount++;
                    return;
                }

                ((MainActivity) mContext).showProgressBar();

                User.Servicer selectedServicer = (User.Servicer) parent.getSelectedItem();

                if (Utility.isInternetAvailable(mContext)) {
                    Utility.resendAllFailedSubmissionsInBackground(mContext, user);
                    RestAdapter adapter = new RestAdapter.Builder()
                            .setEndpoint(Utility.getApiEndpoint())
                            .setLog(new AndroidLog("JobListFragment"))
                            .setLogLevel(RestAdapter.LogLevel.FULL)
                            .build();
                    InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

                    // A selection whose name equals the prompt text loads all jobs with no
                    // technician GUID.
                    if (selectedServicer.getFormattedName().trim().equals(SERVICER_SPINNER_PROMPT)) {
                        installsAPI.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), new Callback<Jobs>() {
                            @Override
                            public void success(Jobs newJobs, Response response) {
                                jobs = newJobs;
                                Utility.convertJobsToLocalTime(Arrays.asList(jobs.getJobs()));
                                Utility.updateOfflineJobsCache(mContext, jobs, user);
                                ArrayList<Jobs.Job> jobsListArray = new ArrayList<Jobs.Job>(Arrays.asList(jobs.getJobs()));
                                formatJobsForListing(jobsListArray, FILTER_TYPE_SCHEDULED);

                                if (scheduledButton == null)
                                    return;

                                highlightBucketButton(scheduledButton);

                                Activity activity = mContext;
                                if (activity == null)
                                    return;

                                ((MainActivity) activity).hideProgressBar();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Activity activity = mContext;
                                if (activity == null)
                                    return;

                                Utility.showAlertDialogWithMessageResource(activity, R.string.failed_job_retrieval_message);
                            }
                        });
                    } else {
                        installsAPI.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), selectedServicer.getTech_obj_guid(), new Callback<Jobs>() {
                            @Override
                            public void success(Jobs newJobs, Response response) {
                                jobs = newJobs;
                                Activity activity = mContext;
                                if (activity == null)
                                    return;

                                Utility.convertJobsToLocalTime(Arrays.asList(jobs.getJobs()));
                                Utility.updateOfflineJobsCache(mContext, jobs, user);
                                ArrayList<Jobs.Job> jobsListArray = new ArrayList<Jobs.Job>(Arrays.asList(jobs.getJobs()));
                                formatJobsForListing(jobsListArray, FILTER_TYPE_SCHEDULED);
                                if (scheduledButton == null)
                                    return;

                                highlightBucketButton(scheduledButton);
                                ((MainActivity) activity).hideProgressBar();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Activity activity = mContext;
                                if (activity == null)
                                    return;

                                Utility.showAlertDialogWithMessageResource(activity, R.string.failed_job_retrieval_message);
                            }
                        });
                    }
                } else {
                    // Offline, the cache replaces the list whichever servicer was chosen, since
                    // the cache is not split by servicer here.
                    Jobs newJobs = Utility.recallOfflineJobsCache(mContext, user);
                    if (newJobs != null) {
                        jobs = newJobs;
                        Utility.convertJobsToLocalTime(Arrays.asList(newJobs.getJobs()));
                        ArrayList<Jobs.Job> jobsListArray = new ArrayList<Jobs.Job>(Arrays.asList(jobs.getJobs()));
                        formatJobsForListing(jobsListArray, FILTER_TYPE_SCHEDULED);

                        if (scheduledButton == null)
                            return;

                        highlightBucketButton(scheduledButton);
                        Activity activity = mContext;
                        if (activity == null)
                            return;

                        ((MainActivity) activity).hideProgressBar();
                    } else {
                        Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_job_retrieval_message);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }


        });

        servicerSpinner.setAdapter(adapter);
    }

    /**
     * Called only when setHasOptionsMenu(true) was set in onCreate; this fragment then receives
     * every query change from the search box.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_jobs, menu);

        MenuItem searchItem = menu.findItem(R.id.jobs_fragment_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Listen for query text changes on the search bar
        searchView.setOnQueryTextListener(this);

        searchView.setQueryHint(getActivity().getString(R.string.jobs_search_query_hint));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter filters its rows on each keystroke; returning true marks the change as
        // handled.
        jobsArrayAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets the SearchView do its default action on submit, since filtering has
        // already happened as the text changed.
        return false;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        // Find out which item in the list was clicked
        JobItem item = jobsArrayAdapter.getItem(position); // Be sure we're using jobsArrayAdapter's getItem() since it is valid
        // Section headers and placeholder rows, which have no job, do nothing when tapped.
        if (!item.isSection()) {
            JobEntryItem entryItem = (JobEntryItem) item;
            if (entryItem.getJob() != null)
                jobsFragment.onItemSelected(entryItem);
        }
    }



    /**
     * Back presses passed to this handler by MainActivity are ignored by this fragment.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Does nothing before the button exists, for example during the list build in onCreate.
     * Enabling sets green; disabling sets pastel green with white text, and the text colour is not
     * changed on enable.
     */
    private void setEquipmentPickupButtonEnabled(boolean enable) {
        if (equipmentPickUpButton == null)
            return;

        if (enable) {

            equipmentPickUpButton.setEnabled(true);
            equipmentPickUpButton.setBackgroundColor(getResources().getColor(R.color.installs_green, null));
        } else {
            equipmentPickUpButton.setEnabled(false);
            equipmentPickUpButton.setBackgroundColor(getResources().getColor(R.color.installs_pastel_green, null));
            equipmentPickUpButton.setTextColor(Color.WHITE);
        }
    }


    @Override
    public void onDestroy() {
        // Clear the static instance reference when the fragment is destroyed
        sInstance = null;
        super.onDestroy();

    }

    /**
     * Asks for whichever of fine and coarse location are not yet granted, through the fragment so
     * the answer comes back to this fragment's onRequestPermissionsResult. Returns true when both
     * are already granted, with no request made.
     */
    private boolean checkAndRequestPermissions() {
        int fineLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions( listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), Utility.REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * If either location permission is granted, the location search that asked is run again using
     * the saved bucket, filter type and company flag. On a denial nothing more happens; the
     * progress bar was already hidden before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant of either location permission, the location search that asked is run again.
        if (requestCode == Utility.REQUEST_ID_MULTIPLE_PERMISSIONS.intValue() && grantResults.length > 0) {
            boolean granted = false;
            // permissions and grantResults are paired by index, so each result is read against the
            // permission at the same position.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e("msg", "coarse location granted");
                        granted = true;
                    }
                } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e("msg", "location granted");
                        granted = true;
                    }
                }
            }
            if (granted)
                searchLocationBasedJobsForUsers(selectedBucket, selectedFilterType, selectedIsCompanyUser);
        }
    }
}
