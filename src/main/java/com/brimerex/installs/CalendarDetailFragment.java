/*
 * Shows a calendar and a job list, where days that have jobs are highlighted and the list holds
 * the jobs of one date and, for non-technicians, of one chosen technician. onCreate recalls the
 * user and cached jobs and installs the calendar child fragment, and onCreateView builds the
 * technician spinner. Each onResume calls refreshCalendarAndListViews, which loads jobs from the
 * server or the offline cache and hands them through the private populate overload into the public
 * one, together with the current spinner choice and date. That public method, also called by the
 * spinner listener, rebuilds both the calendar marks and the list. Clicking a job entry forwards
 * it to the parent fragment's Callbacks.
 */
package com.brimerex.installs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.roomorama.caldroid.CaldroidFragment;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("ResourceType")
public class CalendarDetailFragment extends ListFragment {

    /**
     * Tag prefix; CalendarFragment appends a timestamp to it when adding this fragment.
     */
    public static final String CALENDAR_DETAIL_FRAGMENT = "CalendarDetailFragment";
    /**
     * Text of the placeholder first spinner entry; the populate method treats it as "no technician
     * filter".
     */
    public static final String SERVICER_SPINNER_PROMPT = "Pick a Technician";
    /**
     * Set in the constructor and cleared in that fragment's onDestroy, so getInstance returns null
     * once the newest fragment is destroyed.
     */
    private static CalendarDetailFragment sInstance;

    /**
     * Calendar child fragment whose date colour maps are cleared and refilled by every populate
     * call, so it must be set before populate runs.
     */
    private CaldroidFragment fragment;
    /**
     * The parent fragment, cast in onCreate; a parent that does not implement Callbacks makes that
     * cast throw.
     */
    private JobListFragment.Callbacks calendarFragment;
    private JobsArrayAdapter jobsArrayAdapter;
    private ListView jobsListView;
    private View rootView;
    Jobs jobs;
    List<Jobs.Job> jobList;
    User user;
    /**
     * Produces the two-digit month, two-digit day and four-digit year form that schedule dates are
     * compared against.
     */
    final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");

    public Activity mContext;
    /**
     * Date whose jobs the list shows; the private populate overload sets it to the current time
     * when it is still null.
     */
    protected Date date;

    /*****
     * Tells this class which technician was last selected from the
     * servicer spinner list.
     */
    private String selectedTechnician = "";

    public static CalendarDetailFragment getInstance() {

        return sInstance;
    }

