/*
 * Hosts a MapDetailFragment as a child in its map_fragment_container and passes its own arguments
 * on to it, so the child reads the same mode flags. It is the Callbacks parent the child casts to.
 * When a job entry is clicked, it stores the job and user in the shared-preference caches and adds
 * a JobDetailFragment to that container on the activity's back stack.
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

public class MapFragment extends Fragment implements JobListFragment.Callbacks {

    public static final String MAP_FRAGMENT = "MapFragment";

    private View rootView;
    /**
     * Loaded only when the UserBundle key is present; otherwise it stays null and is cached as
     * null in onItemSelected.
     */
    User user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("UserBundle")) {
            user = Utility.recallUserFromSharedPrefsForBundle(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.map_tab, container, false);
        MapDetailFragment fragment = new MapDetailFragment();
        fragment.setArguments(getArguments());
        // A child the child fragment manager restored, e.g. after a rotation, is kept rather than
        // joined by another.
        if (getChildFragmentManager().findFragmentById(R.id.map_fragment_container) == null)
            getChildFragmentManager().beginTransaction().add(R.id.map_fragment_container, fragment).commit();

        return rootView;
    }

    @Override
    public void onItemSelected(JobEntryItem entry) {
        JobDetailFragment  newFragment = new JobDetailFragment();
        Bundle args = new Bundle();
        // The job and user travel through shared preferences. The arguments carry only marker keys
        // that tell the detail fragment to read those caches.
        Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), entry.getJob());
        args.putString("CurrentJob", "CurrentJob");
        Utility.updateSharedPrefsUserBundleCache(getContext(), user);
        args.putString("UserBundle", "UserBundle");
        newFragment.setArguments(args);
        // The time suffix gives each detail screen its own tag and back-stack entry name, so
        // opening several in a row does not clash.
        String fragmentName = "JobDetailFragment" + System.currentTimeMillis();
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.map_fragment_container, newFragment, fragmentName).addToBackStack(fragmentName).commit();
    }
}
