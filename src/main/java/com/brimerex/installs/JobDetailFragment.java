/*
 * Shows one job's details (header, customer, address, phones, status, schedule, SKUs,
 * instructions) and drives the job's step workflow from that screen. onCreate restores the job,
 * forms and user from shared-preference caches when the arguments carry a "CurrentJob" marker, and
 * onCreateView fills the views and shows either the service-company accept/reject panel or the
 * breadcrumb panel. The breadcrumb, skip and accept/reject actions post updateJob requests through
 * Retrofit; when skip or en-route cannot reach the server, the update is queued as an offline
 * submission instead. After a successful update, the static refreshJobDetail reaches the live
 * instance through sInstance, re-fetches the job list (or the offline cache), swaps in the
 * matching job and re-runs updateFragment. updateFragment sets the step label and listeners, then
 * disables buttons for future appointments, step exceptions and offline status.
 */
package com.brimerex.installs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Forms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;

/**
 * A fragment for a single job that also acts as a MainActivity.BackPressHandler, so the activity
 * can hand back presses to it; only one instance at a time is reachable through the static
 * sInstance.
 */
public class JobDetailFragment extends Fragment
        implements MainActivity.BackPressHandler{
    /**
     * Restored from the shared-preference cache in onCreate; its guid is used in the preferences
     * name, in every API call and in the queued offline submissions, and isServiceCompany picks
     * the panel and the search scope.
     */
    private User user;
    /**
     * Null when the arguments lack the "CurrentJob" marker, in which case onCreateView bails out
     * early; updateCurrentJob(Jobs) later replaces it with the server or cache copy that has the
     * same ord_obj_guid.
     */
    protected Jobs.Job currentJob;
    /**
     * Passed as "caller_key" to EquipmentPickUpFragment so that fragment can tell this screen
     * opened it.
     */
    public static final String JOB_DETAIL_FRAGMENT = "JobDetailFragment";
    public static final String PHOTO_FILE_BUNDLE_KEY = "photoFilePath";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the fragment being
     * destroyed, so refreshJobDetail always targets the newest live fragment or nothing.
     */
    private static JobDetailFragment sInstance;
    /**
     * These four views are bound only when the accept/reject panel is shown, and
     * sendDataForBreadcrumbAcceptJobStep reads the checkboxes, so that method depends on that
     * panel having been set up.
     */
    private CheckBox acceptJobCheckBox;
    private CheckBox rejectJobCheckBox;
    private EditText rejectJobReasonEditText;
    private Button submitButton;

    public static boolean isjobphotos = false;
   public static boolean isfromCamera = false;
    public static boolean isfromGallery = false;
    public static boolean isfromJobPhotos = false;
    public static boolean isrequirePhotos = false;
    private Forms currentForms;
    /**
     * Static, so it holds the camera icon from the most recently created view, whichever fragment
     * created it.
     */
    public static ImageView detailCamera = null;

    public static final int SIGNATURE_REQUEST = 1000;
    public static final int REQUEST_IMAGE_CAPTURE = 1001;
    public static final int PICK_IMAGE = 1002;
    public static boolean isfromJobdetailcamera=false;
    public static boolean isfromJobdetailgallery=false;
    ProgressBar progressBar;
    LinearLayout jobPhotosLayout;
    /**
     * The hosting activity, captured in onCreateView; the network callbacks cast it to
     * MainActivity and FragmentActivity to drive the progress bar and the back stack.
     */
    public Activity mContext;
    ImageButton back;
    public static boolean isrequiredVisible = false;
    public static boolean isjobphotos_recycler = false;
    LinearLayout ll_jobdetails;
    LinearLayout ll_photo;
    LinearLayout ll_requiredpictures;
    /**
     * The id of this fragment's own container inside its layout, so the step, note, map and photo
     * fragments opened here are placed over this screen's content.
     */
    Integer containerId;
    RelativeLayout jobDetailFragmentContainer;
    RelativeLayout rlphotodetail;
    public Jobs jobs_required_pictures;
    public RecyclerView recyclerView;
    View rootView;
    ImageView imageViewEnlarge;
    RelativeLayout rl_fullview;
    HashMap<Integer, ArrayList<String>> hdphotosmap = new HashMap<Integer, ArrayList<String>>();
    HashMap<Integer, ArrayList<String>> thumbnailUrlsMap = new HashMap<Integer, ArrayList<String>>();
    LinearLayout headerContainer;
    SharedPreferences sharedPref;
    /**
     * Name of the per-user, per-job preferences file; for user guid "U1" and job number "J9" it is
     * "U1-J9jobdetailPhotos".
     */
    String savedFormDataKey;
    SharedPreferences.Editor editor;

    /**
     * The public no-argument constructor lets the framework recreate the fragment; every input
     * arrives through the arguments and the shared-preference caches instead.
     */
    public JobDetailFragment() {
        // onCreate, not the constructor, records this as the single live instance, so a newer
        // JobDetailFragment replaces any older one and static callers such as refreshJobDetail act
        // only on the most recently created fragment, not on one built but never shown.
    }
    /**
     * Returns null before any onCreate has run and after the newest instance has been destroyed,
     * so callers must check for null.
     */
    public static JobDetailFragment getInstance() {
        return sInstance;
    }


    /**
     * Restores this fragment's job, forms and user, and registers it as the live instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the argument check, so a fragment created without job
        // arguments still becomes the instance that refreshJobDetail targets.
        sInstance = this;

        // State is loaded on a first creation and again on recreation from a saved state, where
        // the arguments are kept and the cached job is still there.
        Bundle args = getArguments();
        if (args == null || ! args.containsKey("CurrentJob"))
            return;

        // The "CurrentJob" argument is only a marker; the job itself is read from the
        // shared-preference cache that the opening screen wrote through
        // updateSharedPrefsCurrentJobBundleCache, as the click handlers here do for the screens
        // they open.
        currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(getContext());
        currentForms = Utility.recallFormsFromSharedPrefsForBundle(getContext());
        user = Utility.recallUserFromSharedPrefsForBundle(getContext());
    }

    /**
     * Builds the whole detail screen from currentJob and user, wires every button, and picks the
     * accept/reject panel or the breadcrumb panel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated first so that a view can be returned even when there is no job to
        // show.
        rootView = inflater.inflate(R.layout.job_detail_fragment, container, false);

        mContext = getActivity();

        // Without a job, this runs this fragment's own back handling, which only refreshes the
        // current tab page, and then returns the empty layout.
        if (currentJob == null) {
            onBackPressed();
            return rootView;
        }

        // Every transaction opened from this screen targets this id, so new fragments go into the
        // container inside this fragment's layout.
        containerId = R.id.jobDetailFragmentContainer;
        jobDetailFragmentContainer= (RelativeLayout) rootView.findViewById(R.id.jobDetailFragmentContainer);
        rlphotodetail = (RelativeLayout) rootView.findViewById(R.id.rlphotodetail);
        imageViewEnlarge= (ImageView) rootView.findViewById(R.id.imageViewEnlarge);
        rl_fullview=(RelativeLayout)rootView.findViewById(R.id.rl_fullview);
        ll_jobdetails=(LinearLayout)rootView.findViewById(R.id.ll_jobdetails);
        ll_requiredpictures=(LinearLayout)rootView.findViewById(R.id.ll_requiredpictures);

        headerContainer= (LinearLayout) rootView.findViewById(R.id.headerContainer);
        // An empty listener makes the header clickable, so taps on it are consumed here and do not
        // reach the views beneath it; the full-view overlay below works the same way.
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rl_fullview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        ///////////shared prefrence////////
        savedFormDataKey = user.getUsr_obj_guid()+ "-"+currentJob.getJob_number()+"jobdetailPhotos";
        // The file name depends on user and currentJob, so both must be non-null at this point;
        // the editor is created once and kept for later writes.
        sharedPref = mContext.getSharedPreferences(savedFormDataKey,Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        back= (ImageButton) rootView.findViewById(R.id.backButton);
        // The back arrow goes through the activity's back handling, not directly through this
        // fragment's onBackPressed.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.onBackPressed();
            }
        });

        // The header reads "<window start> - <window end> <customer name>"; each part sits in its
        // own try block, so a missing appointment still leaves the customer name and the other way
        // round.
        StringBuilder headerWindowStringBuilder = new StringBuilder();
        TextView tvTabHeader = (TextView) rootView.findViewById(R.id.tvTabHeader);
        try {
            headerWindowStringBuilder.append(currentJob.getAppointment().getWindowStartToDisplay() +
                                            " - " + currentJob.getAppointment().getWindowEndToDisplay());
            headerWindowStringBuilder.append(" ");
        } catch (NullPointerException e) {
            Log.d("Exception: ", "Null Pointer Exception | JobDetailFragment onCreateView | appointmentWindow setting");
            Log.d("Exception: ", e.getLocalizedMessage());
        }

        try {
            headerWindowStringBuilder.append(currentJob.getCustomer().getFormattedName());
        } catch (NullPointerException e) {
            Log.d("Exception: ", "Null Pointer Exception | JobDetailFragment onCreateView | customerName setting");
            Log.d("Exception: ", e.getLocalizedMessage());
        }

        tvTabHeader.setText(headerWindowStringBuilder.toString());

        TextView tv = (TextView) rootView.findViewById(R.id.jobNumberContent);
        // The remaining rows are filled straight from the job; from here on the code expects the
        // customer, status, appointment, instructions and categories to be present.
        tv.setText(currentJob.getJob_number());

        tv = (TextView) rootView.findViewById(R.id.jobCustomerContent);
        // Unlike the header, this row calls getCustomer without a guard, so it requires a non-null
        // customer.
        tv.setText(currentJob.getCustomer().getFormattedName());

        tv = (TextView) rootView.findViewById(R.id.jobClientNameContent);
        // Client name and client order id are passed through toTitleCase before display.
        tv.setText(Utility.toTitleCase(currentJob.getClient_name()));

        progressBar= (ProgressBar) rootView.findViewById(R.id.progressBar);


        tv = (TextView) rootView.findViewById(R.id.jobClientOrderIDContent);
        tv.setText(Utility.toTitleCase(currentJob.getClient_order_id()));



        // Builds the address text that becomes the tappable link that opens the map.
        StringBuilder stringBuilder = new StringBuilder();
        tv = (TextView) rootView.findViewById(R.id.jobAddressContent);

        ///detail camera
        detailCamera=(ImageView)rootView.findViewById(R.id.detailCamera);


        ////detail camera click
        detailCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Job photos can only be opened online; offline, the same message dialog as the
                // rest of this class is shown and nothing is pushed.
                if (Utility.isInternetAvailable(mContext)) {
                    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    JobPhotosFragment jobPhotosFragment = new JobPhotosFragment();
                    Bundle bundle = new Bundle();
                    // The job and user are written to the shared-preference caches before the
                    // marker strings are put in the bundle, because the photos screen reads the
                    // cached objects, not the bundle values.
                    Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                    bundle.putString("CurrentJob", "CurrentJob");
                    Utility.updateSharedPrefsUserBundleCache(getContext(), user);
                    bundle.putString("UserBundle", "UserBundle");
                    // The timestamp makes the back-stack name unique for each visit, so two visits
                    // never share a name.
                    String id = "JobPhotosFragment" + System.currentTimeMillis();
                    jobPhotosFragment.setArguments(bundle);
                    try {
                        // replace, unlike the add used by the other buttons, removes whatever else
                        // is in the container before JobPhotosFragment is shown; an
                        // IllegalStateException (for example, a commit after the state has been
                        // saved) is only logged.
                        transaction.replace(containerId, jobPhotosFragment).addToBackStack(id).commit();
                    } catch (java.lang.IllegalStateException e) {
                        Log.d("Exception: ", "Illegal State Exception | tvJobAddress onClickListener");
                        Log.d("Exception: ", e.getLocalizedMessage());
                    }

                }

                else {
                    // The dialog comes from this class's own helper, which catches
                    // BadTokenException if the window is already gone.
                    showAlertDialogWithMessage(mContext, "Please check your network connection and try again.");

                }
            }
        });



        stringBuilder.append(currentJob.getCustomer().getFormattedAddress());
        // Shown in blue and underlined so that it reads as a link; a tap opens MapDetailFragment
        // for this single job.
        tv.setText(stringBuilder.toString());
        tv.setTextColor(Color.BLUE);
        tv.setPaintFlags(tv.getPaintFlags() |    Paint.UNDERLINE_TEXT_FLAG);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                MapDetailFragment mapDetailFragment = new MapDetailFragment();
                Bundle bundle = new Bundle();
                Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                bundle.putString("CurrentJob", "CurrentJob");
                Utility.updateSharedPrefsUserBundleCache(getContext(), user);
                bundle.putString("UserBundle", "UserBundle");
                // The map screen receives false for "AllJobsForDateBundleKey", alongside the same
                // cached job and user markers as the photos screen.
                bundle.putBoolean("AllJobsForDateBundleKey", false);
                mapDetailFragment.setArguments(bundle);
                try {
                    // The back-stack entry is unnamed, so it can only be popped in order, not by
                    // name.
                    transaction.replace(containerId, mapDetailFragment).addToBackStack(null).commit();
                } catch (java.lang.IllegalStateException e) {
                    Log.d("Exception: ", "Illegal State Exception | tvJobAddress onClickListener");
                    Log.d("Exception: ", e.getLocalizedMessage());
                }
            }
        });

        tv = (TextView) rootView.findViewById(R.id.jobPhoneContent);
        stringBuilder = new StringBuilder("");
        // Each number adds "Type: \n<number>\n"; a phone type of "mobile" gives "Mobile: " over
        // the formatted number, and the trim when the text is set removes the final newline.
        for (Jobs.Job.Customer.PhoneNumber pn : currentJob.getCustomer().getPhone_numbers()) {
            stringBuilder.append(Utility.toTitleCase(pn.getPhone_type())+
                                    ": \n" +
                                    pn.getFormattedPhone() + "\n");
        }



        // The paperwork button is always enabled, even for offline or non-updateable jobs, because
        // disableUpdateButtons never touches it.
        ImageView paperworkButton = (ImageView) rootView.findViewById(R.id.detailPaperwork);
        paperworkButton.setEnabled(true);
        paperworkButton.setAlpha(1.0f);
        paperworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the static flag before the form selector opens.
                isrequiredVisible = false;
                Fragment fragment = new JobDetailFormSelectorFragment();
                // Reuses this fragment's own argument bundle, which is non-null here because
                // currentJob is only loaded when the arguments carry "CurrentJob"; the "Source"
                // value written into it therefore stays in these arguments for later screens as
                // well.
                Bundle bundle = JobDetailFragment.this.getArguments();
                bundle.putString("Source", "detail");
                Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                bundle.putString("CurrentJob", "CurrentJob");
                fragment.setArguments(bundle);

                try {
                    // add keeps this fragment in the container beneath the selector, and the fixed
                    // tag and back-stack name let the selector be found or popped by name.
                    getActivity().getSupportFragmentManager().beginTransaction().add(containerId, fragment, "JobDetailFormSelectorFragment").addToBackStack("JobDetailFormSelectorFragment").commit();
                } catch (IllegalStateException e) {
                    Log.d("Exception: ", "Illegal State Exception | paperworkButton onClickListener");
                    Log.d("Exception: ", e.getLocalizedMessage());
                }
            }
        });
        tv.setText(stringBuilder.toString().trim());

        tv = (TextView) rootView.findViewById(R.id.jobStatusContent);
        // Shows "<status name> - <comment name>".
        tv.setText(currentJob.getStatus().getStatus_name() + " - " + currentJob.getStatus().getComment_name());

        tv = (TextView) rootView.findViewById(R.id.jobInstallDateContent);
        tv.setText(currentJob.getAppointment().getSchedule_date());

        tv = (TextView) rootView.findViewById(R.id.jobApptWindowContent);
        tv.setText(currentJob.getAppointment().getFormattedWindowToDisplay());

        tv = (TextView) rootView.findViewById(R.id.jobSKUContent);
        tv.setText(currentJob.getFormattedSkus());

        LinearLayout instructionsListLayout = (LinearLayout) rootView.findViewById(R.id.instructions);
        // getInstructions must not return null; each entry is a map whose "key" and "value" become
        // one row such as "Gate : Locked", and an empty array hides the block.
        if (currentJob.getInstructions().length > 0) {
            HashMap[] instructionsArray = currentJob.getInstructions();
            for (int i = 0; i < instructionsArray.length; i++) {
                String iKey = (String) instructionsArray[i].get("key");
                String iValue = (String) instructionsArray[i].get("value");
                TextView tvInstruction = new TextView(mContext);
                tvInstruction.setText(iKey + " : " + iValue);
                tvInstruction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                // getColor with a theme argument exists only from API 23 on.
                tvInstruction.setTextColor(getResources().getColor(R.color.black, null));
                instructionsListLayout.addView(tvInstruction);
            }
        } else {
            instructionsListLayout.setVisibility(View.GONE);
        }

        // A single "new_jobs" category is enough; the loop does not stop early, so duplicate
        // categories make no difference.
        Boolean hasNewJob = false;
        for (String category : currentJob.getCategories()){
            if(category.equals("new_jobs")){
                hasNewJob = true;
            }
        }
        // Service companies see the accept/reject panel for new jobs; everyone else gets the
        // breadcrumb panel, which is the only path that calls updateFragment at creation time.
        if(user.isServiceCompany() && hasNewJob){
            ((LinearLayout)rootView.findViewById(R.id.scRowCheckboxes)).setVisibility(View.VISIBLE);
            ((LinearLayout)rootView.findViewById(R.id.scRowRejectReason)).setVisibility(View.VISIBLE);
            ((LinearLayout)rootView.findViewById(R.id.scRowSubmit)).setVisibility(View.VISIBLE);

            acceptJobCheckBox = (CheckBox) rootView.findViewById(R.id.scAcceptJobCheckBox);
            rejectJobCheckBox = (CheckBox) rootView.findViewById(R.id.scRejectJobCheckBox);
            rejectJobReasonEditText = (EditText) rootView.findViewById(R.id.scRejectReason);
            // The reason field stays hidden until Reject is checked.
            rejectJobReasonEditText.setVisibility(View.GONE);
            submitButton = (Button) rootView.findViewById(R.id.scSubmitButton);

            // Every tap clears the reason; checking Accept unchecks Reject, and unchecking Accept
            // leaves both boxes unchecked, which submit then rejects.
            acceptJobCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectJobReasonEditText.setText("");
                    if(acceptJobCheckBox.isChecked()){
                        rejectJobCheckBox.setChecked(false);
                        rejectJobReasonEditText.setVisibility(View.GONE);
                    }
                }
            });

            // The reason box follows the Reject box, so it is visible exactly while Reject is
            // checked, and it is cleared on every tap, so reasons never carry over between
            // toggles.
            rejectJobCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectJobReasonEditText.setText("");
                    rejectJobReasonEditText.setVisibility(rejectJobCheckBox.isChecked() ? View.VISIBLE : View.GONE);
                    if(rejectJobCheckBox.isChecked()){
                        acceptJobCheckBox.setChecked(false);
                    }
                }
            });

            // Non-updateable jobs stop here before any progress bar is shown; otherwise the
            // progress bar is shown, and sendDataForBreadcrumbAcceptJobStep hides it on each of
            // its outcomes.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!currentJob.getIs_updateable()){
                        Utility.showAlertDialogWithMessageResource(mContext, R.string.job_detail_breadcrumb_not_updatable_error);
                        return;
                    }
                    ((MainActivity)mContext).showProgressBar();

                    sendDataForBreadcrumbAcceptJobStep();
                }
            });

            rejectJobReasonEditText.setText("");
            rejectJobReasonEditText.setVisibility(View.GONE);
        }else{
            ((LinearLayout)rootView.findViewById(R.id.rowBreadcrumbView)).setVisibility(View.VISIBLE);
            ((LinearLayout)rootView.findViewById(R.id.rowShowBreadcrumbFragmentButton)).setVisibility(View.VISIBLE);
            // Only the breadcrumb branch sets the step label and listeners at creation time; the
            // accept/reject branch gets them after a successful submit through refreshJobDetail.
            updateFragment(rootView);
        }

        // These checks run on both branches, so the breadcrumb and Skip buttons are also disabled
        // while the accept/reject panel is shown.
        if (currentJob.getStatus().getIsOffline()){
            disableUpdateButtons(rootView);
        }

        if (!currentJob.getIs_updateable()) disableUpdateButtons(rootView);

        return rootView;
    }

    /**
     * Shows and wires the Skip button only when the current step is marked skippable, and hides
     * its row while the breadcrumb reads "Update Complete".
     */
    private void updateSkippableUI(View rootView) {
        if (currentJob.getSteps().getCurrentStepSkippable()) {
            Button skipButton = (Button) rootView.findViewById(R.id.skipStepButton);
            skipButton.setEnabled(true);
            skipButton.setAlpha(1.0f);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping needs a confirmation; Cancel closes the dialog without doing
                    // anything.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("Are you sure you want to skip this step?")
                            .setTitle("FieldJobs")
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    skipCurrentStep();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //nothing
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            LinearLayout skipStepRow = (LinearLayout) rootView.findViewById(R.id.rowSkipStepButton);

            // The skip row is hidden while the breadcrumb button is at the Complete step
            Button breadcrumb = (Button) rootView.findViewById(R.id.showBreadcrumbFragmentButton);

            // The decision rests on the label that updateFragment set, compared without regard to
            // case.
            if (breadcrumb != null && breadcrumb.getText().toString().equalsIgnoreCase("Update Complete")) {
                skipStepRow.setVisibility(View.GONE);
                Log.e("skippable11111", "skippable111111");
            } else {
                skipStepRow.setVisibility(View.VISIBLE);
                Log.e("skippable22222", "skippable111111");
            }
        } else {
            // When the step cannot be skipped, the row is hidden but the button keeps whatever
            // enabled state it already had.
            LinearLayout skipStepRow = (LinearLayout) rootView.findViewById(R.id.rowSkipStepButton);
            skipStepRow.setVisibility(View.GONE);
        }
        // A layout pass is requested so the changed row visibility takes effect.
        rootView.requestLayout();
    }

    /**
     * Sends a "skip" update for the current open step, and queues it for later when the phone is
     * offline or the request fails.
     */
    private void skipCurrentStep() {
        ((MainActivity)mContext).showProgressBar();

        if (currentJob.getStatus().getIsOffline()) {
            Utility.showAlertDialogWithMessageResource(mContext, R.string.notification_of_offline_status);
            return;
        }

        // The buttons are disabled while the request runs so the step cannot be submitted twice;
        // updateFragment turns them back on after the refresh.
        View rootView = getView();
        if (rootView != null) {
            disableUpdateButtons(rootView);
        }

        if (Utility.isInternetAvailable(mContext)) {
            // Earlier queued submissions are sent again before this update, so the server receives
            // them before the skip.
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);
            // FULL logging writes both the request and the response to the Android log under this
            // class's tag.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setLog(new AndroidLog("JobDetailFragment"))
                    .build();
            InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

            // The arguments are the action, order guid, user guid, timestamp, step name, code and
            // three strings that are empty for a skip; the offline string below is built from the
            // same values.
            installsAPI.updateJob("Update",
                    currentJob.getOrd_obj_guid(),
                    user.getUsr_obj_guid(),
                    Utility.getTimestamp(),
                    currentJob.getSteps().getCurrent_open_step(),
                    "skip",
                    "",
                    "",
                    "",
                    new Callback<UpdateResponse>() {
                        @Override
                        public void success(UpdateResponse updateResponse, Response response) {
                            MainActivity act = (MainActivity) mContext;
                            if (act != null) act.hideProgressBar();
                            // A successful response only triggers a refresh; the new step and
                            // labels come from the re-fetched job, not from the response.
                            if (updateResponse.getSuccess()) {
                                // These checks keep a response that arrives after the screen is
                                // gone from touching views.
                                if (mContext == null) return;
                                View rootView = getView();
                                if (rootView == null) return;

                                // refreshJobDetail works on whichever fragment is the current
                                // instance, which normally is this one.
                                refreshJobDetail();
                            }
                            else {
                                Utility.showAlertDialogWithMessage(mContext, "Unable to update the job status");
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            MainActivity act = (MainActivity) mContext;
                            if (act != null) act.hideProgressBar();
                            // A failed request is stored as a "job_update" submission made from
                            // the same arguments, so resendAllFailedSubmissionsInBackground can
                            // replay it later; the cached copy of the job is updated through
                            // updateJobInOfflineJobsCacheToComplete.
                            String submissionString = Utility.generateJobUpdateString(
                                    "Update",
                                    currentJob.getOrd_obj_guid(),
                                    user.getUsr_obj_guid(),
                                    Utility.getTimestamp(),
                                    currentJob.getSteps().getCurrent_open_step(),
                                    "skip",
                                    "",
                                    "",
                                    "");
                            Utility.addToStoredOfflineSubmissions(mContext, user, "job_update", submissionString);
                            Utility.updateJobInOfflineJobsCacheToComplete(mContext, currentJob, user);

                            Utility.showAlertDialogWithMessageResource(mContext,
                                    R.string.notification_of_job_placed_in_offline_status);

                            // The activity then goes back; if anything is still on the back stack
                            // afterwards, the detail is refreshed from the offline cache, because
                            // updateCurrentJob falls back to the cache when there is no
                            // connection.
                            if (mContext == null) return;
                            ((MainActivity)mContext).onBackPressed();
                            if (((FragmentActivity)mContext).getSupportFragmentManager().getBackStackEntryCount() > 0)
                            {
                                refreshJobDetail();
                            }
                        }
                    });
        } else { // offline save for later
            // With no connection at all, the skip is queued at once, the same way as a failed
            // request.
            MainActivity act = (MainActivity) mContext;
            if (act != null) act.hideProgressBar();
            String submissionString = Utility.generateJobUpdateString(
                    "Update",
                    currentJob.getOrd_obj_guid(),
                    user.getUsr_obj_guid(),
                    Utility.getTimestamp(),
                    currentJob.getSteps().getCurrent_open_step(),
                    "skip",
                    "",
                    "",
                    "");
            Utility.addToStoredOfflineSubmissions(mContext, user, "job_update", submissionString);
            Utility.updateJobInOfflineJobsCacheToComplete(mContext, currentJob, user);

            Utility.showAlertDialogWithMessageResource(mContext,
                    R.string.notification_of_job_placed_in_offline_status);

            if (mContext == null) return;
            ((MainActivity)mContext).onBackPressed();
            if (((FragmentActivity)mContext).getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                refreshJobDetail();
            }
        }
    }

    /**
     * Posts the "EnRoute" step with code "no_issues"; the button runs this directly instead of
     * opening a step fragment.
     */
    private void updateEnRouteStep() {
        // Jobs already in offline status are refused before the progress bar is shown.
        if (currentJob.getStatus().getIsOffline()) {
            Utility.showAlertDialogWithMessageResource(mContext, R.string.notification_of_offline_status);
            return;
        }
        ((MainActivity)mContext).showProgressBar();

        if (Utility.isInternetAvailable(mContext)) {
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);
            // Unlike the skip request, this adapter sets no log level.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .build();
            InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

            installsAPI.updateJob("Update",
                    currentJob.getOrd_obj_guid(),
                    user.getUsr_obj_guid(),
                    Utility.getTimestamp(),
                    "EnRoute",
                    "no_issues",
                    "",
                    "",
                    "",
                    new Callback<UpdateResponse>() {
                        @Override
                        public void success(UpdateResponse updateResponse, Response response) {
                            if (updateResponse.getSuccess()) {
                                // On success the progress bar stays up; updateCurrentJob hides it
                                // once updateFragment has run or its fetch has failed.
                                updateCurrentJob();
                            } else {
                                // A rejected update hides the progress bar and shows an error.
                                MainActivity act = (MainActivity) mContext;
                                if (act != null) act.hideProgressBar();
                                Utility.showAlertDialogWithMessageResource(mContext,
                                        R.string.job_detail_breadcrumb_generic_step_error);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            MainActivity act = (MainActivity) mContext;
                            if (act != null) act.hideProgressBar();
                            // As with skip, a failed request is queued as an offline "job_update"
                            // with the same values, the cached job is updated, and the activity
                            // goes back.
                            String submissionString = Utility.generateJobUpdateString(
                                    "Update",
                                    currentJob.getOrd_obj_guid(),
                                    user.getUsr_obj_guid(),
                                    Utility.getTimestamp(),
                                    "EnRoute",
                                    "no_issues",
                                    "",
                                    "",
                                    "");
                            Utility.addToStoredOfflineSubmissions(mContext, user, "job_update", submissionString);
                            Utility.updateJobInOfflineJobsCacheToComplete(mContext, currentJob, user);

                            Utility.showAlertDialogWithMessageResource(mContext,
                                    R.string.notification_of_job_placed_in_offline_status);

                            if (mContext == null) return;
                            ((MainActivity)mContext).onBackPressed();
                            if (((FragmentActivity)mContext).getSupportFragmentManager().getBackStackEntryCount() > 0)
                            {
                                refreshJobDetail();
                            }
                        }
                    });
        } else { // offline save for later
            // No connection: the en-route update is queued right away, without a network attempt.
            MainActivity act = (MainActivity) mContext;
            if (act != null) act.hideProgressBar();
            String submissionString = Utility.generateJobUpdateString(
                    "Update",
                    currentJob.getOrd_obj_guid(),
                    user.getUsr_obj_guid(),
                    Utility.getTimestamp(),
                    "EnRoute",
                    "no_issues",
                    "",
                    "",
                    "");
            Utility.addToStoredOfflineSubmissions(mContext, user, "job_update", submissionString);
            Utility.updateJobInOfflineJobsCacheToComplete(mContext, currentJob, user);

            Utility.showAlertDialogWithMessageResource(mContext,
                    R.string.notification_of_job_placed_in_offline_status);

            if (mContext == null) return;
            ((MainActivity)mContext).onBackPressed();
            if (((FragmentActivity)mContext).getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                refreshJobDetail();
            }
        }
    }

    /**
     * Static, so it can act on any root view with the same ids; both the breadcrumb and Skip
     * buttons must exist in that view. They are dimmed to half opacity with white text.
     */
    public static void disableUpdateButtons(View rootView) {
        Button breadcrumb = (Button) rootView.findViewById(R.id.showBreadcrumbFragmentButton);
        breadcrumb.setEnabled(false);
        breadcrumb.setAlpha(0.5f);
        breadcrumb.setTextColor(Color.WHITE);

        Button skipButton = (Button) rootView.findViewById(R.id.skipStepButton);
        skipButton.setEnabled(false);
        skipButton.setAlpha(0.5f);
        skipButton.setTextColor(Color.WHITE);
    }

    /**
     * Reloads the job list (from the server when online, otherwise from the offline cache),
     * replaces currentJob with its fresh copy and redraws the breadcrumb UI.
     */
    private void updateCurrentJob() {
        View rootView = getView();
        if (rootView != null) {
            // Buttons stay disabled during the reload so no action can be taken on a step that may
            // already be out of date.
            disableUpdateButtons(rootView);
        }

        if (Utility.isInternetAvailable(mContext)) { // online retrieve and update
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .build();
            InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

            // For service-company users, null is passed in place of the tech guid; other users
            // pass their own tech guid.
            installsAPI.searchJobs("Search",
                    user.getUsr_obj_guid(),
                    user.getInst_obj_guid(),
                    user.isServiceCompany() ? null : user.getTech_obj_guid(),
                    new retrofit.Callback<Jobs>() {
                        @Override
                        public void success(Jobs jobsObj, Response response) {
                            // Times are converted to local time before the jobs are cached or
                            // shown, so the cache holds converted values.
                            Utility.convertJobsToLocalTime(Arrays.asList(jobsObj.getJobs()));
                            Utility.updateOfflineJobsCache(mContext, jobsObj, user);
                            // Replacing currentJob comes before the view check, so the field is
                            // refreshed even when the view is already gone.
                            updateCurrentJob(jobsObj);

                            View rootView = getView();
                            if (rootView == null) return;
                            JobDetailFragment.this.updateFragment(rootView);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed search only hides the progress bar; the buttons stay
                            // disabled until a later updateFragment.
                            MainActivity act = (MainActivity) mContext;
                            if (act != null) act.hideProgressBar();
                        }
                    });
        } else { // offline use cache
            // Offline, the cached list that an earlier successful search stored is used; when
            // there is none, only the progress bar is hidden.
            Jobs jobsObj = Utility.recallOfflineJobsCache(mContext, user);
            if (jobsObj != null) {
                Utility.convertJobsToLocalTime(Arrays.asList(jobsObj.getJobs()));
                updateCurrentJob(jobsObj);

                rootView = getView();
                if (rootView == null) return;
                updateFragment(rootView);
            } else {
                MainActivity act = (MainActivity) mContext;
                if (act != null) act.hideProgressBar();
            }
        }
    }

    /**
     * A linear search by ord_obj_guid in which the first match wins; each job's guid must be
     * non-null, and if nothing matches, currentJob keeps its old value.
     */
    private void updateCurrentJob(Jobs jobsObject) {
        for (Jobs.Job job: jobsObject.getJobs()) {
            if (job.getOrd_obj_guid().equals(currentJob.getOrd_obj_guid())) {
                currentJob = job;
                break;
            }
        }
    }

    /**
     * Redraws the breadcrumb panel from currentJob. Every refresh path that reaches it ends here,
     * and it is where the progress bar is hidden after a successful reload.
     */
    private void updateFragment(final View rootView) {
        JobDetailBreadcrumbView rowBreadcrumb = (JobDetailBreadcrumbView) rootView.findViewById(R.id.jobDetailBreadcrumbView);
        rowBreadcrumb.setCurrentStep(currentJob.getSteps().getCurrent_open_step());

        final Button breadcrumb = (Button) rootView.findViewById(R.id.showBreadcrumbFragmentButton);
        breadcrumb.setEnabled(true);
        breadcrumb.setAlpha(1.0f);

        // The open step picks the label: "PreCall", "OnSite" and "Complete" become "Update
        // <step>", "EnRoute" becomes "Start Route", "Pickup" becomes "Equipment Pickup", null
        // becomes "Update" and any other value "Missed Step".
        String currentOpenStep = currentJob.getSteps().getCurrent_open_step();
        String bcString = null;
        if (currentOpenStep == null) {
            bcString = "Update";
        } else if (currentOpenStep.equals("PreCall")) {
            bcString = "Update PreCall";
        } else if (currentOpenStep.equals("OnSite")) {
            bcString = "Update OnSite";
        } else if (currentOpenStep.equals("Complete")) {
            bcString = "Update Complete";
        } else if (currentOpenStep.equals("EnRoute")) {
            bcString = "Start Route";
        } else if (currentOpenStep.equals("Pickup")) {
            bcString = "Equipment Pickup";
        } else {
            bcString = "Missed Step";
        }

        breadcrumb.setText(bcString);
        // A null step leaves the button disabled, since there is no step to open.
        if (bcString.equals("Update")) {
            breadcrumb.setEnabled(false);
            breadcrumb.setAlpha(0.5f);
        }
        breadcrumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is read again at tap time, so a refresh between setup and the tap is
                // taken into account.
                String currentOpenStep = currentJob.getSteps().getCurrent_open_step();
                Fragment fragment;
                String fragTag;
                if (currentOpenStep.equals("PreCall")) {
                    fragment = new JobDetailPreCallFragment();
                    fragTag = "JobDetailPreCallFragment" + System.currentTimeMillis();
                } else if (currentOpenStep.equals("OnSite")) {
                    fragment = new JobDetailOnSiteFragment();
                    fragTag = "JobDetailOnSiteFragment" + System.currentTimeMillis();
                } else if (currentOpenStep.equals("Complete")) {
                    fragment = new JobDetailCompleteFragment();
                    fragTag = "JobDetailCompleteFragment" + System.currentTimeMillis();
                } else if (currentOpenStep.equals("EnRoute")) {
                    // EnRoute opens no screen; the update is sent right away.
                    updateEnRouteStep();
                    return;
                } else if (currentOpenStep.equals("Pickup")) {
                    fragment = new EquipmentPickUpFragment();
                    Bundle bundle = JobDetailFragment.this.getArguments();
                    Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                    bundle.putString("CurrentJob", "CurrentJob");
                    bundle.putString("caller_key", JOB_DETAIL_FRAGMENT);
                    fragment.setArguments(bundle);

                    fragTag = "EquipmentPickUpFragment" + System.currentTimeMillis();
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().add(containerId, fragment, fragTag).addToBackStack(fragTag).commit();
                    } catch (java.lang.IllegalStateException e) {
                        Log.e("excep","excep");
                        Log.d("Exception: ", "Illegal State Exception | showBreadcrumbFragmentButton onClickListener Breadcumb Step Pickup Branch");
                        Log.d("Exception: ", e.getLocalizedMessage());
                    }
                    return;
                } else {
                    Utility.showAlertDialogWithMessageResource(mContext,
                            R.string.job_detail_breadcrumb_generic_step_error);
                    return;
                }

                // The shared arguments bundle is reused here as for paperwork, with the job
                // written to the cache first.
                Bundle bundle = JobDetailFragment.this.getArguments();
                Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                bundle.putString("CurrentJob", "CurrentJob");
                fragment.setArguments(bundle);

                try {
                    // add keeps the detail screen underneath, so going back returns here; the
                    // timestamp tag keeps each entry distinct.
                    getActivity().getSupportFragmentManager().beginTransaction().add(containerId, fragment, fragTag).addToBackStack(fragTag).commit();
                } catch (java.lang.IllegalStateException e) {
                    Log.d("Exception: ", "Illegal State Exception | showBreadcrumbFragmentButton onClickListener");
                    Log.d("Exception: ", e.getLocalizedMessage());
                }
            }
        });

        final ImageView takeNoteButton = (ImageView) rootView.findViewById(R.id.takeNoteButton);
        takeNoteButton.setEnabled(true);
        takeNoteButton.setAlpha(1.0f);
        takeNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notes open over this screen with the same cached-job arguments; the note button
                // is enabled here and disabled only for future appointments.
                Fragment fragment = new JobDetailTakeNoteFragment();
                Bundle bundle = JobDetailFragment.this.getArguments();
                Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                bundle.putString("CurrentJob", "CurrentJob");
                fragment.setArguments(bundle);

                String fragTag = "JobDetailTakeNoteFragment" + System.currentTimeMillis();
                try {
                    getActivity().getSupportFragmentManager().beginTransaction().add(containerId, fragment, fragTag).addToBackStack(fragTag).commit();
                } catch (java.lang.IllegalStateException e) {
                    Log.d("Exception: ", "Illegal State Exception | takeNoteButton onClickListener");
                    Log.d("Exception: ", e.getLocalizedMessage());
                }
            }
        });

        // This must come after the label is set, because updateSkippableUI decides on skipping
        // from the label text, and before the checks below, which also disable Skip.
        updateSkippableUI(rootView);

        // Future appointments cannot be updated, skipped or noted, whatever the step.
        if (currentJob.getAppointment().isTomorrowOrFuture()) {
            disableUpdateButtons(rootView);
            takeNoteButton.setEnabled(false);
            takeNoteButton.setAlpha(0.5f);
        }

        // Any exception value other than "no" on the last completed step blocks the breadcrumb
        // and Skip.
        if (!currentJob.getSteps().getLast_completed_step().getException().equals("no")) {
            disableUpdateButtons(rootView);
        }

        // Hidden before the final offline check, which only changes button states.
        MainActivity act = (MainActivity) mContext;
        if (act != null) act.hideProgressBar();

        if (currentJob.getStatus().getIsOffline()) {
            disableUpdateButtons(rootView);
        }
    }
    /**
     * Sends the service company's accept or reject for a new job; it is only available online, and
     * a reject must carry a non-empty reason.
     */
    public void sendDataForBreadcrumbAcceptJobStep() {
        if (Utility.isInternetAvailable(mContext)) { // online

            String codeEx = "";
            String customExReason = "";

            // The checks below hide the progress bar shown by the submit button before they return.
            if (!rejectJobCheckBox.isChecked() && !acceptJobCheckBox.isChecked()) {
                ((MainActivity)mContext).hideProgressBar();
                Utility.showAlertDialogWithMessageResource(mContext, R.string.breadcrumb_step_update_error_text);
                return;
            }

            // Reject is checked before Accept; the tap handlers keep the two from both being
            // checked, and only Reject sends a reason.
            if (rejectJobCheckBox.isChecked()) {
                customExReason = rejectJobReasonEditText.getText().toString();
                codeEx = "reject";
            } else if (acceptJobCheckBox.isChecked()) {
                codeEx = "accept";
            }

            // A reject with an empty reason is refused; for example, Reject with "No access" sends
            // code "reject" and that text, while Accept sends "accept" and an empty reason.
            if (codeEx.equals("reject") && customExReason.length() <= 0) { // Custom exception reason empty
                ((MainActivity)mContext).hideProgressBar();
                Utility.showAlertDialogWithMessageResource(mContext, R.string.job_detail_breadcrumb_reject_job_error_msg);
                return;
            }
            if (!Utility.isInternetAvailable(mContext)) {
                ((MainActivity)mContext).hideProgressBar();
                Utility.showAlertDialogWithMessage(mContext,
                        "We're sorry, you are unable to complete this action while offline.  Please connect to the Internet and try again.");
                return;
            }
            // Earlier queued submissions are sent again before this update.
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .build();
            InstallsAPI installsAPI = adapter.create(InstallsAPI.class);

            // The "AcceptJob" step carries the chosen code, and the reason goes in the last string
            // argument.
            installsAPI.updateJob("Update",
                    currentJob.getOrd_obj_guid(),
                    user.getUsr_obj_guid(),
                    Utility.getTimestamp(),
                    "AcceptJob",
                    codeEx,
                    "",
                    "",
                    customExReason,
                    new Callback<UpdateResponse>() {
                        @Override
                        public void success(UpdateResponse updateResponse, Response response) {
                            if (updateResponse.getSuccess()) {
                                // A response that arrives after the activity or view is gone stops
                                // before touching anything.
                                if (mContext == null) return;
                                MainActivity act = (MainActivity) mContext;
                                if (act != null) act.hideProgressBar();
                                View rootView = getView();
                                if (rootView == null) return;

                                // hide accept job stuff
                                final LinearLayout breadcrumbRow = (LinearLayout) rootView.findViewById(R.id.rowBreadcrumbView);
                                if (breadcrumbRow != null)
                                    breadcrumbRow.setVisibility(View.VISIBLE);

                                final LinearLayout showAndTakeNotesRow = (LinearLayout) rootView.findViewById(R.id.rowShowBreadcrumbFragmentButton);
                                if (showAndTakeNotesRow != null)
                                    showAndTakeNotesRow.setVisibility(View.VISIBLE);

                                final LinearLayout rowSCRowCheckboxes = (LinearLayout) rootView.findViewById(R.id.scRowCheckboxes);
                                if (rowSCRowCheckboxes != null)
                                    rowSCRowCheckboxes.setVisibility(View.GONE);

                                final LinearLayout rowSCRowRejectReason = (LinearLayout) rootView.findViewById(R.id.scRowRejectReason);
                                if (rowSCRowRejectReason != null)
                                    rowSCRowRejectReason.setVisibility(View.GONE);

                                final LinearLayout rowSCRowSubmit = (LinearLayout) rootView.findViewById(R.id.scRowSubmit);
                                if (rowSCRowSubmit != null)
                                    rowSCRowSubmit.setVisibility(View.GONE);

                                // The refresh brings in the job's next step, and updateFragment
                                // sets the labels and listeners that this branch never set at
                                // creation.
                                refreshJobDetail();

                            } else {
                                ((MainActivity)mContext).hideProgressBar();
                                Utility.showAlertDialogWithMessageResource(mContext,
                                        R.string.job_detail_breadcrumb_generic_step_error);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ((MainActivity)mContext).hideProgressBar();
                            Utility.showAlertDialogWithMessageResource(mContext,
                                    R.string.breadcrumb_step_update_error_text);
                        }
                    });


        } else { // offline not an option
            ((MainActivity)mContext).hideProgressBar();
            Utility.showAlertDialogWithMessage(mContext,
                    "We're sorry, you are unable to complete this action while offline.  Please connect to the Internet and try again.");
            return;
        }
    }
    /**
     * Static entry point used by this fragment and by other screens: it shows the progress bar on
     * the live instance and reloads its job; it does nothing when no instance is registered.
     */
    public static void refreshJobDetail() {
        JobDetailFragment thisFrag = getInstance();
        if (thisFrag == null) return;
        MainActivity act = (MainActivity)thisFrag.mContext;
        if (act != null) act.showProgressBar();
        thisFrag.updateCurrentJob();
    }


    /**
     * Back handling only refreshes the page named by TabViewPagerAdapter.currentPage ("jobs",
     * "maps" or "calendar"), which must be non-null; any other value does nothing, and no fragment
     * is popped here.
     */
    @Override
    public void onBackPressed() {
        if (TabViewPagerAdapter.currentPage.equals("jobs")) {
            JobListFragment jobList = JobListFragment.getInstance();
            if (jobList != null) jobList.applyHighlightedFilter();
        } else if (TabViewPagerAdapter.currentPage.equals("maps")) {
            MapDetailFragment mapDetailFragment = MapDetailFragment.getInstance();
            if (mapDetailFragment != null) mapDetailFragment.refreshMapAndListView();
        } else if (TabViewPagerAdapter.currentPage.equals("calendar")) {
            CalendarDetailFragment calDetailFrag = CalendarDetailFragment.getInstance();
            if (calDetailFrag != null) calDetailFrag.refreshCalendarAndListViews();
        }
}
    @Override
    public void onDestroy() {
        // Clearing the static reference here lets refreshJobDetail become a no-op once this
        // fragment is gone, instead of reaching a fragment whose views no longer exist; a newer
        // instance keeps its reference.
        if (sInstance == this) sInstance = null;
        
        super.onDestroy();
    }
    /**
     * Shows a titled dialog with a single "Okay" button that cancels it; if the window token is no
     * longer valid, the BadTokenException is logged instead of crashing.
     */
    public void showAlertDialogWithMessage(Context context, String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setTitle("FieldJobs")
                    .setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("Exception: ", "Bad Token Exception | Utility | showAlertDialogWithMessage");
            Log.d("Exception: ", e.getLocalizedMessage());
        }
    }
}
