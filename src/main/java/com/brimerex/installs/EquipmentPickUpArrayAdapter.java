/*
 * Lists store headings and jobs in a RecyclerView and runs the equipment pick-up step for each job
 * row. onBindViewHolder caches each job's forms array in hashMap; choosing the pick-up status
 * makes serviceCall fetch that job's first form, cache its JSON in the "FormsBundle" preferences
 * and render it through ProductInformationForm.displayFragment. The renderer builds panels,
 * sections and question widgets and writes every answer at once into a preferences file named from
 * form id, version, user guid and job number. Submitting validates and sends that form, then the
 * Pickup job update, or queues both when offline.
 */
package com.brimerex.installs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.JobSectionItem;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Block;
import com.brimerex.installs.models.formModel.Dependent_section;
import com.brimerex.installs.models.formModel.Depending_Questions;
import com.brimerex.installs.models.formModel.Form;
import com.brimerex.installs.models.formModel.Forms;
import com.brimerex.installs.models.formModel.Panel;
import com.brimerex.installs.models.formModel.Popup;
import com.google.gson.Gson;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adapter for Equipment pick up form
 *
 * Adapter whose inner fragment builds form panels at runtime; the static formrootView and mContext
 * must be set before initializePanelContent runs, since every view is created from mContext and
 * attached under formrootView.
 */
public class EquipmentPickUpArrayAdapter extends RecyclerView.Adapter<EquipmentPickUpArrayAdapter.ViewHolder> {

	public static final String EQUIPMENT_PICK_UP_ARRAY_ADAPTER = "EquipmentPickUpArrayAdapter";
	public static final int SIGNATURE_REQUEST = 1000;
	/**
	 * Request codes that renderphoto passes to startActivityForResult for the camera and the
	 * gallery chooser. onactivityResult does not branch on requestCode: either result is read from
	 * the returned Intent's data Uri in the same way.
	 */
	public static final int REQUEST_IMAGE_CAPTURE = 1001;
	public static final int PICK_IMAGE = 1002;
	/**
	 * Static, so every adapter and fragment instance shares one value. The constructor and
	 * ProductInformationForm.onCreate both overwrite it, and displayFragment casts it to Activity
	 * for mContext, so the adapter has to be built with an Activity.
	 */
	private static Context context;
	/**
	 * The job whose form is on screen. displayFragment sets it, the signature file name uses its
	 * job number, and renderphoto copies it into pendingPhotoJob so a later photo result is stored
	 * with this job.
	 */
	public static Jobs.Job currentJob;
	public static Activity mContext;
	static RecyclerView recyclerView;
	static JobPhotosFragment.RecyclerViewListAdapter customAdapter;
	static Boolean isSignture;
	/**
	 * Set to true by renderphoto just before it starts the camera or gallery activity, and left at
	 * true afterwards.
	 */
	public static boolean isfromFormAdapter = false;
	private List<JobItem> jobList;
	/**
	 * Scratch state written by the dropdown and checkbox handlers while they locate the section
	 * that an answer opens or closes. section_index is always set to a section's position minus
	 * one, so positions are read as one-based within their panel.
	 */
	int depending_position;
	String depending_questions1;
	int panel_index;
	int section_index;
	Dependent_section dependent_section1;
	/**
	 * Taken from currentForm in displayFragment. The handlers hand this same array back to
	 * initializePanelContent when they redraw, so changes they make to its question models
	 * (hidden, default_checked) carry into every later redraw.
	 */
	Panel[] panels;
    /**
     * Both editors and both preference objects are opened on the same file, savedFormDataKey, so a
     * write through one is read back through the other.
     */
    SharedPreferences.Editor editor,editor11;
	SharedPreferences sharedPref,sharedPref11;
	/*
	Name of the Shared Preferences file that holds the saved form data.
	 */
	private String savedFormDataKey;
	ProductInformationForm fragment;
	public static View formrootView;
	/**
	 * Counters that the repeat-section add and remove buttons raise and lower. Each change is also
	 * stored under "removeCount" or "repeatitemCount" in the form's preferences; the checkbox
	 * handlers reload repeatitemCount from there to bound their loops.
	 */
	int removeCount;
	int repeatitemCount;
	int mapSize;
	LayoutInflater inflater = null;
	Popup[] popups;
	ViewGroup container;
	LinearLayout layout;
	LinearLayout jobPhotosLayout;
	View rootLinearLayout;
	View view1;
	Button capturePhotoButton;
	String cbPrompt;
	String source;
	String notesText = "";
	private User user;
	private User currentUser;
	private Form currentForm;
	Jobs jobs_new;
	public static boolean ispickupformProductInfo=false;
	/**
	 * Set by displayFragment and again when a photo option is chosen, so getInstance returns the
	 * renderer that last drew a form or started a photo pick; that instance's onactivityResult
	 * owns the pending photo fields.
	 */
	public static ProductInformationForm formFragmentInstance;
	Integer containerId;
	static View rootView;
	int position;

	boolean isKeyboardShowing;
	/**
	 * Becomes true once displayFragment runs or a textarea receives a finger-up. While true,
	 * onBindViewHolder fills a Pickup row's status spinner only when it is still empty, so a
	 * rebind does not reset the status, notes or listener.
	 */
	boolean isedittextetxt;
	boolean issamesections;
	Boolean isdependent = false;
	/**
	 * Raised by serviceCall once a form view is added. A later first fill of the status spinner
	 * then skips restoring the saved status, leaving the spinner at its first entry.
	 */
	public boolean isproductpickformvisible = false;
	Gson gson = new Gson();
	/**
	 * Block indices whose answers opened a dependent section: the checkbox handlers use
	 * blockpositionlist, the dropdown handlers blockpositionlistDropDown. The dropdown list is
	 * also stored as "blockpositionarraydropdown" in ArrayList.toString form, e.g. "[1, 3]", which
	 * JSONArray parses back.
	 */
	ArrayList<Integer> blockpositionlist = new ArrayList<>();
	ArrayList<Integer> blockpositionlistDropDown = new ArrayList<>();
	public ArrayList<String> bitmapArray = new ArrayList<>();
	ArrayList<String> staticArray = new ArrayList<>();
	HashMap<Integer, String> map = new HashMap<>();
	HashMap<Integer, ArrayList<String>> thumbnailUrlsMap = new HashMap<>();
	/**
	 * Job number parsed to int mapped to that job's "forms" array, filled by onBindViewHolder.
	 * onItemSelected and onClick read element 0 for the form id and version, so only a job's first
	 * form is used for pick-up. Example: job number "1234" is stored under the key 1234.
	 */
	HashMap<Integer, JSONArray> hashMap = new HashMap<>();

