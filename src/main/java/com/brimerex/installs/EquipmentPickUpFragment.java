/*
 * Builds the pick-up list for the signed-in user from the shared-preference caches. It picks the
 * jobs, groups them by store in the order each store first appears, and flattens the groups into
 * heading and job rows. Those rows and the user go to EquipmentPickUpArrayAdapter inside a
 * RecyclerView. The list is built once in each onCreateView, so it reflects the caches as they
 * stand when the view is created.
 */
package com.brimerex.installs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.JobSectionItem;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The equipment pick-up screen: jobs grouped under one heading per store, each with its Pickup
 * step controls. Opened from the job list (today's jobs) or from the job detail (its job), as the
 * "caller_key" argument says.
 */
public class EquipmentPickUpFragment extends Fragment {

    private View rootView;
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.equipment_pickup_fragment, container, false);

        // Both the arrow and its label pop the activity's back stack, returning to whichever
        // screen added this one.
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        };
        rootView.findViewById(R.id.backButton).setOnClickListener(back);
        rootView.findViewById(R.id.backButtonText).setOnClickListener(back);

        user = Utility.recallUserFromSharedPrefsForBundle(getContext());

        List<Jobs.Job> jobs = new ArrayList<>();
        // Any caller other than the job detail, including a missing key, gets the today filter;
        // the arguments bundle itself must be set, since it is read without a null check.
        String caller = getArguments().getString("caller_key");
        if (JobDetailFragment.JOB_DETAIL_FRAGMENT.equals(caller)) {
            jobs.add(Utility.recallCurrentJobFromSharedPrefsForBundle(getContext()));
        } else {
            for (Jobs.Job job : Utility.recallJobsFromSharedPrefsForBundle(getContext()).getJobs()) {
                if (job.getAppointment().isToday()) {
                    jobs.add(job);
                }
            }
        }

        // One heading per store, followed by that store's jobs
        Map<String, List<Jobs.Job>> jobsByStore = new LinkedHashMap<>();
        // A LinkedHashMap keeps stores in the order their first job appears: jobs for stores 7, 3,
        // 7 give heading 7 with two jobs, then heading 3 with one.
        for (Jobs.Job job : jobs) {
            if (!jobsByStore.containsKey(job.getStore_id())) {
                jobsByStore.put(job.getStore_id(), new ArrayList<Jobs.Job>());
            }
            jobsByStore.get(job.getStore_id()).add(job);
        }
        ArrayList<JobItem> items = new ArrayList<>();
        for (Map.Entry<String, List<Jobs.Job>> store : jobsByStore.entrySet()) {
            // The heading's address comes from the store's first job; every group holds at least
            // one job, because a group is only created just before a job is added to it.
            items.add(new JobSectionItem("Store " + store.getKey(), store.getValue().get(0).getFormattedStoreAddress()));
            for (Jobs.Job job : store.getValue()) {
                items.add(new JobEntryItem(job));
            }
        }

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.equipmentPickUpRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The resource argument is 0, and the cached user is handed over separately right after
        // construction.
        EquipmentPickUpArrayAdapter adapter = new EquipmentPickUpArrayAdapter(getActivity(), 0, items);
        adapter.setUser(user);
        recyclerView.setAdapter(adapter);

        return rootView;
    }
}
