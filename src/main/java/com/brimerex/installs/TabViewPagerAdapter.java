package com.brimerex.installs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;

import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Forms;

/**
 * Pager adapter for the four main tabs: jobs, map, calendar and chat. The tab count and titles
 * come from the titles array, so adding a tab means adding a title and a branch in getItem.
 */
public class TabViewPagerAdapter extends FragmentStatePagerAdapter {
    public final static String TAB_VIEW_PAGER_ADAPTER = "TabViewPagerAdapter";

    public final static String ALL_JOBS_FOR_DATE_BUNDLE_KEY = "AllJobsForDateBundleKey";//Used to indicated whether the jobs should be displayed for the current date
    public final static String JOB_BUNDLE_KEY = "CurrentJob";   //Used as a key to identify the Current job selected for the JobDetailFragment
    public final static String STATUS_BUNDLE_KEY = "Status";    //Used as a key to identify the status of the Installs from either an archive or schedule
    public final static String SOURCE_BUNDLE_KEY = "Source";    //Used as a key to identify the source of JobDetaiFragment from either an archive or schedule
    public final static String USER_BUNDLE_KEY = "UserBundle";  // Used as a key to identify the User object information
    public final static String JOBS_BUNDLE_KEY = "JobsBundleKey";   //Used as a key to identify the Jobs object information
    /* Forms Section
    -----------------------------------------
     */
    public final static String FORMS_BUNDLE_KEY = "FormsBundle";  // Used as a key to identify the Forms object information
    public final static String FORM_BUNDLE_KEY = "CurrentForm";    //Used as a key to identify the Current form

    static SparseArray<Fragment> registeredFragments = new SparseArray<>();
    public static String currentPage = "jobs";
    public Context mcontext;
    public User user;
    public Forms forms;
    public Jobs jobs;
    CharSequence[] titles;
    JobsFragment jobsFragment;
    MapFragment mapFragment;
    CalendarFragment calendarFragment;
    Fragment blankFragment;
    ChatWebView chat;
    JobDetailFragment jobDetailFragment = new JobDetailFragment();
    static boolean isstopScroll = false;
    FragmentManager fragmentManager;

    public TabViewPagerAdapter(FragmentManager fm, Context c, User user, Jobs jobs) {
        super(fm);
        this.mcontext = c;

        titles = new CharSequence[4];
        titles[0] = mcontext.getResources().getText(R.string.jobs_tab);
        titles[1] = mcontext.getResources().getText(R.string.maps_tab);
        titles[2] = mcontext.getResources().getText(R.string.calendar_tab);
        titles[3] = mcontext.getResources().getText(R.string.chat);

        this.user = user;
        this.jobs = jobs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        Bundle b = new Bundle();
        // The user and jobs objects are written to shared preferences before the bundle is built;
        // the bundle carries only the key names, so fragments must read the real data from that
        // cache.
        Utility.updateSharedPrefsJobsBundleCache(mcontext, jobs);
        Utility.updateSharedPrefsUserBundleCache(mcontext, user);
        // The value stored is the key string itself, not the serialized user, which keeps the
        // bundle small whatever the size of the data.
        b.putString(USER_BUNDLE_KEY, USER_BUNDLE_KEY);
        b.putString(JOBS_BUNDLE_KEY, JOBS_BUNDLE_KEY);
        Utility.printLongTextToLog(b.toString());

        if (position == 0) {
            Log.e("position", "position" + position);
            // Each tab reuses one fragment instance per adapter, so setArguments is called again
            // on an existing fragment whenever the pager asks for the item.
            if (jobsFragment == null)
                jobsFragment = new JobsFragment();
            jobsFragment.setArguments(b);
            fragment = jobsFragment;
        } else if (position == 1) {
            // Only the map tab gets this flag, telling it to show every job for the date.
            b.putBoolean(ALL_JOBS_FOR_DATE_BUNDLE_KEY, true);
            if (mapFragment == null)
                mapFragment = new MapFragment();
            mapFragment.setArguments(b);
            fragment = mapFragment;
        } else if (position == 2) {
            if (calendarFragment == null)
                calendarFragment = new CalendarFragment();
            calendarFragment.setArguments(b);
            fragment = calendarFragment;
        } else if (position == 3) {
            // The chat tab currently shows an empty plain Fragment rather than the chat field.
            if (blankFragment == null)
                blankFragment = new Fragment();
            blankFragment.setArguments(b);
            fragment = blankFragment;
        }
        // Stays null for any position outside 0 to 3.
        return fragment;
    }


    /**
     * Returns POSITION_NONE so the pager recreates the fragments whenever the adapter is notified.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Returns the fragment named by the newest back stack entry of the hosting activity, or null
     * when the back stack is empty or lookup fails. The context must be a FragmentActivity;
     * otherwise the cast throws and null is returned.
     */
    public Fragment getTopFragment() {
        try {
            if (((FragmentActivity) mcontext).getSupportFragmentManager().getBackStackEntryCount() == 0)
                return null;

            // The back stack entry name is used as the fragment tag, so fragments must be added
            // with the same string for name and tag.
            String fragTag = ((FragmentActivity) mcontext).getSupportFragmentManager().getBackStackEntryAt(((FragmentActivity) mcontext).getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Log.e("((FragmentActivity)", ((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentByTag(fragTag) + "");
            return (((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentByTag(fragTag));

        } catch (Exception e) {
            Log.e("crashhhhhhhhhh", "");
            e.printStackTrace();
            return null;


        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be 0 to 3 or this throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

}
