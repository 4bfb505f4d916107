/*
 * Loads the user cached at sign-in and fetches that user's jobs, from the server when a network is
 * up and from the user's offline cache otherwise, then shows them through a TabViewPagerAdapter on
 * a four-page pager. The static TabViewPagerAdapter.currentPage tracks the selected tab, and the
 * static progressBar is shown and hidden around each load. A back press reaches the top fragment
 * first when it implements BackPressHandler. Camera and gallery results are routed by static flags
 * on JobPhotosFragment, JobDetailOnSiteFragment and EquipmentPickUpArrayAdapter to that
 * component's current instance.
 */
package com.brimerex.installs;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The launcher: the Jobs, Maps, Calendar and Chat tabs for the user that sign-in cached, and the
 * activity through which back presses and camera or gallery results reach the screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it refers to the bar of the most recently created activity, and showProgressBar
     * and hideProgressBar act on that bar.
     */
    public static ProgressBar progressBar;
    /**
     * Tab keys in pager order: a page index picks its key, and the array length sets how many
     * pages are kept alive.
     */
    private static final String[] PAGES = {"jobs", "maps", "calendar", "chat"};

    private ViewPager viewPager;
    private TabViewPagerAdapter tabViewPagerAdapter;
    private User user;

    /**
     * A screen that wants to hear of a back press before the back stack pops.
     */
    public interface BackPressHandler {
        void onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Every tab stays alive, since screens opened from a tab are added to that tab's container.
        viewPager.setOffscreenPageLimit(PAGES.length - 1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPage is static and shared, so other screens can read which tab is
                // showing.
                TabViewPagerAdapter.currentPage = PAGES[position];
            }
        });
        // Set by hand for the first tab, because the listener only hears page changes made after
        // this point.
        TabViewPagerAdapter.currentPage = PAGES[0];

        // This call also records the user's GUID in Utility, and retrieveJobs calls methods on
        // this user, so a user must have been cached at sign-in.
        user = Utility.recallUserFromSharedPrefsForBundle(this);
        retrieveJobs();
    }

    /**
     * Loads the user's jobs (from the offline cache when offline) and shows them in the tabs.
     */
    public void retrieveJobs() {
        // The bar stays up until showJobs or one of the failure branches hides it.
        showProgressBar();
        if (Utility.isInternetAvailable(this)) {
            // Queued offline submissions go out on their own thread, and the fetch below does not
            // wait for them.
            Utility.resendAllFailedSubmissionsInBackground(this, user);
            InstallsAPI installsAPI = new RestAdapter.Builder().setEndpoint(Utility.getApiEndpoint()).build().create(InstallsAPI.class);
            Callback<Jobs> callback = new Callback<Jobs>() {
                @Override
                public void success(Jobs jobs, Response response) {
                    // The display windows are filled before caching, so the offline cache also
                    // holds the local times.
                    Utility.convertJobsToLocalTime(Arrays.asList(jobs.getJobs()));
                    Utility.updateOfflineJobsCache(MainActivity.this, jobs, user);
                    showJobs(jobs);
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressBar();
                    Utility.showAlertDialogWithMessageResource(MainActivity.this, R.string.failed_job_retrieval_message);
                }
            };
            // Service-company users search without a technician GUID, and all other users search
            // with their own.
            if (user.isServiceCompany()) {
                installsAPI.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), callback);
            } else {
                installsAPI.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), user.getTech_obj_guid(), callback);
            }
        } else {
            // With no network, this is the last job list fetched for this user, and converting its
            // windows again recomputes the same values.
            Jobs jobs = Utility.recallOfflineJobsCache(this, user);
            if (jobs != null) {
                Utility.convertJobsToLocalTime(Arrays.asList(jobs.getJobs()));
                showJobs(jobs);
            } else {
                hideProgressBar();
                Utility.showAlertDialogWithMessageResource(this, R.string.failed_job_retrieval_message);
            }
        }
    }

    private void showJobs(Jobs jobs) {
        // The adapter is built only once, and later loads swap its jobs and notify it instead of
        // replacing the pager's adapter.
        if (tabViewPagerAdapter == null) {
            tabViewPagerAdapter = new TabViewPagerAdapter(getSupportFragmentManager(), this, user, jobs);
            viewPager.setAdapter(tabViewPagerAdapter);
        } else {
            tabViewPagerAdapter.jobs = jobs;
            tabViewPagerAdapter.notifyDataSetChanged();
        }
        hideProgressBar();
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The largest power of two that keeps both sides at least as large as asked.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Halves while both halved sides still reach the request, e.g. a 3000x4000 image asked for
        // at 800x1000: at 2 it is 1500x2000 and still big enough, so the loop continues; at 4 it
        // would be 750x1000, and 750 < 800, so the result is 2.
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    @Override
    public void onBackPressed() {
        // Before the first load there is no adapter, so there is no fragment to notify.
        Fragment topFragment = tabViewPagerAdapter == null ? null : tabViewPagerAdapter.getTopFragment();
        if (topFragment instanceof BackPressHandler) {
            ((BackPressHandler) topFragment).onBackPressed();
        }
        // The normal back behaviour follows in every case, after any handler has run.
        super.onBackPressed();
    }

    /**
     * Camera and gallery results come back here; the flag that the asking screen set says where
     * they go.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request started from a support fragment carries the fragment's index in the upper
        // bits, so only the low 16 bits, the code the screen itself passed, are forwarded.
        int request = requestCode & 0xffff;
        // The first group with a flag set takes the result. Its flags are cleared before
        // forwarding so the next result is not sent to the same place, and the result is dropped
        // if that component has no current instance.
        if (JobPhotosFragment.isfromJobdetailcamera || JobPhotosFragment.isfromJobdetailgallery) {
            JobPhotosFragment.isfromJobdetailcamera = false;
            JobPhotosFragment.isfromJobdetailgallery = false;
            if (JobPhotosFragment.getInstance() != null) JobPhotosFragment.getInstance().onactivityResult(request, resultCode, data);
        } else if (JobDetailOnSiteFragment.isfromonsite || JobDetailOnSiteFragment.isfromJobdetail) {
            JobDetailOnSiteFragment.isfromonsite = false;
            JobDetailOnSiteFragment.isfromJobdetail = false;
            if (JobDetailOnSiteFragment.getInstance() != null) JobDetailOnSiteFragment.getInstance().onactivityResult(request, resultCode, data);
        } else if (EquipmentPickUpArrayAdapter.isfromFormAdapter) {
            EquipmentPickUpArrayAdapter.isfromFormAdapter = false;
            if (EquipmentPickUpArrayAdapter.getInstance() != null) EquipmentPickUpArrayAdapter.getInstance().onactivityResult(request, resultCode, data);
        }
    }
}
