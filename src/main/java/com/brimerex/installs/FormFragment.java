package com.brimerex.installs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Form;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The form screen the forms selector opens: the form of the "CurrentForm" cache for the job of the
 * "CurrentJob" cache, rendered by EquipmentPickUpArrayAdapter.ProductInformationForm, and saved
 * to the server with SubmitForms.
 */
public class FormFragment extends Fragment implements MainActivity.BackPressHandler {

    public Jobs.Job currentJob;
    public User currentUser;
    public Form currentForm;
    public Activity mContext;
    private String source;
    private View rootView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the source so a recreated screen passes the same one to validateForm.
        outState.putString("Source", source);
    }

    /**
     * Left empty, like the other screens; the activity pops the back stack.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three come from caches written before this screen was opened.
        currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(getContext());
        currentUser = Utility.recallUserFromSharedPrefsForBundle(getContext());
        currentForm = Utility.recallCurrentFormFromSharedPrefsForBundle(getContext());
        // Saved state takes priority over the arguments. With neither, source stays null.
        if (savedInstanceState != null) {
            source = savedInstanceState.getString("Source");
        } else if (getArguments() != null) {
            source = getArguments().getString("Source");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        // This adapter has no rows; it only supplies the form renderer.
        EquipmentPickUpArrayAdapter formAdapter = new EquipmentPickUpArrayAdapter(getActivity(), 0, new ArrayList<JobItem>());
        // The form is inflated with the container it is added to, so it keeps its full size
        formAdapter.container = container;
        rootView = formAdapter.new ProductInformationForm().displayFragment(inflater, currentForm.toGson(), currentJob);
        // The screen is added over the selector, so it covers it and takes its touches
        rootView.setClickable(true);
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        final Button saveButton = (Button) rootView.findViewById(R.id.saveFormButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap cannot send the form twice. It
                // comes back only after a server refusal, or through validateForm when fields are
                // blank.
                saveButton.setEnabled(false);
                saveButton.setAlpha(0.5f);
                // The name the renderer saved the answers under (see displayFragment)
                String prefsName = currentForm.getFormId() + "-" + currentForm.getFormVersion() + "-" + currentUser.getUsr_obj_guid() + "-" + currentJob.getJob_number() + "equipment_pickup";
                // On failure validateForm marks the blank fields, alerts and turns the button back on
                if (Form.validateForm(rootView, currentJob, currentForm, FormFragment.this, prefsName, source, saveButton)) {
                    submitForm(Form.buildSubmission(FormFragment.this, currentForm, currentUser, currentJob, prefsName), saveButton);
                }
            }
        });

        return rootView;
    }

    private void submitForm(final String submission, final Button saveButton) {
        // When offline, the form is queued without any request being made.
        if (!Utility.isInternetAvailable(mContext)) {
            queueOffline(submission);
            return;
        }
        ((MainActivity) mContext).showProgressBar();
        new RestAdapter.Builder().setEndpoint(Utility.getApiEndpoint()).build().create(InstallsAPI.class)
                .submitForms("SubmitForms", submission, new Callback<UpdateResponse>() {
                    @Override
                    public void success(UpdateResponse updateResponse, Response response) {
                        ((MainActivity) mContext).hideProgressBar();
                        // On a refusal the screen stays open with its answers, and the button is
                        // turned back on so the form can be sent again.
                        if (updateResponse.getSuccess()) {
                            mContext.onBackPressed();
                        } else {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            Utility.showAlertDialogWithMessage(mContext, updateResponse.getMessage());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ((MainActivity) mContext).hideProgressBar();
                        // A network failure is handled like being offline: the form is queued and
                        // the screen is left.
                        queueOffline(submission);
                    }
                });
    }

    // Keeps the form to be sent again once the device is back online, then goes back
    private void queueOffline(String submission) {
        Utility.addToStoredOfflineSubmissions(mContext, currentUser, "form_submission", submission);
        Utility.showAlertDialogWithMessageResource(mContext, R.string.notification_of_job_placed_in_offline_status);
        mContext.onBackPressed();
    }
}