	/**
	 * Keeps jobItems by reference, so getItemCount and binding see any later change to that list.
	 * The context goes into the static field that the fragment and serviceCall also use.
	 */
	public EquipmentPickUpArrayAdapter(Context context, int textViewResourceId, List<JobItem> jobItems) {

		this.context = context;
		this.jobList = jobItems;
	}
	/**
	 * Returns the renderer set by displayFragment or by the last photo option chosen; null until a
	 * form has been displayed.
	 */
	public static ProductInformationForm getInstance() {

		return formFragmentInstance;
	}
	/**
	 * The user is copied into each job ViewHolder at bind time and its guid is sent with every
	 * submit, so this must be called before rows are bound.
	 */
	public void setUser(User user){ this.user=user; }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Store headings and jobs share one layout; onBindViewHolder shows one of its two
		// containers and hides the other.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.equipment_pickup_listitem, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		JobItem job = jobList.get(position);
		//Set whether to show section or Job based on job object info
		if (job.isSection()) {
			// getItemViewType returns the position, so each row has its own view type and a holder
			// is only ever rebound to the same position; visibility set here is not undone by
			// recycling into another row.
			holder.sectionContainer.setVisibility(View.VISIBLE);
			holder.jobContainer.setVisibility(View.GONE);

			//Set section content
			holder.storeNumberContent.setText(((JobSectionItem) job).getTitle());
			// A blank subtitle (after trim) hides the location line instead of showing an empty
			// one.
			String subTitle = ((JobSectionItem) job).getSubTitle().trim();
			if (subTitle.equals("")) {
				holder.storeLocationContent.setVisibility(View.GONE);
			} else {
				holder.storeLocationContent.setText(subTitle);
			}
		}
		else {
			holder.sectionContainer.setVisibility(View.GONE);
			holder.jobContainer.setVisibility(View.VISIBLE);
			// The holder keeps its own copies of everything its listeners need, because
			// onItemSelected and onClick run later, outside this bind call.
			holder.context = context;
			holder.jobList = jobList;
			holder.job = ((JobEntryItem) job).getJob();
			holder.user = this.user;
			holder.position = position;
			//Set job content
			holder.jobNumber.setText(holder.job.getJob_number());
			try {
				// The job is serialized with toGson and re-parsed to reach its "forms" array. A
				// job JSON without "forms" throws JSONException, nothing is stored, and
				// onItemSelected later finds no entry and does not fetch a form. A job number that
				// is not an integer makes parseInt throw NumberFormatException, which this catch
				// does not handle.
				JSONObject json = new JSONObject(holder.job.toGson());
				Log.d("My App", json.toString());
				JSONArray forms = json.getJSONArray("forms");
				hashMap.put(Integer.parseInt(holder.job.getJob_number()), forms);
			} catch (JSONException err) {
				err.printStackTrace();
			}
			holder.customerNameContent.setText(holder.job.getCustomer().getFormattedName());
			holder.clientNameContent.setText(holder.job.getFormattedClientName());
			holder.jobAppointmentContent.setText(holder.job.getAppointment().getFormattedWindowToDisplay());
			// Registered before the adapter and selection are set below, so the selection the
			// Spinner reports after layout reaches holder.onItemSelected, which stores the current
			// status and, for the pick-up status, requests the form.
			holder.breadcrumbStepStatusSpinner.setOnItemSelectedListener(holder);
			//Set job step controls based on the current open step
			String currentOpenStep = holder.job.getSteps().getCurrent_open_step();
			// A job with no open step shows neither controls nor the picked-up label.
			if (currentOpenStep==null){
				holder.breadcrumbStepNotes.setVisibility(View.GONE);
				holder.breadcrumbStepStatusSpinner.setVisibility(View.GONE);
				holder.submitBreadcrumbStepButton.setVisibility(View.GONE);
				holder.pickedUpLabel.setVisibility(View.GONE);
			}else {
				// Only an open "Pickup" step gets the status spinner, notes and submit button; any
				// other open step shows the picked-up label instead.
				if (currentOpenStep.equals("Pickup")) {
					if (isedittextetxt == true) {
						// Only fill the spinner once while the pick-up form is open
						if (holder.breadcrumbStepStatusSpinner.getCount() == 0) {
							if (holder.job.getSteps().getCurrent_step_notes() != null) {
								holder.breadcrumbStepNotes.setText(holder.job.getSteps().getCurrent_step_notes());
							}
							// Two entries: index 0 is the no_issues string, index 1 the
							// equip_pick_up string that onItemSelected compares against to show
							// the form.
							List<String> spinnerArray = new ArrayList<String>(
									Arrays.asList(context.getResources().getString(R.string.no_issues), context.getResources().getString(R.string.equip_pick_up)));
							BreadcrumbStepArrayAdapter spinnerArrayAdapter = new BreadcrumbStepArrayAdapter(
									context, android.R.layout.simple_spinner_item, spinnerArray);
							spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							holder.breadcrumbStepStatusSpinner.setAdapter(spinnerArrayAdapter);

							if (!isproductpickformvisible) {
								String noIssues;
								if (holder.job.getSteps().getCurrent_step_status() != null) {
									noIssues = holder.job.getSteps().getCurrent_step_status();
									// indexOf gives -1 when the saved status is not exactly one of
									// the two resource strings; onItemSelected then ignores the
									// report.
									holder.breadcrumbStepStatusSpinner.setSelection(spinnerArray.indexOf(noIssues));
								} else {
									// With no saved status the default is whatever toTitleCase
									// makes of the literal; it is selected only if that text
									// equals one of the two resource strings, otherwise indexOf
									// yields -1.
									noIssues = Utility.toTitleCase("no_issues");
									holder.breadcrumbStepStatusSpinner.setSelection(spinnerArray.indexOf(noIssues));
								}
							}
							// The holder handles the click; its button tag decides whether the
							// form is sent before the step update.
							holder.submitBreadcrumbStepButton.setOnClickListener(holder);

						}
					} else {
						// Outside the pick-up form state, every bind refills notes, list and
						// selection from the job's step data.
						if (holder.job.getSteps().getCurrent_step_notes() != null) {
							holder.breadcrumbStepNotes.setText(holder.job.getSteps().getCurrent_step_notes());
						}
						List<String> spinnerArray = new ArrayList<String>(
								Arrays.asList(context.getResources().getString(R.string.no_issues), context.getResources().getString(R.string.equip_pick_up)));
						BreadcrumbStepArrayAdapter spinnerArrayAdapter = new BreadcrumbStepArrayAdapter(
								context, android.R.layout.simple_spinner_item, spinnerArray);
						spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						holder.breadcrumbStepStatusSpinner.setAdapter(spinnerArrayAdapter);
						String noIssues;
						if (holder.job.getSteps().getCurrent_step_status() != null) {
							noIssues = holder.job.getSteps().getCurrent_step_status();
							holder.breadcrumbStepStatusSpinner.setSelection(spinnerArray.indexOf(noIssues));
						} else {
							noIssues = Utility.toTitleCase("no_issues");
							holder.breadcrumbStepStatusSpinner.setSelection(spinnerArray.indexOf(noIssues));
						}
						holder.submitBreadcrumbStepButton.setOnClickListener(holder);
					}
				} else {
					holder.breadcrumbStepNotes.setVisibility(View.GONE);
					holder.breadcrumbStepStatusSpinner.setVisibility(View.GONE);
					holder.submitBreadcrumbStepButton.setVisibility(View.GONE);
					holder.pickedUpLabel.setVisibility(View.VISIBLE);
				}
			}
			// Checked after the step branch so it wins: any value other than "no" on the last
			// completed step's exception shows the exception label and hides all step controls,
			// including the picked-up label.
			if (!holder.job.getSteps().getLast_completed_step().getException().equals("no")) {
				holder.exceptionLabel.setVisibility(View.VISIBLE);
				holder.breadcrumbStepStatusSpinner.setVisibility(View.GONE);
				holder.breadcrumbStepNotes.setVisibility(View.GONE);
				holder.submitBreadcrumbStepButton.setVisibility(View.GONE);
				holder.pickedUpLabel.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public int getItemCount() {
		// Headings and jobs both count as rows.
		return jobList.size();
	}

	// Fetches the form definition, caches it and adds the rendered form to the pick-up layout.
	private void serviceCall(final Context context, final LinearLayout pickupLayout, String formVersion, String formId,
			final Button submitBreadcrumbStepButton, final Jobs.Job job) {
		// Opened once per call and shared by the callback, which stores each returned form under
		// "id(version)".
		final SharedPreferences.Editor formsEditor = context.getSharedPreferences("FormsBundle", Context.MODE_PRIVATE).edit();
		// Nothing happens offline or when the version has no "-": no form is added, the button is
		// not tagged "saveform", and onClick then sends only the step update.
		if (Utility.isInternetAvailable(context) && formVersion.contains("-")) {
			// %5B and %5D are URL-encoded square brackets, so the appended query reads
			// "&forms[0][id]=…&forms[0][version]=…".
			String formIdParam = "&forms%5B0%5D%5Bid%5D=" + formId;
			String formVersionParam = "&forms%5B0%5D%5Bversion%5D=" + formVersion;
			String formParams = formIdParam + formVersionParam;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MainActivity) context).showProgressBar();
				}
			});
			// The host activity has to be a MainActivity, since the progress bar calls cast
			// context to it both before the request and in each callback.
			new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.FULL)
					.setEndpoint(Utility.getApiEndpoint()).build().create(InstallsAPI.class)
					.retrieveForms("?request=RetrieveForms", formParams, new Callback<Forms>() {
						@Override
						public void success(Forms forms, Response response) {
							((MainActivity) context).hideProgressBar();
							// getForms returns a list of lists; element 0 of each inner list is
							// the Form. Every returned form is cached and rendered, each into its
							// own new renderer appended to pickupLayout.
							if (forms != null) {
								ArrayList formList = forms.getForms();
								for (int i = 0; i < formList.size(); i++) {
									Form form = (Form) ((ArrayList) formList.get(i)).get(0);
									// The cache key onClick rebuilds from hashMap's first form:
									// form "A" at version "2-1" is stored as "A(2-1)".
									String formKey = form.getFormId() + "(" + form.getFormVersion() + ")";
									formsEditor.putString(formKey, form.toGson());
									String formJson = form.toGson();
									formsEditor.commit();
									LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									// This fragment is never added to a FragmentManager, so
									// onCreate does not run for it; displayFragment alone builds
									// its view, and it writes the adapter's static and shared
									// fields, so the last form rendered owns them.
									ProductInformationForm productForm = new ProductInformationForm();
									view1 = productForm.displayFragment(layoutInflater, formJson, job);
									isproductpickformvisible = true;
									pickupLayout.addView(view1);
									// The tag tells onClick to validate and send this form before
									// the Pickup update.
									submitBreadcrumbStepButton.setTag("saveform");
								}
							}
						}

						// A failed fetch only hides the progress bar. The holder's formRequested
						// stays true, so choosing the pick-up status again does not retry, and the
						// row is submitted without a form.
						@Override
						public void failure(RetrofitError error) {
							((MainActivity) context).hideProgressBar();
						}
					});
		}
	}

	@Override
	public int getItemViewType(int position) {
		// One view type per position keeps each holder tied to its own row, so per-row state like
		// formRequested and the added form view is never carried into a different job.
		return position;
	}

	/**
	 * One row: a store heading, or a job with its Pickup step controls and the pick-up form that
	 * choosing the pick-up status brings in.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener, View.OnClickListener {
		/**
		 * sectionContainer shows for store headings, jobContainer for jobs; onBindViewHolder makes
		 * exactly one visible.
		 */
		LinearLayout sectionContainer;
		LinearLayout jobContainer;
		TextView storeNumberContent;
		TextView storeLocationContent;
		TextView jobNumber;
		TextView customerNameContent;
		TextView clientNameContent;
		TextView jobAppointmentContent;
		Spinner breadcrumbStepStatusSpinner;
		EditText breadcrumbStepNotes;
		Button submitBreadcrumbStepButton;
		TextView pickedUpLabel;
		TextView exceptionLabel;
		// serviceCall adds the job's pick-up form here
		LinearLayout pickupFormLayout;
		Context context;
		List<JobItem> jobList;
		Jobs.Job job;
		User user;
		int position;
		/**
		 * Set before serviceCall is called, so the form is requested at most once per row however
		 * often the status is changed.
		 */
		boolean formRequested;

		/**
		 * Looks up both containers' views once; binding only changes their text and visibility.
		 */
		public ViewHolder(View view) {
			super(view);
			sectionContainer = (LinearLayout) view.findViewById(R.id.sectionContainer);
			jobContainer = (LinearLayout) view.findViewById(R.id.jobContainer);
			storeNumberContent = (TextView) view.findViewById(R.id.storeNumberContent);
			storeLocationContent = (TextView) view.findViewById(R.id.storeLocationContent);
			jobNumber = (TextView) view.findViewById(R.id.jobNumber);
			customerNameContent = (TextView) view.findViewById(R.id.customerNameContent);
			clientNameContent = (TextView) view.findViewById(R.id.clientNameContent);
			jobAppointmentContent = (TextView) view.findViewById(R.id.jobAppointmentContent);
			breadcrumbStepStatusSpinner = (Spinner) view.findViewById(R.id.breadcrumbStepStatusSpinner);
			breadcrumbStepNotes = (EditText) view.findViewById(R.id.breadcrumbStepNotes);
			submitBreadcrumbStepButton = (Button) view.findViewById(R.id.submitBreadcrumbStepButton);
			pickedUpLabel = (TextView) view.findViewById(R.id.pickedUpLabel);
			exceptionLabel = (TextView) view.findViewById(R.id.exceptionLabel);
			pickupFormLayout = (LinearLayout) view.findViewById(R.id.pickupFormLayout);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// onBindViewHolder selects -1 when the saved status is not one of the items
			if (position < 0) {
				// A -1 from setSelection would otherwise make getItemAtPosition fail.
				return;
			}
			// Stored even for "no issues", so the last chosen status is always in the "Status"
			// preferences under "<job number>(currentStatus)".
			String status = parent.getItemAtPosition(position).toString();
			// Form.validateFormEquipment reads the chosen status from here
			context.getSharedPreferences("Status", Context.MODE_PRIVATE).edit()
					.putString(job.getJob_number() + "(currentStatus)", status).commit();
			// The form is shown only for the pick-up status; choosing it again after the form
			// arrived just shows it and re-tags the button.
			if (status.equals(context.getString(R.string.equip_pick_up))) {
				pickupFormLayout.setVisibility(View.VISIBLE);
				// A job without forms has no entry in hashMap and is sent without a form
				if (!formRequested && hashMap.get(Integer.parseInt(job.getJob_number())) != null) {
					// Flagged before the request so a second selection while the fetch runs does
					// not start another one.
					formRequested = true;
					try {
						// Only the first form in the job's forms array is fetched; its "version"
						// and "id" strings go to serviceCall.
						JSONObject pickupForm = hashMap.get(Integer.parseInt(job.getJob_number())).getJSONObject(0);
						serviceCall(context, pickupFormLayout, pickupForm.getString("version"), pickupForm.getString("id"),
								submitBreadcrumbStepButton, job);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (pickupFormLayout.getChildCount() > 0) {
					// The form was loaded earlier, so switching back to pick-up restores the
					// "saveform" tag that the other status cleared.
					submitBreadcrumbStepButton.setTag("saveform");
				}
			} else {
				// The form belongs to the pick-up status only; another status is sent without it
				pickupFormLayout.setVisibility(View.GONE);
				// Clearing the tag sends onClick down the plain update path.
				submitBreadcrumbStepButton.setTag(null);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		/**
		 * Both submit paths end in submitPickupUpdate or queueOffline; the form path only adds
		 * validation and the SubmitForms call in front.
		 */
		@Override
		public void onClick(View v) {
			// Read at click time and captured by the callbacks, so later edits to the spinner or
			// notes do not change what is sent.
			final String status = breadcrumbStepStatusSpinner.getSelectedItem().toString();
			final String notes = breadcrumbStepNotes.getText().toString();
			// Without the "saveform" tag, or with the form hidden, only the step update is sent.
			if (!"saveform".equals(submitBreadcrumbStepButton.getTag()) || pickupFormLayout.getVisibility() != View.VISIBLE) {
				submitPickupUpdate(status, notes);
				return;
			}
			String formKey;
			try {
				// The same "id(version)" key serviceCall used to cache the form, so the Form
				// object read here is the one that was rendered.
				JSONObject pickupForm = hashMap.get(Integer.parseInt(job.getJob_number())).getJSONObject(0);
				formKey = pickupForm.getString("id") + "(" + pickupForm.getString("version") + ")";
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			Form form = Form.fromGson(context.getSharedPreferences("FormsBundle", Context.MODE_PRIVATE).getString(formKey, null));
			// The name the renderer saved this form's answers under (see displayFragment)
			String prefsName = form.getFormId() + "-" + form.getFormVersion() + "-" + user.getUsr_obj_guid() + "-" + job.getJob_number() + "equipment_pickup";
			// A form that fails validation stops the submit here: neither the form nor the step
			// update is sent.
			if (!Form.validateFormEquipment(pickupFormLayout, job, form, context, prefsName, "breadcrumb")) {
				return;
			}
			// Built from the answers stored in prefsName, not from the views, so every answer the
			// renderer committed is included.
			final String submission = Form.buildSubmissionEquipment(context, form, user, job, prefsName);
			// Offline, the form and the step update are both queued, in that order.
			if (!Utility.isInternetAvailable(context)) {
				queueOffline(submission, status, notes);
				return;
			}
			((MainActivity) context).showProgressBar();
			// The form goes first; only a successful SubmitForms reply leads to the Pickup update,
			// so a rejected form leaves the step open and shows the server's message.
			new RestAdapter.Builder().setEndpoint(Utility.getApiEndpoint()).build().create(InstallsAPI.class)
					.submitForms("SubmitForms", submission, new Callback<UpdateResponse>() {
						@Override
						public void success(UpdateResponse updateResponse, Response response) {
							if (updateResponse.getSuccess()) {
								submitPickupUpdate(status, notes);
							} else {
								((MainActivity) context).hideProgressBar();
								Utility.showAlertDialogWithMessage(context, updateResponse.getMessage());
							}
						}

						@Override
						public void failure(RetrofitError error) {
							((MainActivity) context).hideProgressBar();
							// A network failure queues the form and the update together, as when
							// offline at the start.
							queueOffline(submission, status, notes);
						}
					});
		}

		// Sends the Pickup step with the chosen status and notes
		private void submitPickupUpdate(final String status, final String notes) {
			// Called directly for the plain path and after a successful form submit; offline it
			// queues only the update.
			if (!Utility.isInternetAvailable(context)) {
				queueOffline(null, status, notes);
				return;
			}
			((MainActivity) context).showProgressBar();
			// The step is always "Pickup"; the chosen status text goes through
			// Utility.toSnakeCase, and the notes are sent unchanged.
			new RestAdapter.Builder().setEndpoint(Utility.getApiEndpoint()).build().create(InstallsAPI.class)
					.updateJob("Update", job.getOrd_obj_guid(), user.getUsr_obj_guid(), Utility.getTimestamp(), "Pickup",
							Utility.toSnakeCase(status), "", "", notes, new Callback<UpdateResponse>() {
								@Override
								public void success(UpdateResponse updateResponse, Response response) {
									((MainActivity) context).hideProgressBar();
									// Success switches the row to its picked-up state; a refusal
									// keeps the controls so the user can try again.
									if (updateResponse.getSuccess()) {
										showPickedUp();
									} else {
										Utility.showAlertDialogWithMessage(context, updateResponse.getMessage());
									}
								}

								@Override
								public void failure(RetrofitError error) {
									((MainActivity) context).hideProgressBar();
									// A failed update is queued without a form, since any form was
									// already accepted or never needed.
									queueOffline(null, status, notes);
								}
							});
		}

		// Queues the form (when there is one) and the Pickup update to be sent when back online
		private void queueOffline(String submission, String status, String notes) {
			// A null submission means there is no form to queue, only the step update.
			if (submission != null) {
				Utility.addToStoredOfflineSubmissions(context, user, "form_submission", submission);
			}
			// The queued update carries the same fields as the live call in submitPickupUpdate,
			// with the timestamp taken now.
			String jobUpdateStr = Utility.generateJobUpdateString("Update", job.getOrd_obj_guid(), user.getUsr_obj_guid(),
					Utility.getTimestamp(), "Pickup", Utility.toSnakeCase(status), "", "", notes);
			Utility.addToStoredOfflineSubmissions(context, user, "job_update", jobUpdateStr);
			// The job is then handed to the offline jobs cache helper, the user is told it was
			// placed offline, and the row shows as picked up just as after an online success.
			Utility.updateJobInOfflineJobsCacheToComplete(context, job, user);
			Utility.showAlertDialogWithMessageResource(context, R.string.notification_of_job_placed_in_offline_status);
			showPickedUp();
		}

		/**
		 * The row's final state: controls and form hidden, picked-up label shown.
		 */
		private void showPickedUp() {
			breadcrumbStepStatusSpinner.setVisibility(View.GONE);
			breadcrumbStepNotes.setVisibility(View.GONE);
			submitBreadcrumbStepButton.setVisibility(View.GONE);
			pickupFormLayout.setVisibility(View.GONE);
			pickedUpLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fragment that renders the questions of the form.
	 */
	@SuppressLint({"Registered", "ValidFragment"})
	public class ProductInformationForm extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		// Runs only for a fragment attached through a FragmentManager; instances that serviceCall
		// creates with new never reach it.
		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			fragment = this;
			EquipmentPickUpArrayAdapter.context = this.getContext();
		}

		public View displayFragment(LayoutInflater inflater, String json, Jobs.Job job) {

			try {
				// Initializing root view and form data references.
				formrootView = inflater.inflate(R.layout.product_pickup_form, container, false);
				// Set before any question is built so the photo flow and getInstance reach this
				// renderer.
				formFragmentInstance=this ;
				containerId=R.id.FormFragmentContainer;

				// Every view below is created from mContext, so the static context has to be an
				// Activity before this call.
				mContext = ((Activity) context);
				currentJob = job;

				// Recalling the current user from SharedPrefs
				currentUser = Utility.recallUserFromSharedPrefsForBundle(mContext);

				currentForm = Form.fromGson(json);

				// Example: form "A", version "2-1", user guid "U", job "7" give
				// "A-2-1-U-7equipment_pickup", the same name onClick builds as prefsName to
				// validate and submit.
				savedFormDataKey = currentForm.getFormId() + "-" + currentForm.getFormVersion() + "-" + currentUser.getUsr_obj_guid() + "-" + currentJob.getJob_number()+"equipment_pickup";
				sharedPref = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor = sharedPref.edit();
				sharedPref11 = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor11 = sharedPref11.edit();

				// Clear any previously saved data for this form
				editor.remove(savedFormDataKey);
				// clear() drops every saved answer, counter and hidden-state flag in this form's
				// file, so each display starts from an empty form and answers exist only from here
				// until the submit.
				editor.clear();
				editor.apply();
				editor11.remove(savedFormDataKey);
				editor11.clear();
				editor11.apply();


				// Fresh editors on the now-empty file; the renderers below share editor11's file
				// through sharedPref11.
				savedFormDataKey = currentForm.getFormId() + "-" + currentForm.getFormVersion() + "-" + currentUser.getUsr_obj_guid() + "-" + currentJob.getJob_number()+"equipment_pickup";
				sharedPref = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor = sharedPref.edit();
				sharedPref11 = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor11 = sharedPref11.edit();
				isedittextetxt=true;

				// After the clear above this key is absent, so the photo bookkeeping maps are
				// always emptied for a new display.
				if(sharedPref11.getString("bitmapArrayhashkey",null)==null){
					thumbnailUrlsMap.clear();
					bitmapArray.clear();
				}

				// The form JSON holds the panels and popups of the form.
				panels = currentForm.getPanels();
				popups = currentForm.getPopups();

				// Focusing or tapping the form's background calls onClickAway, which hides the
				// keyboard and drops focus from the field being edited.
				formrootView.findViewById(R.id.formElement).setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							onClickAway();
						}
					}
				});
				formrootView.findViewById(R.id.formElement).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickAway();
					}
				});

				// Initializing on-screen form tools.
				initializePanelSelector(panels);
				((TextView) formrootView.findViewById(R.id.form_title)).setText(currentForm.getFormName());
				// initializePanelContent comes last because it fills R.id.formSections under
				// formrootView and reads the preferences prepared above.
				initializeCloseButton();
				// Any exception leaves the form partly built and returns whatever formrootView
				// holds at that point.
				initializePanelContent(panels, sharedPref11);
			}catch (Exception e){
				e.printStackTrace();
			}

			return formrootView;
		}

		public void initializePanelSelector(final Panel[] panels) {
			Spinner panelSelector = (Spinner) formrootView.findViewById(R.id.panelSelector);
			// With a single panel there is nothing to jump to, so the selector is hidden.
			if (panels.length>1) {
				ArrayList<String> panelNames = new ArrayList<String>();
				// Index 0 is a placeholder; index n maps to the panel whose getPosition() is n, so
				// panel positions are expected to run from 1.
				panelNames.add("Move to Panel");
				for (int i = 0; i < panels.length; i++) {
					panelNames.add(panels[i].getTitle());
				}
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, panelNames);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				panelSelector.setAdapter(dataAdapter);
				panelSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						Panel selectedPanel = null;
						if (position != 0) {
							for (int i = 0; i < panels.length; i++) {
								if (panels[i].getPosition() == position) {
									selectedPanel = panels[i];
								}
							}
						}
						if (position != 0) {
							final NestedScrollView formScroller = (NestedScrollView) formrootView.findViewById(R.id.formScroller);
							// initializePanelContent tags each panel title with the title text, so
							// the scroll target is found by title; with two panels sharing a title
							// the first match is used.
							final TextView selectedPanelTitle = (TextView) formScroller.findViewWithTag(selectedPanel.getTitle());
							// Posted so the scroll runs after pending layout, when getTop holds
							// the title's final offset.
							formScroller.post(new Runnable() {
								@Override
								public void run() {
									formScroller.smoothScrollTo(0, selectedPanelTitle.getTop());
								}
							});
							// Going back to the placeholder lets the same panel be chosen again,
							// since re-selecting the current item reports nothing.
							parent.setSelection(0);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}


				});

			} else {
				panelSelector.setVisibility(View.GONE);
			}
		}

		public void initializeCloseButton() {
			Button closeButton = (Button) formrootView.findViewById(R.id.close_form);
			closeButton.setEnabled(true);
			closeButton.setAlpha(1.0f);
			closeButton.setText("Forms");
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the form is the activity's back action.
					mContext.onBackPressed();
				}
			});
		}




        // Rebuilds every panel into formSections from the form model and the saved state; the
        // handlers call it after removeAllViews, so a redraw always starts from an empty
        // container.
        public void initializePanelContent(Panel[] panels, final SharedPreferences sharedPref){
            SharedPreferences.Editor editor = sharedPref.edit();

            rootLinearLayout = formrootView.findViewById(R.id.formSections);
            for (int panelIndex = 0; panelIndex < panels.length; panelIndex++) {

                TextView panelTitle;
                panelTitle = new TextView(mContext);
                panelTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                panelTitle.setText(panels[panelIndex].getTitle());
                panelTitle.setTextColor(mContext.getResources().getColor(R.color.black));
                panelTitle.setGravity(Gravity.CENTER);
                panelTitle.setTextSize(20);
                panelTitle.setTypeface(null, Typeface.BOLD);
                panelTitle.setPadding(0,25,0,25);
                // This tag is the lookup key the panel selector scrolls to.
                panelTitle.setTag(panels[panelIndex].getTitle());
                ((LinearLayout) rootLinearLayout).addView(panelTitle);
                int iteration;
                for(int sectionCount = 0; sectionCount < panels[panelIndex].getSection().length; sectionCount++){
                    // The int stored under a section id counts its extra entries, so a count of 2
                    // draws slots 0, 1 and 2; a section never repeated draws slot 0 only.
                    for (iteration = 0; iteration <= sharedPref.getInt(panels[panelIndex].getSection()[sectionCount].getSectionId(),0 ); iteration++) {
                        LinearLayout sectionLinearLayout = new LinearLayout(mContext);
                        sectionLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        sectionLinearLayout.setOrientation(LinearLayout.VERTICAL);
                        final int finalSectionCount = sectionCount;
                        final int finalPanelIndex = panelIndex;
                        final int finalIteration = iteration;
                        // A section's hidden state is a string under section id plus form id, e.g.
                        // section "S" in form "F" gives "SF": "true" hides it, anything else shows
                        // it.
                        if(panels[finalPanelIndex].getSection()[finalSectionCount].getIsRepeatable() == false){
                            SharedPreferences preferences = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
                            String key = panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId();
                            String defaultValue = "";
                            String savedData = preferences.getString(key, defaultValue);
                            if (savedData.length() == 0){
                                // On first draw the model's hidden flag is stored as text, "null"
                                // when unset; for a slot above 0 it goes under a prefixed key such
                                // as "(1)SF".
                                editor.putString(iteration > 0 ? "("+iteration+")" + panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId() :  panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId(), String.valueOf(panels[panelIndex].getSection()[sectionCount].getHidden()) );
                                editor.commit();
                                // A section whose hidden flag is unset or false is drawn.
                                if(panels[panelIndex].getSection()[sectionCount].getHidden() == null || !panels[panelIndex].getSection()[sectionCount].getHidden()){
                                    renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                }
                            }else {
                                // Once a state is stored, only "true" keeps the section out; the
                                // handlers write "false" or "true" to open or close it.
                                if(!savedData.equals("true")){
                                    renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                }
                            }
                        }else{
                            // l keeps the section's outer layout; each extra slot gets its own
                            // nested layout holding its fields and remove button, so removing the
                            // entry removes one view.
                            LinearLayout l = sectionLinearLayout;
                            LinearLayout sectionLinearLayout1 = new LinearLayout(mContext);
                            sectionLinearLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            sectionLinearLayout1.setOrientation(LinearLayout.VERTICAL);
                            if (iteration != 0) {
                                renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout1, editor, iteration, finalSectionCount);

                                final Button removeButton = new Button(mContext);
                                removeButton.setTextColor(mContext.getResources().getColor(R.color.white, null));
                                removeButton.setBackgroundColor(mContext.getResources().getColor(R.color.installs_green, null));
                                removeButton.setText("Remove Additional Entry");
                                LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                removeButtonParams.setMargins(0, 0, 0, 100);
                                removeButton.setLayoutParams(removeButtonParams);
                                final SharedPreferences.Editor editor1 = editor;
                                final LinearLayout sectionLinearLayout2 = sectionLinearLayout1;
                                removeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The count that renderRepeatSectionButton raised is
                                        // lowered and stored.
                                        removeCount -= 1;
                                        editor1.putInt("removeCount", removeCount);
                                        editor1.commit();
                                        l.removeView(sectionLinearLayout2);
                                        // Skipped when no extra entries remain, so the count never
                                        // goes below 0.
                                        if (sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) > 0) {


                                            String panelname = panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId();
                                            Block[] blocks = panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks();
                                            // shift the answers of later entries down by one and drop the last entry's answers
                                            for (int i = 0; i < blocks.length; i++){
                                                if(blocks[i].getBlock_type().equals("question")){
                                                    // Example: with count 3 and this being slot 1,
                                                    // "(1)q" takes the value of "(2)q", "(2)q" takes
                                                    // "(3)q", and "(3)q" is removed; the count below
                                                    // then drops to 2.
                                                    for (int formRemoveCount = finalIteration; formRemoveCount <= sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) ; formRemoveCount++) {
                                                        if(formRemoveCount == sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 )){
                                                            editor1.remove("("+formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0]);
                                                        }else{
                                                            editor1.putString("(" + formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0], sharedPref.getString("(" + (formRemoveCount+1) + ")" + blocks[i].getQuestion().getKey()[0], ""));
                                                            editor1.commit();
                                                        }
                                                    }
                                                }
                                            }
                                            // Lowering the count makes the redraw draw one slot
                                            // fewer.
                                            editor1.putInt(panelname, sharedPref.getInt(panelname, 0) - 1);
                                            editor1.commit();
                                            // Drawn again, the later entries' fields and remove
                                            // buttons take their new slots
                                            ((LinearLayout) rootLinearLayout).removeAllViews();
                                            initializePanelContent(panels, sharedPref);

                                        }
                                    }
                                });
                                LinearLayout layoutHolder = sectionLinearLayout1;
                                layoutHolder.addView(removeButton);

                                sectionLinearLayout = l;
                                sectionLinearLayout.addView(layoutHolder);


                            } else {
                                // Slot 0 of a repeatable section draws straight into the outer
                                // layout, under the same hidden-state rules as a non-repeatable
                                // section.
                                sectionLinearLayout = l;
                                SharedPreferences preferences = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
                                String key = panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId();
                                String savedData = preferences.getString(key,"");
                                if (savedData.length() == 0) {
                                    editor.putString(panels[panelIndex].getSection()[finalSectionCount].getSectionId() + currentForm.getFormId(), String.valueOf(panels[panelIndex].getSection()[finalSectionCount].getHidden()) );
                                    editor.commit();
                                    if((panels[panelIndex].getSection()[sectionCount].getHidden() == null || !panels[panelIndex].getSection()[sectionCount].getHidden())){
                                        renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                    }
                                }else{
                                    if(!savedData.equals("true")) {
                                        renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                    }
                                }
                            }
                            // Only the last slot gets the add button, so it always sits below the
                            // last entry.
                            if(iteration == sharedPref.getInt(panels[panelIndex].getSection()[sectionCount].getSectionId(),0 )) {
                                SharedPreferences preferences1 = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);

                                // A form named "Product Information Form" (any case) gets the
                                // button only once the section's state is stored and not "true";
                                // other forms always get it.
                                if(currentForm.getFormName().equalsIgnoreCase("Product Information Form")){
                                    String keyCheck = panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId();
                                    String defaultValueCheck = "";
                                    String savedDataCheck = preferences1.getString(keyCheck, defaultValueCheck);
                                    if(savedDataCheck.length() != 0 && !savedDataCheck.equals("true")){
                                        renderRepeatSectionButton(panelIndex, sectionCount, iteration, panels, editor, sharedPref, sectionLinearLayout, (LinearLayout) rootLinearLayout);
                                    }
                                }else{
                                    renderRepeatSectionButton(panelIndex, sectionCount, iteration, panels, editor, sharedPref, sectionLinearLayout, (LinearLayout) rootLinearLayout);

                                }


                            }
                        } // repeatSection

                        ((LinearLayout) rootLinearLayout).addView(sectionLinearLayout);
                    }
                }
            }
        }


        // Adds an "add additional entry" button; each press draws one more entry below and puts a
        // fresh add button under it, so the layout grows one entry per press.
        public void renderRepeatSectionButton(final int finalPanelIndex, final int finalSectionCount, final int finalIteration, final Panel[] panels, final SharedPreferences.Editor editor, final SharedPreferences sharedPref, final LinearLayout sectionLinearLayout, final LinearLayout rootLinearLayout){
            final Button repeatSectionButton = new Button(mContext);
            repeatSectionButton.setTextColor(mContext.getResources().getColor(R.color.white));
            repeatSectionButton.setBackgroundColor(mContext.getResources().getColor(R.color.installs_green));
            repeatSectionButton.setText("add additional entry");
            LinearLayout.LayoutParams repeatButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            repeatButtonParams.setMargins(0, 0, 0, 100);
            repeatSectionButton.setLayoutParams(repeatButtonParams);
            repeatSectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pressed button hides itself; the recursive call at the end adds its
                    // replacement after the new entry.
                    repeatSectionButton.setVisibility(View.GONE);

                    // Both counters are raised and committed; the checkbox handlers later read
                    // "repeatitemCount" back.
                    repeatitemCount += 1;
                    editor.putInt("repeatitemCount", repeatitemCount);
                    editor.commit();

                    removeCount += 1;
                    editor.putInt("removeCount", removeCount);
                    editor.commit();
                    final LinearLayout sectionLinearLayout1 = new LinearLayout(mContext);
                    sectionLinearLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    sectionLinearLayout1.setOrientation(LinearLayout.VERTICAL);

                    String panelname = panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId();

                    // The section's entry count rises by one and is committed before it is read
                    // back, so the new entry gets the next slot: count 0 becomes 1 and its answers
                    // are saved as "(1)key".
                    editor.putInt(panelname, sharedPref.getInt(panelname,0 ) + 1 );
                    editor.commit();
                    // The new entry's own slot, kept for its remove button so the answer shift
                    // starts there.
                    final int entryIteration = sharedPref.getInt(panelname, 0);

                    // The blocks are drawn with the new count as slot prefix.
                    renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout1, editor,  sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) , finalSectionCount);

                    sectionLinearLayout.addView(sectionLinearLayout1);

                    final Button removeButton = new Button(mContext);
                    removeButton.setTextColor(mContext.getResources().getColor(R.color.white));
                    removeButton.setBackgroundColor(mContext.getResources().getColor(R.color.installs_green));
                    removeButton.setText("remove additional entry");
                    LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    removeButtonParams.setMargins(0, 0, 0, 100);
                    removeButton.setLayoutParams(removeButtonParams);

                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Same removal as the remove buttons drawn by initializePanelContent:
                            // count down, view removed, answers shifted, count lowered, everything
                            // redrawn.
                            removeCount -= 1;
                            editor.putInt("removeCount", removeCount);
                            editor.commit();
                            sectionLinearLayout.removeView(sectionLinearLayout1);

                            if (sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) > 0) {

                                String panelname = panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId();
                                Block[] blocks = panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks();
                                for (int i = 0; i < blocks.length; i++){
                                    if(blocks[i].getBlock_type().equals("question")){
                                        // The shift starts at this entry's own slot, so the
                                        // entries before it keep their answers.
                                        for (int formRemoveCount = entryIteration; formRemoveCount <= sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) ; formRemoveCount++) {
                                            if(formRemoveCount == sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 )){
                                                editor.remove("("+formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0]);
                                            }else{
                                                editor.putString("(" + formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0], sharedPref.getString("(" + (formRemoveCount+1) + ")" + blocks[i].getQuestion().getKey()[0], ""));
                                                editor.commit();
                                            }
                                        }
                                    }
                                }
                                // The redraw then draws one slot fewer for this section.
                                editor.putInt(panelname, sharedPref.getInt(panelname, 0) - 1);
                                editor.commit();
                                // Drawn again, the later entries' fields and remove buttons
                                // take their new slots
                                rootLinearLayout.removeAllViews();
                                initializePanelContent(panels, sharedPref);

                            }
                        }
                    });
                    sectionLinearLayout1.addView(removeButton);
                    // The new add button goes into the same section layout, below the entry just
                    // added.
                    renderRepeatSectionButton(finalPanelIndex, finalSectionCount, sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ), panels, editor, sharedPref, sectionLinearLayout, rootLinearLayout);


                }
            });
            sectionLinearLayout.addView(repeatSectionButton);


        }




        // pos is the entry slot used as the "(n)" key prefix; the last argument, named iteration,
        // receives the caller's section index and is passed on only to renderCheckBox as its last
        // argument.
        public void renderBlocksForSection(Block[] blocks, LinearLayout formLayout, SharedPreferences.Editor formDataEditor, int pos, int iteration){
            // mSave is the form's save button; a scope block hides it.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(savedFormDataKey,Context.MODE_PRIVATE);
            View mSave = formrootView.findViewById(R.id.saveFormButton);
            String prompt1 = "";
            String dependingQuestionKey = "";
            String answer = "";
            String section_id = "";
            int check=0;

            // Dependency data (section id, answer, depending key, prompt) is kept in variables
            // declared outside the loop, so a block without its own dependency reuses the last
            // values set by an earlier block in this section.
            for(int i=0; i< blocks.length; i++){
                switch(blocks[i].getBlock_type()){
                    case "question":
                        String dataType = blocks[i].getQuestion().getDataType();


                        Dependent_section[] dependent_sections = blocks[i].getQuestion().getDependent_section();
                        Depending_Questions[] depending_questions2 = blocks[i].getQuestion().getDepending_questions();


                        if( dependent_sections != null){
                            // Only the first dependent section entry is read; its section id and
                            // expected answer go to the dropdown and checkbox renderers.
                            dependent_section1 = dependent_sections[0];
                            section_id = dependent_section1.getSection_id();
                            answer = dependent_section1.getAnswer();
                           check++;

                        }
                        // issamesections is raised once every block seen so far in the section has
                        // had a dependent section.
                        if(check == blocks.length){
                            issamesections = true;

                        }

                        if( depending_questions2 != null){
                            // Only the first depending question is used; its first key is the
                            // dependingQuestionKey passed on, and this block's prompt travels with
                            // it.
                            depending_questions1 = Arrays.toString(depending_questions2[0].getKey());
                            dependingQuestionKey = blocks[i].getQuestion().getDepending_questions()[0].getKey()[0];
                            prompt1 = blocks[i].getQuestion().getPrompt();
                        }

                        for(int k=0; k<blocks.length; k++) {

                            // The loop leaves cbPrompt holding this block's prompt.
                            cbPrompt = blocks[i].getQuestion().getPrompt();

                        }
                        String hiddencheck;
                        // The key is the question's whole key list in Arrays.toString form, e.g.
                        // "[q7]Hiddencheck", or "(2)[q7]Hiddencheck" for slot 2; the dropdown
                        // handler writes "true" or "false" there.
                        if(pos > 0){
                            hiddencheck = sharedPreferences.getString("("+pos+")"+Arrays.toString(blocks[i].getQuestion().getKey())+"Hiddencheck", "");
                        }else {
                            hiddencheck = sharedPreferences.getString(Arrays.toString(blocks[i].getQuestion().getKey()) + "Hiddencheck", "");

                        }

                        // A question whose hidden flag is unset or false is drawn; a data type not
                        // listed below draws nothing.
                        if(blocks[i].getQuestion().getHidden() == null || blocks[i].getQuestion().getHidden() == false){

                            // Each case gets the slot for key prefixes; dropdown, checkbox and
                            // photo also get the dependency data collected above.
                            switch(dataType){
                                case "numberbox":

                                    renderNumberBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);

                                    break;
                                case "textarea":

                                    renderTextarea(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                    break;
                                case "textbox":

                                    renderTextBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                    break;

                                case "dropdown":

                                    renderDropdown(blocks,i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id,answer,dependingQuestionKey,"",prompt1);

                                    break;
                                case "checkbox":
                                    renderCheckBox(blocks, i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id,answer,dependingQuestionKey,"",prompt1,iteration);
                                    break;

                                case "photo":
                                    renderphoto(blocks, i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id);
                                    break;

                                case "pricebox":
                                    renderPriceBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                    break;

                                case "signature":
                                    renderSignatureButton(blocks, i, (LinearLayout) formLayout,pos,formDataEditor);
                                    break;


                                case "chat":
                                    renderChatButton(blocks, i, (LinearLayout) formLayout,pos,formDataEditor);
                                    break;
                            }
                        }else{

                            // hidden questions are only shown once they have been unhidden
                            if(hiddencheck.length() != 0 && hiddencheck.equalsIgnoreCase("false")) {

                                switch (dataType) {
                                    case "numberbox":

                                        renderNumberBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);

                                        break;
                                    case "textarea":

                                        renderTextarea(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                        break;
                                    case "textbox":

                                        renderTextBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                        break;

                                    case "dropdown":

                                        renderDropdown(blocks, i, (LinearLayout) formLayout, pos, formDataEditor, isdependent, section_id, answer, dependingQuestionKey, "",prompt1);

                                        break;
                                    case "checkbox":
                                        renderCheckBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor, isdependent, section_id, answer, dependingQuestionKey, "",prompt1,iteration);
                                        break;
                                    case "photo":
                                        renderphoto(blocks, i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id);
                                        break;

                                    case "pricebox":
                                        renderPriceBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                        break;

                                    case "signature":
                                        renderSignatureButton(blocks, i, (LinearLayout) formLayout, pos, formDataEditor);
                                        break;


                                    case "chat":
                                        renderChatButton(blocks, i, (LinearLayout) formLayout,pos,formDataEditor);
                                        break;
                                }
                            }
                        }
                        break;

                    case "statement":
                        Object heading = blocks[i].getStatement().get("heading");
                        TextView mStatHead = new TextView(mContext);
                        mStatHead.setTextColor(mContext.getResources().getColor(R.color.black));
                        // Heading and content are read from the statement map and cast to
                        // CharSequence, so both have to be strings.
                        mStatHead.setText((CharSequence) heading);
                        ((LinearLayout) formLayout).addView(mStatHead);
                        TextView mContent = new TextView(mContext);
                        mContent.setTextColor(mContext.getResources().getColor(R.color.black));
                        Object content = blocks[i].getStatement().get("content");
                        mContent.setText((CharSequence) content);
                        ((LinearLayout) formLayout).addView(mContent);
                        LinearLayout.LayoutParams mContentParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mContentParam.setMargins(0, 0, 0, 25);
                        mContent.setLayoutParams(mContentParam);
                        break;

                    case "scope":

                        // Any scope block hides the form's save button for the whole display.
                        mSave.setVisibility(View.GONE);
                        // Each scope gets a bold heading; its items follow with a bullet at 50 px
                        // indent, and sub-items with a hollow bullet at 100 px.
                        for (int k = 0; k < blocks[i].getScope().length; k++) {
                            TextView mScopeTag = new TextView(mContext);
                            mScopeTag.setTextColor(mContext.getResources().getColor(R.color.black));
                            mScopeTag.setText(blocks[i].getScope()[k].getHeading());
                            mScopeTag.setTypeface(null, Typeface.BOLD);
                            LinearLayout.LayoutParams mScodeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mScodeParams.setMargins(0, 00, 0, 15);
                            mScopeTag.setLayoutParams(mScodeParams);
                            ((LinearLayout) formLayout).addView(mScopeTag);
                            if (blocks[i].getScope()[k].getItems() != null) {
                                for (int j = 0; j < blocks[i].getScope()[k].getItems().length; j++) {
                                    LinearLayout parent = new LinearLayout(mContext);
                                    parent.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams mItemParAments = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    mItemParAments.setMargins(50, 0, 0, 15);
                                    parent.setLayoutParams(mItemParAments);
                                    TextView mItemTag = new TextView(mContext);
                                    mItemTag.setTextColor(mContext.getResources().getColor(R.color.black));
                                    mItemTag.setText("\u2022");
                                    parent.addView(mItemTag);
                                    TextView mItemText = new TextView(mContext);
                                    mItemText.setTextColor(mContext.getResources().getColor(R.color.black));
                                    if (blocks[i].getScope()[k].getItems()[j].getFormatting() != null) {
                                        String temp = "";
                                        // each formatting entry wraps a range of words in an HTML tag
                                        for (int l = 0; l < blocks[i].getScope()[k].getItems()[j].getFormatting().length; l++) {
                                            // temp holds the text tagged by the previous
                                            // formatting entry, so each entry is applied on top of
                                            // the last and setText ends with all tags in place.
                                            HashMap scopeMap = blocks[i].getScope()[k].getItems()[j].getFormatting()[l];
                                            String[] Items_array;
                                            if (temp != "")
                                                Items_array = temp.split(" ");
                                            else
                                                Items_array = blocks[i].getScope()[k].getItems()[j].getContent().split(" ");
                                            // start and num_words are stored as strings and
                                            // counted in words split on single spaces.
                                            int startText = Integer.parseInt((String) scopeMap.get("start"));
                                            // endText is the index just past the last word of the
                                            // range, so the closing tag goes after word endText - 1;
                                            // a range of no words gets no tag.
                                            int endText = Integer.parseInt((String) scopeMap.get("start")) + Integer.parseInt((String) scopeMap.get("num_words"));
                                            temp = "";
                                            // Example: content "pick up the old unit", start "2",
                                            // num_words "2", tag "b" gives endText 4 and "pick up
                                            // <b>the old</b> unit "; a one-word range closes its
                                            // tag on the same word.
                                            for (int p = 0; p < Items_array.length; p++) {
                                                if (p == startText && endText > startText) {
                                                    temp = temp + "<" + scopeMap.get("tag") + ">" + Items_array[p] + (p == endText - 1 ? "</" + scopeMap.get("tag") + ">" : "") + " ";
                                                } else if (p == endText - 1 && endText > startText) {
                                                    temp = temp.concat(Items_array[p] + "</" + scopeMap.get("tag") + "> ");
                                                } else {
                                                    temp = temp + Items_array[p] + " ";
                                                }
                                            }
                                            mItemText.setText(Html.fromHtml(temp));
                                        }
                                    } else {
                                        mItemText.setText(blocks[i].getScope()[k].getItems()[j].getContent());
                                    }
                                    LinearLayout.LayoutParams mItemTextParAments = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    mItemTextParAments.setMargins(15, 0, 0, 0);
                                    mItemText.setLayoutParams(mItemTextParAments);
                                    parent.addView(mItemText);
                                    ((LinearLayout) formLayout).addView(parent);
                                    if (blocks[i].getScope()[k].getItems()[j].getItems() != null) {
                                        for (int m = 0; m < blocks[i].getScope()[k].getItems()[j].getItems().length; m++) {
                                            LinearLayout subParent = new LinearLayout(mContext);
                                            subParent.setOrientation(LinearLayout.HORIZONTAL);
                                            LinearLayout.LayoutParams mSubItemPars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            mSubItemPars.setMargins(100, 0, 0, 15);
                                            subParent.setLayoutParams(mSubItemPars);
                                            TextView mSubItemTag = new TextView(mContext);
                                            mSubItemTag.setTextColor(mContext.getResources().getColor(R.color.black));
                                            // Sub-items use the same word-range formatting as
                                            // items, built the same way.
                                            mSubItemTag.setText("\u25cb");
                                            subParent.addView(mSubItemTag);
                                            TextView mSubItemText = new TextView(mContext);
                                            mSubItemText.setTextColor(mContext.getResources().getColor(R.color.black));
                                            if (blocks[i].getScope()[k].getItems()[j].getItems()[m].getFormatting() != null) {
                                                String temp = "";
                                                for (int n = 0; n < blocks[i].getScope()[k].getItems()[j].getItems()[m].getFormatting().length; n++) {
                                                    HashMap scopeMap = blocks[i].getScope()[k].getItems()[j].getItems()[m].getFormatting()[n];
                                                    String[] itemsArray;
                                                    if (temp != "")
                                                        itemsArray = temp.split(" ");
                                                    else
                                                        itemsArray = blocks[i].getScope()[k].getItems()[j].getItems()[m].getContent().split(" ");
                                                    int startText = Integer.parseInt((String) scopeMap.get("start"));
                                                    int endText = Integer.parseInt((String) scopeMap.get("start")) + Integer.parseInt((String) scopeMap.get("num_words"));
                                                    temp = "";
                                                    for (int q = 0; q < itemsArray.length; q++) {
                                                        if (q == startText && endText > startText) {
                                                            temp = temp + "<" + scopeMap.get("tag") + ">" + itemsArray[q] + (q == endText - 1 ? "</" + scopeMap.get("tag") + ">" : "") + " ";
                                                        } else if (q == endText - 1 && endText > startText) {
                                                            temp = temp.concat(itemsArray[q] + "</" + scopeMap.get("tag") + "> ");
                                                        } else {
                                                            temp = temp + itemsArray[q] + " ";
                                                        }
                                                    }
                                                    mSubItemText.setText(Html.fromHtml(temp));
                                                }
                                            } else {
                                                mSubItemText.setText(blocks[i].getScope()[k].getItems()[j].getItems()[m].getContent());
                                            }
                                            LinearLayout.LayoutParams mSubItemTextPar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            mSubItemTextPar.setMargins(15, 0, 0, 0);
                                            mSubItemText.setLayoutParams(mSubItemTextPar);
                                            subParent.addView(mSubItemText);
                                            ((LinearLayout) formLayout).addView(subParent);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                }
            }

        }

        // Adds a button labelled with the prompt; it stores no answer.
        public void renderChatButton(Block[] blocks, int pos, LinearLayout formLayout, int iteration, SharedPreferences.Editor formDataEditor) {

            Button cb=new Button(mContext);
            cb.setBackgroundColor(mContext.getResources().getColor(R.color.installs_green, null));
            cb.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.button_border,null));

            cb.setTextColor(mContext.getResources().getColor(R.color.white, null));

            cb.setText(blocks[pos].getQuestion().getPrompt());

            LinearLayout.LayoutParams Ov_cb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Ov_cb.setMargins(0, 0, 0, 50);
            cb.setLayoutParams(Ov_cb);

            cb.setPadding(10, 10, 10, 10);
            formLayout.addView(cb);

            cb.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    String user_id= Utility.getUserId();
                    // The chat address is the R.string.chat_url resource with the user id appended
                    // as a user_id query parameter, opened by any app that handles ACTION_VIEW.
                    final String s=mContext.getResources().getString(R.string.chat_url)+"?user_id="+user_id;
                    Log.d("launch chat","chat url= "+s);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(s));
                    mContext.startActivity(browserIntent, null);

                }
            });
        }



        // Answers are stored as typed text, never parsed, under the question's first key with the
        // slot prefix.
        public void renderNumberBox(Block[] blocks, int pos, LinearLayout formLayout, int iteration, SharedPreferences.Editor formDataEditor,Boolean isdependent){
            TextView prompt = new TextView(mContext);
            prompt.setTextColor(mContext.getResources().getColor(R.color.black));
            prompt.setText(blocks[pos].getQuestion().getPrompt());
            LinearLayout.LayoutParams prompt_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            prompt_params.setMargins(5, 00, 0, 10);
            prompt.setLayoutParams(prompt_params);
            formLayout.addView(prompt);

            final EditText answer = new EditText(mContext);
            answer.setInputType(InputType.TYPE_CLASS_NUMBER);
            answer.setBackgroundResource(R.drawable.dropdown_border);
            answer.setImeOptions(EditorInfo.IME_ACTION_DONE);
            answer.setSingleLine(true);
            LinearLayout.LayoutParams ans_edt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ans_edt.setMargins(0, 0, 0, 50);
            answer.setLayoutParams(ans_edt);
            answer.setPadding(10, 10, 10, 10);
            answer.setHint("Please answer here");
            // The "required" tag marks the field for the form's required-field checks.
            if(blocks[pos].getQuestion().getRequired())
                answer.setTag("required");

            formLayout.addView(answer);

            SharedPreferences sharedPreferences = mContext.getSharedPreferences(savedFormDataKey,Context.MODE_PRIVATE);
            String questionKey;
            // Example: key "qty" in slot 2 is saved as "(2)qty"; slot 0 uses the key as is.
            if(iteration>0){
                questionKey = "("+iteration+")" + blocks[pos].getQuestion().getKey()[0];
            }else{
                questionKey= blocks[pos].getQuestion().getKey()[0];
            }
            String savedAnswer = sharedPreferences.getString(questionKey, "");
            if(savedAnswer.length() != 0){
                answer.setText(savedAnswer);
            }

            final String savedFormFieldDataKey = questionKey;

            answer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke is committed, so the stored answer always matches the field
                    // and a redraw restores it.
                    formDataEditor.putString(savedFormFieldDataKey, answer.getText().toString());
                    formDataEditor.commit();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }




        // is_multiSection is accepted but not read; the answer key depends on the prompt, see
        // onTextChanged.
        public void renderTextBox(final Block[] blocks, final int i,
                                   final LinearLayout linearLayout,
                                   final int iteration,
                                   final SharedPreferences.Editor formDataEditor,
                                   Boolean is_multiSection) {
            //Set the question description/details
            TextView textView = new TextView(mContext);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setText(blocks[i].getQuestion().getPrompt());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(5, 0, 0, 10);
            textView.setLayoutParams(layoutParams);
            linearLayout.addView(textView);
            final EditText editText = new EditText(mContext);
            // Only the two client SKU prompts get a numeric keyboard.
            if (blocks[i].getQuestion().getPrompt().equalsIgnoreCase("client SKUu?") || blocks[i].getQuestion().getPrompt().equalsIgnoreCase("client SKU?")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }

            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(true);

            editText.setBackgroundResource(R.drawable.dropdown_border);

            editText.setPadding(5, 5, 5, 5);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams1.setMargins(0, 0, 0, 50);
            editText.setLayoutParams(layoutParams1);
            editText.setPadding(10, 10, 10, 10);
            editText.setHint("Please answer here");
            //add a tag for the required views so that it will be
            //easier to figure out which one is the required field
            if (blocks[i].getQuestion().getRequired()) editText.setTag("required");
            linearLayout.addView(editText);

            //get the saved data if exists and display it on the screen
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    savedFormDataKey, Context.MODE_PRIVATE);
            final String key_list[] = blocks[i].getQuestion().getKey();

            // Two-part keys hold the saved "notes" answer under the whole key list
            String savedNotes;

            // A two-part key belongs to a notes field; its text is restored from the whole key
            // list, e.g. "[k1, k2]", and only when the prompt is "notes".
            if (key_list.length == 2) {
                if (iteration > 0) {
                    savedNotes = sharedPref.getString("(" + iteration + ")" + Arrays.toString(key_list), "");
                } else {
                    savedNotes = sharedPref.getString("" + Arrays.toString(key_list), "");
                }
                if (savedNotes.length() != 0 && blocks[i].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                    editText.setText(savedNotes);
                }
            }


          /*
            Get the saved data
          */
            String saved_key;
            String cachedData;
            if (iteration > 0) {
                saved_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0];
                cachedData = sharedPref.getString(saved_key, "");
            } else {
                saved_key = blocks[i].getQuestion().getKey()[0];
                cachedData = sharedPref.getString(saved_key, "");
            }
            if (cachedData.length() != 0) {

                // Stored values equal to yes, no, Not Received, Picked up, true or false (any
                // case) are not shown in the text box; any other stored text is.
                if (!cachedData.equalsIgnoreCase("yes") && !cachedData.equalsIgnoreCase("no") &&
                        !cachedData.equalsIgnoreCase("Not Received") && !cachedData.equalsIgnoreCase("Picked up")
                        && !cachedData.equalsIgnoreCase("true") && !cachedData.equalsIgnoreCase("false")) {
                    editText.setText(cachedData);
                }

            }

            // A second copy of a notes answer is kept under the first key plus ",saved_data".
            final String saved_data_key;
            if (iteration > 0) {
                saved_data_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0] + ",saved_data";
            } else {
                saved_data_key = blocks[i].getQuestion().getKey()[0] + ",saved_data";
            }


            final String finalSaved_key = saved_key;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // A notes field saves under the whole key list and under the ",saved_data"
                    // key; any other text box saves under its first key with the slot prefix.
                    if (blocks[i].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                        String notesKey;
                        if (iteration > 0) {
                            notesKey = "(" + iteration + ")" + Arrays.toString(key_list);
                        } else {
                            notesKey = "" + Arrays.toString(key_list);
                        }

                        formDataEditor.putString(notesKey, editText.getText().toString());
                        formDataEditor.commit();
                        formDataEditor.putString(saved_data_key, editText.getText().toString());
                        formDataEditor.commit();
                    } else if (!blocks[i].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                        formDataEditor.putString(finalSaved_key, editText.getText().toString());
                        formDataEditor.commit();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Same storage as renderNumberBox, in a four-line box that scrolls inside the form.
        public void renderTextarea(final Block[] blocks, final int i,
                                    final LinearLayout ll, final int iteration,
                                    final SharedPreferences.Editor editor,
                                    Boolean is_multisection) {
            //Set the question description/details
            TextView textView = new TextView(mContext);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setText(blocks[i].getQuestion().getPrompt());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(5, 0, 0, 10);
            textView.setLayoutParams(layoutParams);
            ll.addView(textView);


            final EditText editText = new EditText(mContext);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setGravity(Gravity.TOP);
            editText.setScroller(new Scroller(mContext));
            editText.setVerticalScrollBarEnabled(true);
            editText.setMovementMethod(new ScrollingMovementMethod());
            editText.setLines(4);
            // While a finger is down the parent scroll view is told not to intercept, so dragging
            // scrolls the text instead of the form; finger-up hands scrolling back.
            editText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v == editText) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            isedittextetxt = true;
                        }
                    }
                    // Returning false lets the EditText handle the touch itself, for cursor and
                    // focus.
                    return false;
                }
            });
            editText.setBackgroundResource(R.drawable.dropdown_border);
            editText.setPadding(5, 5, 5, 5);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(0, 0, 0, 50);
            editText.setLayoutParams(lp);
            editText.setPadding(10, 10, 10, 10);
            editText.setHint("Please answer here");
            if (blocks[i].getQuestion().getRequired()) editText.setTag("required");
            ll.addView(editText);
            //get the saved data if exists and display it on the screen
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    savedFormDataKey, Context.MODE_PRIVATE);
          /*
            Get the saved data
          */
            String saved_key;
            String saved_data;
            if (iteration > 0) {
                saved_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            } else {
                saved_key = blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            }
            if (saved_data.length() != 0) {
                editText.setText(saved_data);
            }

            final String finalSaved_key1 = saved_key;

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change is committed under the slotted key.
                    editor.putString(finalSaved_key1, editText.getText().toString());
                    editor.commit();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // From renderBlocksForSection, current_key receives the dependent section's answer,
        // depended_next_question the depending question key, and containsonlyTricolor the
        // depending prompt.
        public void renderDropdown(final Block[] blocks, final int i,
                                    final LinearLayout ll, final int iteration,
                                    final SharedPreferences.Editor editor, Boolean is_multiSection
                , final String section_id, String current_key, final String depended_next_question,
                                    String depdend_question_id,
                                    String containsonlyTricolor) {
            //Set the question description/details
            TextView textView = new TextView(mContext);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setText(blocks[i].getQuestion().getPrompt());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );


            layoutParams.setMargins(5, 0, 0, 10);
            textView.setLayoutParams(layoutParams);
            ll.addView(textView);

            //create a linear layout for the spinner ans set its parms
            LinearLayout linearLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            ll_params.setMargins(0, 0, 0, 50);
            linearLayout.setLayoutParams(ll_params);
            linearLayout.setBackgroundResource(R.drawable.dropdown_border);

            //create a spinner
            final Spinner spinner = new Spinner(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(10, 10, 10, 10);
            spinner.setLayoutParams(params);

            ArrayList<String> spinnerValues = new ArrayList<>();
            HashMap<String, String>[] options = blocks[i].getQuestion().getOptions();

            // Index 0 is an empty entry, so a new dropdown shows no answer and the option prompts
            // start at index 1.
            spinnerValues.add("");
            for (int x = 0; x < options.length; x++) {
                spinnerValues.add(options[x].get("prompt"));
            }
            //Create adapter for the spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    mContext, android.R.layout.simple_spinner_item, spinnerValues
            );
            dataAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item
            );
            spinner.setAdapter(dataAdapter);

            // A placeholder; the SpinnerInteractionListener set at the end replaces it.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            //add the spinner to its respected views
            linearLayout.addView(spinner);
            ll.addView(linearLayout);

            // The "required" tag lets the form's required-field checks find this spinner.
            if (blocks[i].getQuestion().getRequired()) spinner.setTag("required");


            SharedPreferences sharedPref = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
            //get the saved data if exists and display it on the screen


            int index = 0;
          /*
            Get the saved data
          */
            String saved_key;
            String saved_data;
            if (iteration > 0) {
                saved_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            } else {
                saved_key = blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            }
            // The saved answer is matched by exact text; a value no longer among the options
            // leaves index 0, the empty entry.
            if (saved_data.length() != 0) {
                for (int m = 0; m < spinnerValues.size(); m++) {
                    if (spinnerValues.get(m).equals(saved_data)) {
                        index = m;
                        break;
                    }
                }
                spinner.setSelection(index);
            }

            ll.setTag(ll.indexOfChild(ll));

            final SharedPreferences finalSharedPref = sharedPref;
            final String finalSaved_key2 = saved_key;


            // userSelect separates a user's pick from programmatic ones: every selection is saved,
            // but only one following a touch runs spinnerSelect.
            class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
                boolean userSelect = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    userSelect = true;
                    return false;
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    // Saved on every report, including the restore by setSelection and the first
                    // report after layout.
                    editor.putString(finalSaved_key2, spinner.getSelectedItem().toString());
                    editor.apply();

                    // Only react to selections made by the user, not programmatic ones
                    if (userSelect) {
                        // Reset at once so the next programmatic report after this pick does not
                        // run the dependency logic again.
                        userSelect = false;
                        spinnerSelect(spinner.getSelectedItem().toString(), pos);
                    }
                }

                /**
                 * Two cases for a question with a dependent section: its answer opens the section
                 * (state "false") and unhides the depending question; any other answer re-hides
                 * that question and closes the section once no other opening dropdown remains.
                 * Each change ends in a full redraw.
                 */
                @TargetApi(Build.VERSION_CODES.N)
                private void spinnerSelect(String selected_item, int pos) {
                    String saved_section_key1;
                    String[] hiddenarray;
                    String hidenchecklastoption_key;

                    if (blocks[i].getQuestion().getDependent_section() != null &&
                            blocks[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase(selected_item)) {
                        for (int x = 0; x < panels.length; x++) {
                            for (int y = 0; y < panels[x].getSection().length; y++) {

                                // Finds the panel and section whose id matches; section_index
                                // becomes that section's position minus one.
                                if (panels[x].getSection()[y].getSectionId().equals(section_id)) {
                                    EquipmentPickUpArrayAdapter.this.position = panels[x].getSection()[y].getPosition();
                                    panel_index = x;
                                    section_index = EquipmentPickUpArrayAdapter.this.position - 1;
                                }
                            }
                        }

                        if (iteration > 0) {
                            saved_section_key1 = "(" + iteration + ")" + panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                        } else {
                            saved_section_key1 = panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                        }
                        // Slot-prefixed like the key initializePanelContent writes for that slot.
                        editor.putString(saved_section_key1, "false").apply();
                        // The block index is remembered as one that opened this section and stored
                        // for the else branch to read.
                        blockpositionlistDropDown.add(i);

                        editor.putString("blockpositionarraydropdown", blockpositionlistDropDown.toString());
                        editor.apply();
                        if ((blocks[i].getQuestion().getDepending_questions() != null && blocks[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(depended_next_question))) {
                            depending_position = blocks[i].getBlock_pos();
                            if (iteration > 0) {
                                // The depending question is the block at getBlock_pos of the
                                // section one before section_index; its hidden-check key is built
                                // like the one renderBlocksForSection reads, e.g.
                                // "[q7]Hiddencheck".
                                hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                hidenchecklastoption_key = "(" + iteration + ")" + Arrays.toString(hiddenarray) + "Hiddencheck";
                            } else {
                                hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                hidenchecklastoption_key = Arrays.toString(hiddenarray) + "Hiddencheck";
                            }
                            editor.putString(hidenchecklastoption_key, "false").apply();
                        }

                        ((LinearLayout) rootLinearLayout).removeAllViews();
                        // The redraw removes all views, this spinner included, and draws them
                        // again from the new state.
                        initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, finalSharedPref);
                    } else if (blocks[i].getQuestion().getDependent_section() != null) {
                        for (int x = 0; x < panels.length; x++) {
                            for (int y = 0; y < panels[x].getSection().length; y++) {
                                if (panels[x].getSection()[y].getSectionId().equals(section_id)) {
                                    EquipmentPickUpArrayAdapter.this.position = panels[x].getSection()[y].getPosition();
                                    panel_index = x;
                                    section_index = EquipmentPickUpArrayAdapter.this.position - 1;
                                }
                            }
                        }
                        if ((blocks[i].getQuestion().getDepending_questions() != null)) {
                            if (blocks[i].getQuestion().getDepending_questions() != null && blocks[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(depended_next_question)) {
                                depending_position = blocks[i].getBlock_pos();
                                if (iteration > 0) {
                                    hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                    hidenchecklastoption_key = "(" + iteration + ")" + Arrays.toString(hiddenarray) + "Hiddencheck";
                                } else {
                                    hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                    hidenchecklastoption_key = Arrays.toString(hiddenarray) + "Hiddencheck";
                                }
                                // "true" keeps the depending question from being drawn on the
                                // redraw that follows.
                                editor.putString(hidenchecklastoption_key, "true").apply();
                                ((LinearLayout) rootLinearLayout).removeAllViews();
                                initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, finalSharedPref);
                            }
                            // The stored opening positions, e.g. "[2, 5]", are read back to decide
                            // whether the section stays open.
                            String searchkeystringdependent = finalSharedPref.getString("blockpositionarraydropdown", null);
                            if (searchkeystringdependent != null) {

                                ArrayList<Integer> dependentPositions = new ArrayList<Integer>();
                                try {
                                    JSONArray searchkeystringdependent1 = new JSONArray(searchkeystringdependent);

                                    String[] previousSection = new String[searchkeystringdependent1.length()];


                                    for (int n = 0; n < searchkeystringdependent1.length(); n++) {
                                        previousSection[n] = searchkeystringdependent1.getString(n);
                                        dependentPositions.add(searchkeystringdependent1.getInt(n));
                                    }

                                    // drop duplicate block positions
                                    HashSet<Integer> hs = new HashSet<>();

                                    // Passing the list through a HashSet drops duplicate
                                    // positions; their order is not kept.
                                    hs.addAll(dependentPositions);
                                    dependentPositions.clear();
                                    dependentPositions.addAll(hs);

                                    for (int x = 0; x < dependentPositions.size(); x++) {

                                        if (dependentPositions.get(x) == i) {
                                            // remove(int) removes by index; after dedupe the
                                            // position appears once.
                                            dependentPositions.remove(x);


                                        }

                                    }
                                    // The list, minus this block, is stored again so the next
                                    // change starts from it.
                                    blockpositionlistDropDown.clear();
                                    blockpositionlistDropDown.addAll(dependentPositions);
                                    editor.putString("blockpositionarraydropdown", blockpositionlistDropDown.toString()).apply();
                                    // With no dropdown left holding the section open, the section
                                    // is closed and the form redrawn.
                                    if (dependentPositions.size() == 0) {
                                        ll.removeAllViews();
                                        blockpositionlistDropDown.clear();

                                        if (iteration > 0) {
                                            saved_section_key1 = "(" + iteration + ")" + panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                                        } else {
                                            saved_section_key1 = panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                                        }

                                        // Saved together with the next line's put by its apply.
                                        editor.putString(saved_section_key1, "true");
                                        editor.putString("blockpositionarraydropdown", dependentPositions.toString()).apply();
                                        ((LinearLayout) rootLinearLayout).removeAllViews();
                                        initializePanelContent(panels, finalSharedPref);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
            SpinnerInteractionListener listener2 = new SpinnerInteractionListener();
            spinner.setOnTouchListener(listener2);
            // The same object listens to touches and selections so it can tell the two apart.
            spinner.setOnItemSelectedListener(listener2);
        }



        // From renderBlocksForSection, iter is the entry slot, sectionid and Answer come from the
        // dependent section, dependentQuestionKey from the depending question, and index is the
        // caller's section index.
        public void renderCheckBox(final Block[] groupedBlock, final int i, final LinearLayout linearLayout, final int iter, final SharedPreferences.Editor formEditor, Boolean dependingSection, final String sectionid, final String Answer, final String dependentQuestionKey, final String questionkey, final String dependingquestionkey, final int index) {
            final CheckBox cb = new CheckBox(mContext);
            cb.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.checkbox));
            cb.setPadding(50, 5, 5, 25);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(25, 0, 0, 50);
            cb.setLayoutParams(params);

            cb.setText(groupedBlock[i].getQuestion().getPrompt());
            final SharedPreferences sharedPref = mContext.getSharedPreferences(
                    savedFormDataKey, Context.MODE_PRIVATE);

            // A null required flag is read as not required.
            if (groupedBlock[i].getQuestion().getRequired() != null) {
                if (groupedBlock[i].getQuestion().getRequired())
                    cb.setTag("required");
            }
            linearLayout.addView(cb);
            // Tags the layout with its position among the root's children.
            linearLayout.setTag(((LinearLayout) rootLinearLayout).indexOfChild(linearLayout));

            String savedFormfieldkey;
            //saved ans
            if (iter > 0) {
                savedFormfieldkey = "(" + iter + ")" + groupedBlock[i].getQuestion().getKey()[0];
            } else {
                savedFormfieldkey = groupedBlock[i].getQuestion().getKey()[0];
            }
            String savedAns = sharedPref.getString(savedFormfieldkey, "");


            // Answers are stored as "Yes" or "No"; another stored value leaves the box unchecked.
            if (savedAns.length() != 0) {
                if (savedAns.equalsIgnoreCase("Yes")) {
                    cb.setChecked(true);
                } else if (savedAns.equalsIgnoreCase("No")) {
                    cb.setChecked(false);
                }
            } else {

                // With nothing stored, the default is written straight away, so every drawn
                // checkbox has an answer even if it is never touched; no default means "No".
                if (groupedBlock[i].getQuestion().getDefault_checked() != null) {
                    if (groupedBlock[i].getQuestion().getDefault_checked()) {
                        cb.setChecked(true);
                        formEditor.putString(savedFormfieldkey, "Yes");
                        formEditor.commit();

                    } else {
                        cb.setChecked(false);
                        formEditor.putString(savedFormfieldkey, "No");
                        formEditor.commit();

                    }
                } else {
                    formEditor.putString(savedFormfieldkey, "No");
                    formEditor.commit();

                }
            }
            final String finalSavedFormfieldkey = savedFormfieldkey;
            // Set after the initial setChecked calls, so restoring a value does not run the
            // dependency logic.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The answer is written, then the section logic runs, then everything is
                    // committed and the keyboard hidden.
                    if (cb.isChecked()) {
                        formEditor.putString(finalSavedFormfieldkey, "Yes");

                        cbSetCheckedTrue();
                    } else if (!cb.isChecked()) {
                        formEditor.putString(finalSavedFormfieldkey, "No");
                        cbSetCheckedFalse();
                    }
                    formEditor.commit();
                    onClickAway();

                }

                // With no default_checked on the question, checking opens the dependent section
                // when its expected answer is "yes". With a default, the flag on the matching
                // model block is set to true, and when the expected answer is "no" the depending
                // question is hidden and the section closes once no opener remains.
                @TargetApi(Build.VERSION_CODES.N)
                private void cbSetCheckedTrue() {

                    Log.e("hi1", "hi1");
                    if (groupedBlock[i].getQuestion().getDefault_checked() == null) {
                        if (groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("yes")) {
                            Log.e("hi2", "hi2");

                            // Locates the dependent section: panel_index is its panel,
                            // section_index its position minus one.
                            for (int p = 0; p < panels.length; p++) {
                                for (int s = 0; s < panels[p].getSection().length; s++) {
                                    if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                        position = panels[p].getSection()[s].getPosition();
                                        panel_index = p;
                                        section_index = position - 1;
                                    }
                                }
                            }

                            final String savedformfieldkey;
                            if (iter > 0) {
                                savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            } else {
                                savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            }


                            // Marks the section open for this slot; the redraw below then draws
                            // it.
                            formEditor.putString(savedformfieldkey, "false");
                            formEditor.apply();
                            ((LinearLayout) rootLinearLayout).removeAllViews();
                            initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                        }
                    } else {
                        for (int p = 0; p < panels.length; p++) {
                            for (int s = 0; s < panels[p].getSection().length; s++) {
                                if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                    position = panels[p].getSection()[s].getPosition();
                                    panel_index = p;
                                    section_index = position - 1;
                                }
                            }
                        }


                        if (groupedBlock[i].getQuestion().getDefault_checked() != null && groupedBlock[i].getQuestion().getDependent_section() != null) {
                            // Changes the model block in the section one before section_index, so
                            // the new default survives every later redraw.
                            panels[panel_index].getSection()[section_index - 1].getBlocks()[i].getQuestion().setDefault_checked(true);
                        }
                        if (groupedBlock[i].getQuestion().getDefault_checked() != null) {
                            if (groupedBlock[i].getQuestion().getDefault_checked() && groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("no")) {
                                Log.e("hi444", "hi444");
                                // Resets the shared map and reloads the repeat counter stored in
                                // the form's preferences.
                                map.clear();

                                repeatitemCount = sharedPref.getInt("repeatitemCount", 0);

                                if (groupedBlock[i].getQuestion().getDepending_questions() != null && groupedBlock[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(dependentQuestionKey)) {
                                    depending_position = (groupedBlock[i].getBlock_pos());
                                    // Hiding the depending block in the model keeps it off every
                                    // later redraw until a handler unhides it.
                                    groupedBlock[depending_position].getQuestion().setHidden(true);
                                    String savedFormfieldkey;

                                    if (iter > 0) {
                                        savedFormfieldkey = "(" + iter + ")" + groupedBlock[i].getQuestion().getKey()[0];
                                    } else {
                                        savedFormfieldkey = groupedBlock[i].getQuestion().getKey()[0];
                                    }

                                    formEditor.putString(savedFormfieldkey, "Yes");
                                    formEditor.apply();
                                    ((LinearLayout) rootLinearLayout).removeAllViews();
                                    initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                                }

                                // Drops this block from the openers; when none remain, this
                                // checkbox's layout is emptied and the section marked closed
                                // before the redraw.
                                if (blockpositionlist != null) {
                                    for (int k = 0; k < blockpositionlist.size(); k++) {
                                        // equals compares the stored Integer with i boxed;
                                        // remove(k) removes by index.
                                        if (blockpositionlist.get(k).equals(i)) {
                                            blockpositionlist.remove(k);
                                        }
                                    }

                                    if (blockpositionlist.size() == 0) {
                                        linearLayout.removeAllViews();
                                        issamesections = true;
                                        blockpositionlist.clear();

                                        String savedformfieldkey;

                                        if (iter > 0) {
                                            savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                                    + currentForm.getFormId();
                                        } else {
                                            savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                                    + currentForm.getFormId();
                                        }
                                        formEditor.putString(savedformfieldkey, "true");
                                        formEditor.apply();
                                        ((LinearLayout) rootLinearLayout).removeAllViews();
                                        initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                                    }

                                }

                            }
                        }

                    }
                }

                // The mirror of cbSetCheckedTrue: with no default it closes a section opened by
                // "yes", dropping its extra entries; with a checked default and expected answer
                // "no" it clears the model default, unhides the depending question and reopens a
                // section closed earlier.
                @TargetApi(Build.VERSION_CODES.N)
                private void cbSetCheckedFalse() {
                    Log.e("hi3", "hi3");
                    if (groupedBlock[i].getQuestion().getDefault_checked() == null) {
                        if (groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("yes")) {
                            Log.e("hi333", "hi333");

                            for (int p = 0; p < panels.length; p++) {
                                for (int s = 0; s < panels[p].getSection().length; s++) {
                                    if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                        position = panels[p].getSection()[s].getPosition();
                                        panel_index = p;
                                        section_index = position - 1;
                                    }
                                }
                            }

                            repeatitemCount = sharedPref.getInt("repeatitemCount", 0);
                            // Runs up to repeatitemCount times; each pass that finds the section's
                            // count above 0 shifts its answers down one slot from iter and lowers
                            // the count, so up to that many extra entries are dropped.
                            for (int k = 0; k < repeatitemCount; k++) {
                                //Getting the repeat count of this section from the shared preferences
                                int r_count = sharedPref.getInt(panels[panel_index].getSection()[section_index].getSectionId(), 0);
                                if (r_count > 0) {
                                    String savedSectionid = panels[panel_index].getSection()[section_index].getSectionId();
                                    Block[] b = panels[panel_index].getSection()[section_index].getBlocks();

                                    for (int k1 = 0; k1 < b.length; k1++) {
                                        if (b[k1].getBlock_type().equals("question")) {
                                            // The shift works as in the remove buttons: each slot
                                            // takes the next slot's answer and the last slot's key
                                            // is removed.
                                            for (int j = iter; j <= sharedPref.getInt(panels[panel_index].getSection()[section_index].getSectionId(), 0); j++) {
                                                if (j == sharedPref.getInt(panels[panel_index].getSection()[section_index].getSectionId(), 0)) {
                                                    //Removes the shared preference of last added section with the form field key
                                                    formEditor.remove("(" + j + ")" + b[k1].getQuestion().getKey()[0]);
                                                } else {
                                                    //Shifts the value of the next repeated section down by one
                                                    formEditor.putString("(" + j + ")" + b[k1].getQuestion().getKey()[0], sharedPref.getString("(" + (j + 1) + ")" + b[k1].getQuestion().getKey()[0], ""));
                                                    formEditor.commit();
                                                }
                                            }

                                        }
                                    }
                                    //Decrementing the repeated items count in the shared preferences
                                    formEditor.putInt(savedSectionid, sharedPref.getInt(savedSectionid, 0) - 1);
                                    formEditor.commit();
                                }
                            }

                            final String savedformfieldkey;
                            if (iter > 0) {
                                savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            } else {
                                savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            }

                            // The section is marked closed and this question's answer set to "No";
                            // the apply below saves both.
                            formEditor.putString(savedformfieldkey, "true");

                            String savedFormFieldKey;
                            if (iter > 0) {
                                savedFormFieldKey = "(" + iter + ")" + groupedBlock[i].getQuestion().getKey()[0];
                            } else {
                                savedFormFieldKey = groupedBlock[i].getQuestion().getKey()[0];
                            }
                            formEditor.putString(savedFormFieldKey, "No");

                            formEditor.apply();
                            ((LinearLayout) rootLinearLayout).removeAllViews();
                            initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                        }
                    } else if (groupedBlock[i].getQuestion().getDefault_checked() != null) {
                        if (groupedBlock[i].getQuestion().getDefault_checked() && groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("no")) {
                            repeatitemCount = sharedPref.getInt("repeatitemCount", 0);
                            map.clear();
                            for (int p = 0; p < panels.length; p++) {
                                for (int s = 0; s < panels[p].getSection().length; s++) {
                                    if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                        position = panels[p].getSection()[s].getPosition();
                                        panel_index = p;
                                        section_index = position - 1;
                                    }
                                }
                            }


                            // Clears the default on the model block in the section one before
                            // section_index, so redraws treat the question as unchecked by
                            // default.
                            panels[panel_index].getSection()[section_index - 1].getBlocks()[i].getQuestion().setDefault_checked(false);


                            if (groupedBlock[i].getQuestion().getDepending_questions() != null && groupedBlock[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(dependentQuestionKey)) {


                                depending_position = (groupedBlock[i].getBlock_pos());
                                // Unhiding the depending block in the model lets the redraw draw
                                // it.
                                groupedBlock[depending_position].getQuestion().setHidden(false);
                                ((LinearLayout) rootLinearLayout).removeAllViews();
                                initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);

                            }
                            // Reopens the section only when renderBlocksForSection or
                            // cbSetCheckedTrue raised issamesections, then lowers the flag so this
                            // runs once.
                            if (issamesections) {
                                issamesections = false;

                                String savedformfieldkey;

                                if (iter > 0) {
                                    savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                            + currentForm.getFormId();
                                } else {
                                    savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                            + currentForm.getFormId();
                                }
                                formEditor.putString(savedformfieldkey, "false");
                                formEditor.apply();
                                ((LinearLayout) rootLinearLayout).removeAllViews();
                                initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                            }
                            // This block is recorded as an opener; cbSetCheckedTrue removes it
                            // again.
                            blockpositionlist.add(i);
                        }

                    }
                }

            });
        }



        // The photo question waiting for the camera or gallery result that MainActivity hands to
        // onactivityResult.
        ImageView pendingPhotoView;
        // Captured when an option is chosen, because the result arrives later through
        // onactivityResult, which writes the photo path to this key in this file for this job.
        String pendingPhotoKey;
        String pendingPhotoPrefsName;
        Jobs.Job pendingPhotoJob;

        // Adds the prompt, an image view showing the saved photo, and a button that takes a photo
        // or picks one from the gallery. The answer is the stored photo's path.
        public void renderphoto(Block[] blocks, int pos, LinearLayout formLayout, int iteration, SharedPreferences.Editor formDataEditor, Boolean isdependent, String sectionId) {
            TextView prompt = new TextView(mContext);
            prompt.setTextColor(mContext.getResources().getColor(R.color.black));
            prompt.setText(blocks[pos].getQuestion().getPrompt());
            LinearLayout.LayoutParams prompt_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            prompt_params.setMargins(5, 0, 0, 10);
            prompt.setLayoutParams(prompt_params);
            formLayout.addView(prompt);

            // Form.markBlankFieldsRed checks AppCompatImageViews, so only a required photo is one
            final ImageView photoView;
            // Only a required photo gets the "required" tag.
            if (blocks[pos].getQuestion().getRequired()) {
                photoView = new AppCompatImageView(mContext);
                photoView.setTag("required");
            } else {
                photoView = new ImageView(mContext);
            }
            photoView.setBackgroundResource(R.drawable.border);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setAdjustViewBounds(true);
            // A fixed 400 px tall frame; FIT_CENTER scales the photo inside it.
            LinearLayout.LayoutParams photo_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400);
            photo_params.setMargins(0, 0, 0, 10);
            photoView.setLayoutParams(photo_params);
            photoView.setPadding(5, 5, 5, 5);
            formLayout.addView(photoView);

            final String questionKey;
            if (iteration > 0) {
                questionKey = "(" + iteration + ")" + blocks[pos].getQuestion().getKey()[0];
            } else {
                questionKey = blocks[pos].getQuestion().getKey()[0];
            }
            // The stored answer is the photo's file path; decodeFile returns null for a missing or
            // unreadable file, leaving the frame empty.
            String savedPath = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE).getString(questionKey, "");
            if (savedPath.length() != 0) {
                photoView.setImageBitmap(BitmapFactory.decodeFile(savedPath));
            }

            Button photoButton = new Button(mContext);
            photoButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.button_border, null));
            photoButton.setTextColor(mContext.getResources().getColor(R.color.white));
            photoButton.setText("Take Photo");
            LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            button_params.setMargins(0, 0, 0, 50);
            photoButton.setLayoutParams(button_params);
            photoButton.setPadding(10, 10, 10, 10);
            formLayout.addView(photoButton);

            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Item 0 starts the camera activity, item 1 a chooser of image pickers; both
                    // report to the host activity with the request codes above.
                    final CharSequence[] options = {"Take Photo", "Choose Photo From Gallery"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Installs");
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Recorded before either activity starts, since the result can only
                            // reach this question through these fields.
                            pendingPhotoView = photoView;
                            pendingPhotoKey = questionKey;
                            pendingPhotoPrefsName = savedFormDataKey;
                            pendingPhotoJob = currentJob;
                            formFragmentInstance = ProductInformationForm.this;
                            switch (item) {
                                case 0:
                                    isfromFormAdapter = true;
                                    mContext.startActivityForResult(new Intent(mContext, CameraActivity.class), REQUEST_IMAGE_CAPTURE);
                                    break;
                                case 1:
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    // The chooser offers GET_CONTENT apps plus the MediaStore
                                    // gallery picker as an extra initial choice.
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    galleryIntent.setType("image/*");
                                    Intent chooserIntent = Intent.createChooser(intent, "Select Image");
                                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
                                    isfromFormAdapter = true;
                                    mContext.startActivityForResult(chooserIntent, PICK_IMAGE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                }
            });
        }

        // The camera or gallery result for renderphoto, passed on by MainActivity: the photo is
        // stored with the job's form photos, its path saved as the answer and shown.
        public void onactivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled pick, or a result with no pending question, changes nothing.
            if (resultCode != Activity.RESULT_OK || pendingPhotoView == null) {
                return;
            }
            try {
                // The Uri is turned into a file path by the Utility helper; a missing Uri or path
                // ends in the catch and an alert.
                File selectedFile = new File(Utility.getRealPathFromURI_API19(mContext, data.getData()));
                // EXIF orientation becomes degrees for createformImageFile: ROTATE_90 gives 90,
                // ROTATE_180 gives 180, ROTATE_270 gives 270, and any other value, flips included,
                // gives 0.
                int orientation = new ExifInterface(selectedFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotation = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }
                // The whole file is read into memory, its length cast to int.
                byte[] photoBytes = new byte[(int) selectedFile.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(selectedFile));
                try {
                    in.readFully(photoBytes);
                } finally {
                    in.close();
                }
                // The job writes the bytes with the rotation; its returned file is what the answer
                // points to, not the picked original.
                File storedPhoto = pendingPhotoJob.createformImageFile(photoBytes, rotation);
                // Committed into the file captured when the option was chosen, so the answer lands
                // in the right form even if savedFormDataKey changed since.
                mContext.getSharedPreferences(pendingPhotoPrefsName, Context.MODE_PRIVATE).edit()
                        .putString(pendingPhotoKey, storedPhoto.getAbsolutePath()).commit();
                pendingPhotoView.setImageBitmap(BitmapFactory.decodeFile(storedPhoto.getAbsolutePath()));
                pendingPhotoView.setBackgroundResource(R.drawable.border);
            } catch (Exception e) {
                e.printStackTrace();
                Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
            }
        }

        // Same as renderNumberBox, for an amount with decimals.
        public void renderPriceBox(Block[] blocks, int pos, LinearLayout formLayout, int iteration, SharedPreferences.Editor formDataEditor, Boolean isdependent) {
            TextView prompt = new TextView(mContext);
            prompt.setTextColor(mContext.getResources().getColor(R.color.black));
            prompt.setText(blocks[pos].getQuestion().getPrompt());
            LinearLayout.LayoutParams prompt_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            prompt_params.setMargins(5, 0, 0, 10);
            prompt.setLayoutParams(prompt_params);
            formLayout.addView(prompt);

            final EditText answer = new EditText(mContext);
            // The decimal flag lets the keyboard enter a point; the value is stored as typed, e.g.
            // "12.50" under "(n)key" for slot n.
            answer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            answer.setBackgroundResource(R.drawable.dropdown_border);
            answer.setImeOptions(EditorInfo.IME_ACTION_DONE);
            answer.setSingleLine(true);
            LinearLayout.LayoutParams ans_edt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ans_edt.setMargins(0, 0, 0, 50);
            answer.setLayoutParams(ans_edt);
            answer.setPadding(10, 10, 10, 10);
            answer.setHint("0.00");
            if (blocks[pos].getQuestion().getRequired())
                answer.setTag("required");

            formLayout.addView(answer);

            String questionKey;
            if (iteration > 0) {
                questionKey = "(" + iteration + ")" + blocks[pos].getQuestion().getKey()[0];
            } else {
                questionKey = blocks[pos].getQuestion().getKey()[0];
            }
            // Read from the form's file so a redraw restores the amount.
            String savedAnswer = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE).getString(questionKey, "");
            if (savedAnswer.length() != 0) {
                answer.setText(savedAnswer);
            }

            final String savedFormFieldDataKey = questionKey;
            answer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke is committed under the slotted key.
                    formDataEditor.putString(savedFormFieldDataKey, answer.getText().toString());
                    formDataEditor.commit();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // A button that opens a signature pad in a dialog. Save stores the drawing as a PNG in the
        // app's files, its path is the answer, and the button then reads "Signature Captured",
        // the text Form.markBlankFieldsRed looks for on a required one.
        public void renderSignatureButton(Block[] blocks, int pos, LinearLayout formLayout, int iteration, final SharedPreferences.Editor formDataEditor) {
            final Button signatureButton = new Button(mContext);
            signatureButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.button_border, null));
            signatureButton.setTextColor(mContext.getResources().getColor(R.color.white));
            final String prompt = blocks[pos].getQuestion().getPrompt();
            signatureButton.setText(prompt);
            LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            button_params.setMargins(0, 0, 0, 50);
            signatureButton.setLayoutParams(button_params);
            signatureButton.setPadding(10, 10, 10, 10);
            if (blocks[pos].getQuestion().getRequired())
                signatureButton.setTag("required");
            formLayout.addView(signatureButton);

            final String questionKey;
            if (iteration > 0) {
                questionKey = "(" + iteration + ")" + blocks[pos].getQuestion().getKey()[0];
            } else {
                questionKey = blocks[pos].getQuestion().getKey()[0];
            }
            // A stored path alone sets the label; the file itself is not checked.
            if (mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE).getString(questionKey, "").length() != 0) {
                signatureButton.setText("Signature Captured");
            }

            signatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SignaturePad pad = new SignaturePad(mContext);
                    // The pad is 200 dp tall, converted to pixels, inside a padded holder that
                    // becomes the dialog's content.
                    pad.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utility.pxFromDp(mContext, 200)));
                    LinearLayout padHolder = new LinearLayout(mContext);
                    padHolder.setPadding(20, 20, 20, 20);
                    padHolder.addView(pad);
                    new AlertDialog.Builder(mContext)
                            .setTitle(prompt)
                            .setView(padHolder)
                            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Save with no stroke drawn stores nothing; the dialog still
                                    // closes.
                                    if (!pad.signed) {
                                        return;
                                    }
                                    try {
                                        // createTempFile adds a unique part to "signature_<job
                                        // number>_", so each save writes a new PNG in the app's
                                        // files directory and the answer points to the newest one.
                                        File signatureFile = File.createTempFile("signature_" + currentJob.getJob_number() + "_", ".png", mContext.getFilesDir());
                                        FileOutputStream out = new FileOutputStream(signatureFile);
                                        try {
                                            // PNG is lossless, so the quality argument of 100 has
                                            // no effect.
                                            pad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                                        } finally {
                                            out.close();
                                        }
                                        // The path is committed under the slotted key, and the
                                        // label shows that a signature is stored.
                                        formDataEditor.putString(questionKey, signatureFile.getAbsolutePath());
                                        formDataEditor.commit();
                                        signatureButton.setText("Signature Captured");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create().show();
                }
            });
        }

        // Hides the soft keyboard and takes the focus off the field being edited.
        public void onClickAway() {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(formrootView.getWindowToken(), 0);
            View focused = mContext.getCurrentFocus();
            // Only an EditText loses focus; a focused spinner or checkbox keeps it.
            if (focused instanceof EditText) {
                focused.clearFocus();
            }
        }

        // Required by the listener interface; nothing registers this fragment as a listener.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }

	}


	/**
	 * A plain signature pad: a white area the customer draws on with a finger.
	 */
	static class SignaturePad extends View {
		/**
		 * One path holds every stroke; it is never reset, so the pad keeps everything drawn until
		 * its dialog is gone.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Read by the dialog's Save button; a tap without movement leaves it false.
		 */
		boolean signed;

		SignaturePad(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6f);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			setBackgroundResource(R.drawable.border);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Each finger-down starts a new stroke, so separate strokes are not joined by
					// a line.
					path.moveTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					path.lineTo(event.getX(), event.getY());
					// Only movement counts as signing.
					signed = true;
					break;
				default:
					break;
			}
			// Every event redraws, so the stroke follows the finger.
			invalidate();
			// Returning true keeps the pad receiving the move events of the gesture that began
			// with ACTION_DOWN.
			return true;
		}

		Bitmap toBitmap() {
			// Uses the pad's laid-out size; the dialog has to be shown and laid out first, since
			// createBitmap rejects a zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			// draw paints the border background and then onDraw's path, so the saved image matches
			// what is on screen.
			draw(new Canvas(bitmap));
			return bitmap;
		}
	}

}
