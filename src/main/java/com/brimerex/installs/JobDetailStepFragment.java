/*
 * Base for the step screens. onCreate loads the job and user from the shared-preference caches,
 * and onCreateView binds the common fields, sets the title and breadcrumb, then calls
 * initializeStep. The submit button calls submitStep, which subclasses finish with sendUpdate.
 * That posts the update online or queues it, and both paths end by going back to the job detail.
 */
package com.brimerex.installs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;

/**
 * A breadcrumb step screen of the job detail (PreCall, Complete, Take Note) on one layout: each
 * step shows the rows it needs and sends its update the way JobDetailOnSiteFragment does.
 */
public abstract class JobDetailStepFragment extends Fragment implements MainActivity.BackPressHandler {

    protected View rootView;
    protected Jobs.Job currentJob;
    protected User currentUser;
    public Activity mContext;
    protected EditText etStepPhone;
    protected EditText etStepEta;
    protected EditText etStepNote;
    protected Spinner stepStatusSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caches are read only on first creation and only when the caller set the "CurrentJob"
        // argument; onCreateView reads currentJob, so every subclass depends on this load.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null && args.containsKey("CurrentJob")) {
                currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(getContext());
                currentUser = Utility.recallUserFromSharedPrefsForBundle(getContext());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows a subclass needs are made visible through showRow after this inflation; showRow
        // never hides one.
        rootView = inflater.inflate(R.layout.job_detail_step_fragment, container, false);
        mContext = getActivity();
        rootView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        etStepPhone = (EditText) rootView.findViewById(R.id.etStepPhone);
        etStepEta = (EditText) rootView.findViewById(R.id.etStepEta);
        etStepNote = (EditText) rootView.findViewById(R.id.etStepNote);
        stepStatusSpinner = (Spinner) rootView.findViewById(R.id.stepStatusSpinner);
        ((TextView) rootView.findViewById(R.id.tvStepTitle)).setText(getStepTitle());
        ((JobDetailBreadcrumbView) rootView.findViewById(R.id.jobDetailStepBreadcrumbView)).setCurrentStep(currentJob.getSteps().getCurrent_open_step());
        // Runs after every field reference above is bound, so a subclass can fill the fields here.
        initializeStep();
        ((Button) rootView.findViewById(R.id.stepSubmitButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStep();
            }
        });
        return rootView;
    }

    protected abstract String getStepTitle();

    /** Shows the rows this step needs and fills them. */
    protected abstract void initializeStep();

    /** Checks the fields and sends the step's update. */
    protected abstract void submitStep();

    /**
     * Looks the row up in this screen's view, so it works only after onCreateView has inflated it.
     */
    protected void showRow(int rowId) {
        rootView.findViewById(rowId).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the update; success goes back and refreshes the detail, a refusal shows the server's
     * message, and offline or on a network failure the update is queued.
     */
    protected void sendUpdate(final String processStep, final String status, final String phoneNumber, final String eta, final String notes) {
        ((MainActivity) mContext).showProgressBar();
        // Offline goes straight to the queue, which also hides the progress bar shown just above.
        if (!Utility.isInternetAvailable(mContext)) {
            queueUpdate(processStep, status, phoneNumber, eta, notes);
            return;
        }
        // Each online update also starts a background resend of the stored offline submissions.
        Utility.resendAllFailedSubmissionsInBackground(mContext, currentUser);
        InstallsAPI api = new RestAdapter.Builder()
                .setEndpoint(Utility.getApiEndpoint())
                .setLog(new AndroidLog("JobDetailStepFragment"))
                .build()
                .create(InstallsAPI.class);
        api.updateJob("Update", currentJob.getOrd_obj_guid(), currentUser.getUsr_obj_guid(), Utility.getTimestamp(),
                processStep, status, phoneNumber, eta, notes, new Callback<UpdateResponse>() {
                    @Override
                    public void success(UpdateResponse updateResponse, Response response) {
                        if (mContext == null) return;
                        ((MainActivity) mContext).hideProgressBar();
                        // A refusal leaves the user on the screen with the server's message, so
                        // the fields can be changed and sent again.
                        if (updateResponse.getSuccess()) {
                            goBackToJobDetail();
                        } else {
                            Utility.showAlertDialogWithMessage(mContext, updateResponse.getMessage());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (mContext == null) return;
                        // A network failure is handled like being offline: the same values are
                        // queued.
                        queueUpdate(processStep, status, phoneNumber, eta, notes);
                    }
                });
    }

    private void queueUpdate(String processStep, String status, String phoneNumber, String eta, String notes) {
        ((MainActivity) mContext).hideProgressBar();
        // The queued string carries the same request name, GUIDs, a fresh timestamp and the step
        // fields as the online call.
        String submissionString = Utility.generateJobUpdateString("Update", currentJob.getOrd_obj_guid(),
                currentUser.getUsr_obj_guid(), Utility.getTimestamp(), processStep, status, phoneNumber, eta, notes);
        Utility.addToStoredOfflineSubmissions(mContext, currentUser, "job_update", submissionString);
        Utility.updateJobInOfflineJobsCacheToComplete(mContext, currentJob, currentUser);
        Utility.showAlertDialogWithMessageResource(mContext, R.string.notification_of_job_placed_in_offline_status);
        goBackToJobDetail();
    }

    private void goBackToJobDetail() {
        Activity activity = mContext;
        ((MainActivity) activity).onBackPressed();
        // The detail is refreshed only when the back stack still has entries after the pop.
        if (((FragmentActivity) activity).getSupportFragmentManager().getBackStackEntryCount() > 0) {
            JobDetailFragment.refreshJobDetail();
        }
    }

    /** Left empty, like the other step screens. */
    @Override
    public void onBackPressed() {
    }
}
