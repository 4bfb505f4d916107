/*
 * Hosts the job list inside the Jobs tab and, as its callbacks target, opens a JobDetailFragment
 * for the picked job by caching the job and user and adding the detail over the list on the
 * activity's back stack.
 */
package com.brimerex.installs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

/**
 * The Jobs tab: hosts JobListFragment as a child and opens job details when a job is picked.
 */
public class JobsFragment extends Fragment implements JobListFragment.Callbacks {

    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The user is read from the cache only when the "UserBundle" argument is present, and
        // stays null otherwise, which onItemSelected then passes on to the user cache.
        if (args != null && args.containsKey("UserBundle")) {
            user = Utility.recallUserFromSharedPrefsForBundle(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.jobs_tab, container, false);
        // When the pager recreates this tab, the list restored with it goes first, so the new list
        // is the one JobListFragment.getInstance() returns.
        Fragment restoredList = getChildFragmentManager().findFragmentById(R.id.jobs_fragment_container);
        if (restoredList != null) getChildFragmentManager().beginTransaction().remove(restoredList).commitNow();
        JobListFragment jobListFragment = new JobListFragment();
        // The list gets this tab's own arguments, so it sees the same marker keys.
        jobListFragment.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(R.id.jobs_fragment_container, jobListFragment, JobListFragment.JOB_LIST_FRAGMENT).commit();
        return rootView;
    }

    @Override
    public void onItemSelected(JobEntryItem entry) {
        JobDetailFragment newFragment = new JobDetailFragment();
        Bundle args = new Bundle();
        // Job and user travel through the shared-preference caches; the arguments only carry
        // marker strings telling the detail to read them.
        Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), entry.getJob());
        args.putString("CurrentJob", "CurrentJob");
        Utility.updateSharedPrefsUserBundleCache(getContext(), user);
        args.putString("UserBundle", "UserBundle");
        newFragment.setArguments(args);
        // The time suffix gives each opened detail its own tag and back-stack entry, so opening
        // several jobs in turn stacks them.
        String fragmentName = JobDetailFragment.JOB_DETAIL_FRAGMENT + System.currentTimeMillis();
        // Using add rather than replace keeps the list in the container beneath the detail, and a
        // back press pops the detail off.
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.jobs_fragment_container, newFragment, fragmentName).addToBackStack(fragmentName).commit();
    }
}
