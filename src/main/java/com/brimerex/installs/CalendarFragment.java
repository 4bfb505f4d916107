/*
 * Hosts the calendar tab: onCreate recalls the user when the arguments carry "UserBundle", and
 * onCreateView empties the child back stack and adds a new CalendarDetailFragment with the same
 * arguments under a timestamped tag. As that fragment's Callbacks, onItemSelected opens a
 * JobDetailFragment for the picked job. The job and user travel through shared-preference caches,
 * while the bundles carry only marker strings.
 */
package com.brimerex.installs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

public class CalendarFragment extends Fragment implements JobListFragment.Callbacks {

    public static final String CALENDAR_FRAGMENT = "CalendarFragment";
    /**
     * Static flag set to true whenever a job detail is opened; nothing here resets it.
     */
    public static boolean saveFragment = false;

    private View rootView;

    public Activity mContext;
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("UserBundle")) {
                user = Utility.recallUserFromSharedPrefsForBundle(getContext());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.calendar_tab, container, false);

        mContext = getActivity();

        CalendarDetailFragment calendarDetailFragment = new CalendarDetailFragment();
        calendarDetailFragment.setArguments(getArguments());

        // The timestamp makes each tag and back-stack name distinct across recreations.
        String calendarDetailTag = CalendarDetailFragment.CALENDAR_DETAIL_FRAGMENT + System.currentTimeMillis();

        FragmentManager fragmentManager = getChildFragmentManager();
        // Emptying the back stack first leaves only the newly added detail fragment on it.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction
                .add(R.id.calendar_fragment_container, calendarDetailFragment, calendarDetailTag)
                .addToBackStack(calendarDetailTag)
                .commit();

        return rootView;
    }

    @Override
    public void onItemSelected(JobEntryItem jobEntryItem) {
        JobDetailFragment jobDetailFragment = new JobDetailFragment();
        Bundle bundle = new Bundle();

        // The job itself is stored in shared preferences; the bundle only holds a marker key the
        // detail fragment checks for.
        Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), jobEntryItem.getJob());
        bundle.putString("CurrentJob", "CurrentJob");

        Utility.updateSharedPrefsUserBundleCache(getContext(), user);
        bundle.putString("UserBundle", "UserBundle");

        jobDetailFragment.setArguments(bundle);

        String jobDetailTag = "JobDetailFragment" + System.currentTimeMillis();
        saveFragment = true;

        try {
            // Added through the activity's fragment manager on top of the calendar container and
            // put on the back stack, so Back removes it; a commit refused with
            // IllegalStateException is logged and the detail is not shown.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.calendar_fragment_container, jobDetailFragment, jobDetailTag)
                    .addToBackStack(jobDetailTag)
                    .commit();
        } catch (IllegalStateException ise) {
            Log.d("Exception: ", "Illegal State Exception | CalendarFragment | onItemSelected");
            Log.d("Exception: ", ise.getLocalizedMessage());
        }
    }
}