    public CalendarDetailFragment() {
        // Each construction overwrites the shared instance, so getInstance returns the most
        // recently created fragment.
        sInstance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendarFragment = (JobListFragment.Callbacks) getParentFragment();

        // Setup runs only on a fresh create; after a restore the user is recalled, the job list
        // starts empty until refreshed and the restored calendar fragment is used again.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("UserBundle")) {
                    user = Utility.recallUserFromSharedPrefsForBundle(getContext());
                    jobs = Utility.recallJobsFromSharedPrefsForBundle(getContext());

                    jobList = new ArrayList<>();
                    // Copied into a mutable list so it can be sorted with the jobs' natural
                    // ordering.
                    jobList.addAll(Arrays.asList(jobs.getJobs()));
                    Collections.sort(jobList);
                }
            }

            FragmentManager fm = getChildFragmentManager();
            // Empties the child back stack before the calendar container is looked up and filled.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // An existing calendar in the container is reused; otherwise a new
            // CustomCaldroidFragment is created.
            fragment = (CaldroidFragment) fm.findFragmentById(R.id.calendar_container);
            if (fragment == null) {
                fragment = new CustomCaldroidFragment();
            }

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.calendar_container, fragment).commit();
        } else {
            user = Utility.recallUserFromSharedPrefsForBundle(getContext());
            jobList = new ArrayList<>();
            // The calendar restored by the child fragment manager is found again by its container
            // id.
            fragment = (CaldroidFragment) getChildFragmentManager().findFragmentById(R.id.calendar_container);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.calendar_detail_layout, container, false);

        mContext = getActivity();

        // android.R.id.list is the list this ListFragment manages, so onListItemClick receives its
        // clicks.
        jobsListView = (ListView) rootView.findViewById(android.R.id.list);

        if (user != null) {
            // Technicians get no spinner; the list filter below also ignores the technician for
            // them.
            if (user.isTechnician()) {
                LinearLayout servicerSpinnerContainer = (LinearLayout) rootView.findViewById(R.id.servicerSpinnerContainer);
                servicerSpinnerContainer.setVisibility(View.GONE);
            } else {

                Spinner servicerSpinner = (Spinner) rootView.findViewById(R.id.servicerSpinner);
                List<User.Servicer> servicersWithPrompt = new ArrayList<>(Arrays.asList(user.getServicers()));
                // A placeholder servicer carrying the prompt text sits at index 0, so the spinner
                // opens on it.
                servicersWithPrompt.add(0, new User.Servicer("0", "0", CalendarDetailFragment.SERVICER_SPINNER_PROMPT, ""));
                ServicerSpinnerArrayAdapter servicerSpinnerArrayAdapter = new ServicerSpinnerArrayAdapter(mContext, android.R.layout.simple_spinner_item, servicersWithPrompt);

                servicerSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                servicerSpinner.setAdapter(servicerSpinnerArrayAdapter);
                servicerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner's own first selection, of the prompt already shown, keeps
                        // the day's list. A pick passes an empty date string, which leaves the job
                        // list cleared while the calendar highlights this technician's days.
                        String selectedTechnician = parent.getItemAtPosition(position).toString();
                        if (selectedTechnician.equals(getSelectedTechnician())) return;
                        populateCalendarAndListViews(selectedTechnician, "");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
            }
        }

        return rootView;
    }


    public String getSelectedTechnician() {
        return selectedTechnician;
    }

    /**
     * Also replaces jobsArrayAdapter with an empty one, so later clicks find no items.
     */
    public void clearListView() {
        ArrayList<JobItem> jobItems = new ArrayList<>();

        jobsArrayAdapter = new JobsArrayAdapter(mContext, R.layout.job_listitem, jobItems);
        jobsListView.setAdapter(jobsArrayAdapter);
    }

    /*****
     * When online, fetches the jobs from the server, caches them for offline use and
     * refreshes the calendar and list view with them. When offline, the calendar and
     * list view are refreshed from the offline jobs cache instead.
     */
    public void refreshCalendarAndListViews() {
        if (Utility.isInternetAvailable(mContext)) {
            // Previously failed submissions are resent before the fresh job fetch.
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);

            ((MainActivity) mContext).showProgressBar();
            // Removes the current rows so stale jobs are not shown while the request runs.
            jobsListView.setAdapter(null);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .build();
            InstallsAPI installsAPI = restAdapter.create(InstallsAPI.class);

            // Service companies search by user and installer guids only; other users also send
            // their technician guid.
            if (user.isServiceCompany()) {
                installsAPI.searchJobs("Search", user.getUsr_obj_guid(),
                        user.getInst_obj_guid(), new Callback<Jobs>() {
                            @Override
                            public void success(Jobs jobs, Response response) {
                                List<Jobs.Job> jobList = Arrays.asList(jobs.getJobs());
                                // Arrays.asList wraps the array, so converting these jobs converts
                                // the ones inside jobs before they are cached and displayed.
                                Utility.convertJobsToLocalTime(jobList);
                                Utility.updateOfflineJobsCache(mContext, jobs, user);

                                populateCalendarAndListViews(jobs);
                                // Guards against a context that is null when the callback arrives.
                                if (mContext != null) {
                                    ((MainActivity) mContext).hideProgressBar();
                                }
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // On failure only the progress bar is hidden; the list keeps the
                                // null adapter set before the request.
                                if (mContext != null) {
                                    ((MainActivity) mContext).hideProgressBar();
                                }
                            }
                        });
            } else {
                installsAPI.searchJobs("Search", user.getUsr_obj_guid(),
                        user.getInst_obj_guid(),
                        user.getTech_obj_guid(),
                        new Callback<Jobs>() {
                            @Override
                            public void success(Jobs jobs, Response response) {
                                List<Jobs.Job> jobList = Arrays.asList(jobs.getJobs());
                                Utility.convertJobsToLocalTime(jobList);
                                Utility.updateOfflineJobsCache(mContext, jobs, user);

                                populateCalendarAndListViews(jobs);
                                if (mContext != null) {
                                    ((MainActivity) mContext).hideProgressBar();
                                }
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                if (mContext != null) {
                                    ((MainActivity) mContext).hideProgressBar();
                                }
                            }
                        });
            }

        } else {
            // Offline path reads the last cached jobs for this user; a null cache only hides the
            // progress bar.
            Jobs jobs = Utility.recallOfflineJobsCache(mContext, user);
            if (jobs != null) {
                List<Jobs.Job> jobList = Arrays.asList(jobs.getJobs());
                Utility.convertJobsToLocalTime(jobList);

                populateCalendarAndListViews(jobs);
                if (mContext != null) {
                    ((MainActivity) mContext).hideProgressBar();
                }
            } else {
                if (mContext != null) {
                    ((MainActivity) mContext).hideProgressBar();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Jobs are reloaded every time the fragment resumes.
        refreshCalendarAndListViews();
    }

    /*****
     * Priority populate method that accepts a jobs object from
     * the server and populates the calendar and list view with
     * live data.
     *
     * @param jobs The jobs object returned by the server.
     */
    private void populateCalendarAndListViews(Jobs jobs) {
        // Replaces the list rather than appending, so a null jobs object or null array leaves no
        // jobs.
        this.jobList = new ArrayList<Jobs.Job>();

        Spinner servicerSpinner = (Spinner) rootView.findViewById(R.id.servicerSpinner);
        String selectedTechnician;

        // The spinner is null only when the layout has none; a hidden container still returns it.
        if (servicerSpinner == null) {
            selectedTechnician = "";
        } else {
            Object selected = servicerSpinner.getSelectedItem();
            selectedTechnician = (selected != null) ? selected.toString() : "";
        }

        if (jobs != null) {
            Jobs.Job[] jobsArray = jobs.getJobs();
            if (jobsArray != null) {
                jobList.addAll(Arrays.asList(jobsArray));

                Collections.sort(jobList);
            }
        }

        // With no chosen date the list shows today's jobs.
        if (date == null) {
            date = new Date();
        }

        // For example, day 7 of month 3 formats to a string starting with "03-07-", matching
        // schedule dates stored in the same form.
        String dateString = formatter.format(date);

        populateCalendarAndListViews(selectedTechnician, dateString);
    }

    /*****
     * This method populates the calendar and the list view with the jobs
     * filtered by the selected tech and the selected date.
     *
     * @param selectedTechnician The selected technician as seen by the user.
     * @param dateString         The selected date as seen by the user.
     */
    public void populateCalendarAndListViews(String selectedTechnician, String dateString) {
        // The stored field maps the prompt to an empty string, while the parameter keeps the
        // prompt for the filters below.
        if (selectedTechnician.equals(CalendarDetailFragment.SERVICER_SPINNER_PROMPT)) {
            this.selectedTechnician = "";
        } else {
            this.selectedTechnician = selectedTechnician;
        }

        // The days marked for the previous choice are unmarked first.
        fragment.getBackgroundForDateTimeMap().clear();
        fragment.getTextColorForDateTimeMap().clear();
        if (jobList != null && jobList.size() > 0) {
            for (Jobs.Job theJob : jobList) {
                // An empty string or the prompt marks every job's day; any other name marks only
                // that technician's days.
                if (!selectedTechnician.isEmpty()
                        && !selectedTechnician.trim().toLowerCase().equals(SERVICER_SPINNER_PROMPT.toLowerCase())) {
                    if (!theJob.getTech().equals(selectedTechnician)) {
                        continue;
                    }
                }

                // Parsing with a ParsePosition returns null on bad input instead of throwing.
                DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                ParsePosition pp = new ParsePosition(0);
                Date date = dateFormat.parse(theJob.getAppointment().getSchedule_date(), pp);

                // Each job day gets a blue background and white text.
                fragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.installs_blue, null)), date);
                fragment.setTextColorForDate(R.color.white, date);
            }
        }

        // The spinner listener passes an empty date string, which leaves the list cleared.
        if (dateString.isEmpty()) {
            clearListView();
        } else {
            ArrayList<Jobs.Job> todayJobsFilteredList = new ArrayList<>();
            ArrayList<JobItem> jobItems = new ArrayList<>();

            for (Jobs.Job theJob : jobList) {
                boolean isSelectedDate = theJob.getAppointment().getSchedule_date().equals(dateString);
                // Unlike the calendar loop, an empty technician string is not "all" here: only the
                // prompt text, or a technician user, disables the technician match.
                boolean isNotFilterByTech = selectedTechnician.trim().toLowerCase().equals(SERVICER_SPINNER_PROMPT.toLowerCase());
                boolean isSelectedTech = theJob.getTech().equals(selectedTechnician);

                if (user.isTechnician()) {
                    isNotFilterByTech = true;
                    isSelectedTech = true;
                }

                // For example, with the prompt selected and two jobs on the date, both are listed;
                // choosing one technician keeps only that technician's job.
                if ((isNotFilterByTech || isSelectedTech) && isSelectedDate) {
                    todayJobsFilteredList.add(theJob);
                }
            }

            for (Jobs.Job job : todayJobsFilteredList) {
                jobItems.add(new JobEntryItem(job));
            }

            if (!todayJobsFilteredList.isEmpty()) {
                try {
                    jobsArrayAdapter = new JobsArrayAdapter(mContext, R.layout.job_listitem, jobItems);
                    jobsListView.setAdapter(jobsArrayAdapter);
                } catch (NullPointerException npe) {
                    Log.d("Exception: ", "Null Pointer Exception | CalendarDetailFragment | populateCalendarAndListViews");
                    Log.d("Exception: ", npe.getLocalizedMessage());
                }
            } else {
                // A one-string placeholder adapter; onListItemClick ignores its clicks because it
                // is not jobsArrayAdapter.
                ArrayList<String> emptyStringList = new ArrayList<>();
                emptyStringList.add("No jobs available for this date");

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, emptyStringList);
                jobsListView.setAdapter(arrayAdapter);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list may be showing the "no jobs" placeholder instead of the jobs adapter
        if (jobsArrayAdapter == null || l.getAdapter() != jobsArrayAdapter) {
            return;
        }

        JobItem item = jobsArrayAdapter.getItem(position);

        if (item == null) {
            return;
        }

        // Section headers are skipped; only entries holding a job reach the parent.
        if (!item.isSection()) {
            JobEntryItem jobEntryItem = (JobEntryItem) item;

            if (jobEntryItem.getJob() != null) {
                calendarFragment.onItemSelected(jobEntryItem);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared instance only if it still points here, so a newer fragment stays
        // reachable.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }
}
