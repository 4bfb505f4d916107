/*
 * Lists the forms attached to the current job, grouped by kind, and opens the chosen one in a new
 * fragment stacked over this one. onCreate restores the job and user from shared preferences, and
 * the source tag from saved state or from the arguments. onCreateView then builds one row per form
 * from a JSON cache kept in the "FormsBundle" preferences, keyed as id(version). When online,
 * forms whose version begins with "-" are requested through Retrofit, written to that cache, and
 * given a row on arrival if the cache had none. The activity's shared progress bar is shown for
 * each request and hidden in either callback.
 */
package com.brimerex.installs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Form;
import com.brimerex.installs.models.formModel.Forms;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobDetailFormSelectorFragment extends Fragment implements MainActivity.BackPressHandler {
    private static JobDetailFormSelectorFragment sInstance;
    public Jobs.Job currentJob;
    public User currentUser;
    public Activity mContext;
    /**
     * Id of the view this fragment was inflated into, so that tapped forms open in the same
     * container above this list.
     */
    Integer containerId;
    private String source;
    private View rootView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the source tag goes into the bundle; job and user are read back from shared
        // preferences in onCreate instead.
        outState.putString("Source", source);

    }

    /**
     * Back presses routed here by the activity are ignored; the close button calls the activity's
     * own onBackPressed instead.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (savedInstanceState != null) { //Restore the fragment's state here
            currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(getContext());
            currentUser = Utility.recallUserFromSharedPrefsForBundle(getContext());

            source = savedInstanceState.getString("Source");

        } else { //Restore the fragment's arguments here


            Bundle b = getArguments();
            // The "CurrentJob" key only marks that the job was cached, and its value is never
            // read; the job itself comes from shared preferences.
            if (b != null && b.containsKey("CurrentJob")) {
                currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(getContext());
                currentUser = Utility.recallUserFromSharedPrefsForBundle(getContext());
                source = b.getString("Source");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rv = inflater.inflate(R.layout.job_detail_form_selector_fragment, container, false);

        rootView = rv;

        mContext = getActivity();

        containerId = container.getId();

        // The lookups and every callback's writes share this one preferences file, and the one
        // editor is shared by all requests started in the loop.
        final SharedPreferences sp = mContext.getSharedPreferences("FormsBundle", Context.MODE_PRIVATE);
        final SharedPreferences.Editor spe = sp.edit();

        Button close_forms_selector = (Button) rv.findViewById(R.id.close_forms_selector);
        close_forms_selector.setEnabled(true);
        close_forms_selector.setAlpha(1.0f);
        close_forms_selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands closing over to the activity's back handling rather than removing the
                // fragment itself.
                mContext.onBackPressed();
            }
        });

        // Every form of the job gets a row: a cached one here, a fetched one once success() stores it.
        // currentJob must be set by onCreate, or this loop throws.
        for (int i = 0; i < currentJob.forms.length; i++) {

            // A missing key yields the default "FormsBundle", which the code treats as a
            // not-cached marker; for id 12 and version -3 the key is "12(-3)".
            String formsBundle = sp.getString(currentJob.forms[i].get("id") + "(" + currentJob.forms[i].get("version") + ")", "FormsBundle");

            // a version starting with "-" marks a form that still has to be fetched from the server
            if (Utility.isOnline(mContext) && currentJob.forms[i].get("version").substring(0,1).contains("-")) {
                String getCurrentFormData = "";
                // The query is form-encoded by hand, with %5B and %5D standing for [ and ], so id
                // 12 and version -3 decode to &forms[0][id]=12&forms[0][version]=-3.
                String formIdParam = "&" + "forms" +
                        "%5B" + "0" + "%5D" + "%5B" +
                        "id" + "%5D" + "=" + currentJob.forms[i].get("id");
                String formVersionParam = "&" + "forms" +
                        "%5B" + "0" + "%5D" + "%5B" +
                        "version" + "%5D" + "=" + currentJob.forms[i].get("version");
                String getFormIdVersion = formIdParam + formVersionParam;
                getCurrentFormData += getFormIdVersion;

                String baseUrl = Utility.getApiEndpoint();
                String requestUrl = "?request=RetrieveForms";

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar();
                    }
                });

                // A new adapter is built for each fetched form, with full request and response
                // logging.
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setLogLevel(RestAdapter.LogLevel.FULL)
                        .setEndpoint(baseUrl)
                        .build();

                InstallsAPI api = restAdapter.create(InstallsAPI.class);

                // The call is asynchronous, so the cache lookup above runs before success() has
                // stored anything; success() adds the row of a form the cache lacked then.
                api.retrieveForms(
                        requestUrl, getCurrentFormData,
                        new Callback<Forms>() {
                            @Override
                            public void success(Forms forms, Response response) {
                                if (forms != null) {

                                    // Each entry of the response is itself a list whose first
                                    // element is the Form; only that element is cached.
                                    ArrayList innerList = forms.getForms();

                                    for (int i = 0; i < innerList.size(); i++) {
                                        String idAndVersion = ((Form) ((ArrayList) innerList.get(i)).get(0)).getFormId()
                                                + "(" + ((Form) ((ArrayList) innerList.get(i)).get(0)).getFormVersion() + ")";

                                        // The form is stored as JSON under the same id(version)
                                        // key the lookup uses, and committed after each entry.
                                        spe.putString(idAndVersion, ((Form) ((ArrayList) innerList.get(i)).get(0)).toGson());

                                        spe.commit();

                                        // formsBundle holds the lookup made before the request, so
                                        // an already cached form is refreshed in the cache without
                                        // a second row; a new one gets its row by re-reading the
                                        // string just written.
                                        if (formsBundle.equals("FormsBundle")) addFormRow(rv, sp.getString(idAndVersion, "FormsBundle"));
                                    }
                                }
                                hideProgressBar();
                            }

                            @Override
                            public void failure(RetrofitError error) {

                                Log.d("RetrieveForms", "failure: " + error);

                                hideProgressBar();
                            }
                        });
            }

            // Cached forms get their row at once, even when a refresh request for them is still
            // pending.
            if (!formsBundle.equals("FormsBundle")) addFormRow(rv, formsBundle);
        }

        return rv;
    }

    /** Adds the row of a cached form to its group; a tap opens the form. */
    private void addFormRow(View rv, String formsBundle) {
        final Form formObject = Form.fromGson(formsBundle);

        View formsContainer;
        // The flags are tested in order, so a form that is both paperwork and a scope form lands
        // under paperwork, and a form with none of them lands under undefined.
        if (formObject.isPaperwork())
            formsContainer = rv.findViewById(R.id.selectable_paperwork_forms);
        else if (formObject.isCustomerScope())
            formsContainer = rv.findViewById(R.id.selectable_customer_scope_forms);
        else if (formObject.isServicerScope())
            formsContainer = rv.findViewById(R.id.selectable_servicer_scope_forms);
        else
            formsContainer = rv.findViewById(R.id.undefined_forms);

        TextView newForm = new TextView(mContext);
        newForm.setText(formObject.getFormName());
        newForm.setClickable(true);
        newForm.setPadding(20,20,20,20);
        newForm.setTextSize(15);

        newForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JobDetailFragment.isrequiredVisible = false;

                FormFragment formFragment = new FormFragment();


                // This fragment's own arguments Bundle is reused, so the puts below also change
                // this fragment's arguments.
                Bundle formBundle = getArguments();

                formBundle.putString("Source", source);

                // Job and form travel through shared preferences caches; the bundle only carries
                // marker keys telling the next fragment to read them.
                Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                formBundle.putString("CurrentJob", "CurrentJob");

                Utility.updateSharedPrefsCurrentFormBundleCache(getContext(), formObject);
                formBundle.putString("CurrentForm", "CurrentForm");

                formFragment.setArguments(formBundle);

                // The timestamp gives each open its own tag, so repeated taps do not share a
                // back-stack name.
                String uniqueFragmentTag = "FormFragment" + System.currentTimeMillis();

                // commit throws IllegalStateException once the activity has saved its state; the
                // tap is then only logged and no form opens.
                try {
                    // add rather than replace keeps this list under the form, and the back-stack
                    // entry lets Back remove the form and show the list again.
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .add(containerId, formFragment, uniqueFragmentTag)
                            .addToBackStack(uniqueFragmentTag)
                            .commit();
                } catch (IllegalStateException illegalState) {
                    Log.d("Exception: ", "Illegal State Exception | takeNoteButton onClickListener");
                    Log.d("Exception: ", illegalState.getLocalizedMessage());
                }
            }
        });

        ((LinearLayout)formsContainer).addView(newForm);

        Log.d("FormSelectorFragment", "gathering forms: id=" + formObject.getFormId() + " version=" + formObject.getFormVersion());
    }


    public void showProgressBar() {
        // Callers must be on the UI thread, which onCreateView ensures by posting this through
        // runOnUiThread.
        MainActivity.progressBar.setVisibility(View.VISIBLE);

    }

    public void hideProgressBar() {

        try {
            // If the static progress bar is null when a callback arrives, the NullPointerException
            // is caught and logged rather than crashing the callback.
            MainActivity.progressBar.setVisibility(View.INVISIBLE);
        } catch (NullPointerException fatal) {
            Log.d("Exception: ", "NullPointer Exception | MainActivity | showAlertDialogWithMessageResource");
            Log.d("Exception: ", fatal.getLocalizedMessage());
        }

    }
}
