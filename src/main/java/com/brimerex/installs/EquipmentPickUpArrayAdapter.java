package com.brimerex.installs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.JobSectionItem;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Dependent_section;
import com.brimerex.installs.models.formModel.Form;
import com.brimerex.installs.models.formModel.Forms;
import com.brimerex.installs.models.formModel.Panel;
import com.brimerex.installs.models.formModel.Popup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EquipmentPickUpArrayAdapter extends RecyclerView.Adapter<EquipmentPickUpArrayAdapter.ViewHolder> {

	public static final String EQUIPMENT_PICK_UP_ARRAY_ADAPTER = "EquipmentPickUpArrayAdapter";
	public static final int SIGNATURE_REQUEST = 1000;
	public static final int REQUEST_IMAGE_CAPTURE = 1001;
	public static final int PICK_IMAGE = 1002;
	private static Context context;
	public static Jobs.Job currentJob;
	public static Activity mContext;
	static RecyclerView recyclerView;
	static RecyclerViewHorizontalListAdapter customAdapter;
	static Boolean isSignture;
	public static boolean isfromoFormAdapter = false;
	private List<JobItem> jobList;
	int depending_position;
	String depending_questions1;
	int panel_index;
	int section_index;
	Dependent_section dependent_section1;
	Panel[] panels;
    SharedPreferences.Editor editor,editor11;
	SharedPreferences sharedPref,sharedPref11;
	private String savedFormDataKey;
	ProductInformationForm fragment;
	public static View formrootView;
	int removeCount;
	int repeatitemCount;
	int mapSize;
	LayoutInflater inflater = null;
	Popup[] popups;
	ViewGroup container;
	LinearLayout layout;
	LinearLayout secondlayoout;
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
	public static ProductInformationForm formFragmentInstance;
	Integer containerId;
	static View rootView;
	int position;

	boolean isKeyboardShowing;
	boolean isedittextetxt;
	boolean issamesections;
	Boolean isdependent = false;
	public boolean isproductpickformvisible = false;
	Gson gson = new Gson();
	ArrayList<Integer> blockpositionlist = new ArrayList<>();
	ArrayList<Integer> blockpositionlistDropDown = new ArrayList<>();
	public ArrayList<String> bitmapArray = new ArrayList<>();
	ArrayList<String> staticArray = new ArrayList<>();
	HashMap<Integer, String> map = new HashMap<>();
	HashMap<Integer, ArrayList<String>> meMap = new HashMap<>();
	HashMap<Integer, JSONArray> hashMap = new HashMap<>();

	public EquipmentPickUpArrayAdapter(Context context, int textViewResourceId, List<JobItem> jobItems) {

		this.context = context;
		this.jobList = jobItems;
	}
	public static ProductInformationForm getInstance() {

		return formFragmentInstance;
	}
	public void setUser(User user){ this.user=user; }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.equipment_pickup_listitem, parent, false);
		ViewHolder vh = new ViewHolder(view);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		JobItem job = jobList.get(position);
		//Set whether to show section or Job based on job object info
		if (job.isSection()) {
			holder.sectionContainer.setVisibility(View.VISIBLE);
			holder.jobContainer.setVisibility(View.GONE);

			//Set section content
			holder.storeNumberContent.setText(((JobSectionItem) job).getTitle());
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
			holder.context = context;
			holder.jobList = jobList;
			holder.job = ((JobEntryItem) job).getJob();
			holder.user = this.user;
			holder.position = position;
			//Set job content
			holder.jobNumber.setText(holder.job.getJob_number());
			try {
				JSONObject json = new JSONObject(holder.job.toGson());
				Log.d("My App", json.toString());
				JSONArray forms = json.getJSONArray("forms");
				// The forms array is cached by job number, parsed as an int, so a job number that
				// is not numeric throws NumberFormatException, which this JSONException catch does
				// not handle. A second bind of the same job replaces its entry.
				hashMap.put(Integer.parseInt(holder.job.getJob_number()), forms);
			} catch (JSONException err) {
				err.printStackTrace();
			}
			holder.customerNameContent.setText(holder.job.getCustomer().getFormattedName());
			holder.clientNameContent.setText(holder.job.getFormattedClientName());
			holder.jobAppointmentContent.setText(holder.job.getAppointment().getFormattedWindow1());
			holder.breadcrumbStepStatusSpinner.setOnItemSelectedListener(holder);
			//Set job step controls based on the current open step
			String currentOpenStep = holder.job.getSteps().getCurrent_open_step();
			if (currentOpenStep==null){
				holder.breadcrumbStepNotes.setVisibility(View.GONE);
				holder.breadcrumbStepStatusSpinner.setVisibility(View.GONE);
				holder.submitBreadcrumbStepButton.setVisibility(View.GONE);
				holder.pickedUpLabel.setVisibility(View.GONE);
			}else {
				if (currentOpenStep.equals("Pickup")) {
					if (isedittextetxt == true) {
						// Only fill the spinner once while the pick-up form is open
						if (holder.breadcrumbStepStatusSpinner.getCount() == 0) {
							if (holder.job.getSteps().getCurrent_step_notes() != null) {
								holder.breadcrumbStepNotes.setText(holder.job.getSteps().getCurrent_step_notes());
							}
							List<String> spinnerArray = new ArrayList<String>(
									Arrays.asList(context.getResources().getString(R.string.no_issues), context.getResources().getString(R.string.equip_pick_up)));
							BreadcrumbStepArrayAdapter spinnerArrayAdapter = new BreadcrumbStepArrayAdapter(
									context, android.R.layout.simple_spinner_item, spinnerArray);
							spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							holder.breadcrumbStepStatusSpinner.setAdapter(spinnerArrayAdapter);

							// While the product pick-up form is shown, the spinner keeps its
							// default first item rather than jumping to the saved step status.
							if (!isproductpickformvisible) {
								String noIssues;
								if (holder.job.getSteps().getCurrent_step_status() != null) {
									noIssues = holder.job.getSteps().getCurrent_step_status();
									// indexOf returns -1 when the saved status is neither spinner
									// label, so the status text must match one of the two string
									// resources exactly.
									holder.breadcrumbStepStatusSpinner.setSelection(spinnerArray.indexOf(noIssues));
								} else {
									// The fallback "No Issues" selects an item only if it equals
									// the no_issues string resource; otherwise the index is -1.
									noIssues = Utility.toTitleCase("no_issues");
									holder.breadcrumbStepStatusSpinner.setSelection(spinnerArray.indexOf(noIssues));
								}
							}
							holder.submitBreadcrumbStepButton.setOnClickListener(holder);

						}
					} else {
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
			// This check runs after the step-based branches and overrides them: any exception
			// value other than "no" hides every step control and the picked-up label, even when
			// the open step is Pickup.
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
		return jobList.size();
	}

	// Fetches the form definition, caches it and adds the rendered form to the pick-up layout.
	private void serviceCall(final Context context, final LinearLayout pickupLayout, String formVersion, String formId,
			final Button submitBreadcrumbStepButton, final Jobs.Job job) {
		final SharedPreferences.Editor formsEditor = context.getSharedPreferences("FormsBundle", Context.MODE_PRIVATE).edit();
		// The request is made only when online and the version contains a hyphen; otherwise
		// nothing is fetched and no form is added.
		if (Utility.isInternetAvailable(context) && formVersion.contains("-")) {
			// The id and version go in as URL-encoded forms[0][id] and forms[0][version] query
			// parameters.
			String formIdParam = "&forms%5B0%5D%5Bid%5D=" + formId;
			String formVersionParam = "&forms%5B0%5D%5Bversion%5D=" + formVersion;
			String formParams = formIdParam + formVersionParam;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MainActivity) context).showProgressBar();
				}
			});
			new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.FULL)
					.setEndpoint("https://forms-service.example/app/service/mobile2").build().create(InstallsAPI.class)
					.retrieveForms("?request=RetrieveForms", formParams, new Callback<Forms>() {
						@Override
						public void success(Forms forms, Response response) {
							if (forms != null) {
								ArrayList formList = forms.getForms();
								for (int i = 0; i < formList.size(); i++) {
									// Each entry of the response list is itself a list, and only
									// its first Form is used.
									Form form = (Form) ((ArrayList) formList.get(i)).get(0);
									// Forms are cached under "id(version)", for example "42(1-3)"
									// for id 42 and version "1-3".
									String formKey = form.getFormId() + "(" + form.getFormVersion() + ")";
									formsEditor.putString(formKey, form.toGson());
									String formJson = form.toGson();
									// commit writes synchronously on the callback thread; it runs
									// once per form, so every fetched form also inflates and
									// appends its own view to the pick-up layout.
									formsEditor.commit();
									((MainActivity) context).hideProgressBar();
									LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									ProductInformationForm productForm = new ProductInformationForm();
									view1 = productForm.displayFragment(layoutInflater, formJson, job);
									isproductpickformvisible = true;
									pickupLayout.addView(view1);
									// The tag switches the step button into save-form mode once a
									// form is displayed.
									submitBreadcrumbStepButton.setTag("saveform");
								}
							}
						}

						@Override
						public void failure(RetrofitError error) {
							((MainActivity) context).hideProgressBar();
						}
					});
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Each position gets its own view type, so RecyclerView never hands a row's views to
		// another position; the per-row spinner and any form added to the pick-up layout stay with
		// their job.
		return position;
	}

	@SuppressLint({"Registered", "ValidFragment"})
	public class ProductInformationForm extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// The fragment stores itself and replaces the adapter's static context, which every
			// adapter instance shares.
			fragment = this;
			EquipmentPickUpArrayAdapter.context = this.getContext();
		}

		public View displayFragment(LayoutInflater inflater, String json, Jobs.Job job) {

			try {
				// Initializing root view and form data references.
				formrootView = inflater.inflate(R.layout.product_pickup_form, container, false);
				formFragmentInstance=this ;
				containerId=R.id.FormFragmentContainer;

				mContext = ((Activity) context);
				currentJob = job;

				// Recalling the current user from SharedPrefs
				currentUser = Utility.recallUserFromSharedPrefsForBundle(mContext);

				currentForm = Form.fromGson(json);

				// The key joins form id, version, user GUID and job number with a
				// "equipment_pickup" suffix, so saved answers are separated per form version, user
				// and job.
				savedFormDataKey = currentForm.getFormId() + "-" + currentForm.getFormVersion() + "-" + currentUser.getUsr_obj_guid() + "-" + currentJob.getJob_number()+"equipment_pickup";
				sharedPref = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor = sharedPref.edit();
				// Both preference handles open the same file under the same name, so editor and
				// editor11 write the same store.
				sharedPref11 = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor11 = sharedPref11.edit();

				// Clear any previously saved data for this form
				editor.remove(savedFormDataKey);
				editor.clear();
				editor.apply();
				editor11.remove(savedFormDataKey);
				editor11.clear();
				editor11.apply();


				// After the wipe the handles are fetched again with the same key, giving fresh
				// editors on the now empty file.
				savedFormDataKey = currentForm.getFormId() + "-" + currentForm.getFormVersion() + "-" + currentUser.getUsr_obj_guid() + "-" + currentJob.getJob_number()+"equipment_pickup";
				sharedPref = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor = sharedPref.edit();
				sharedPref11 = mContext.getSharedPreferences(savedFormDataKey, mContext.MODE_PRIVATE);
				editor11 = sharedPref11.edit();
				isedittextetxt=true;

				// With no stored image list, the in-memory image maps are cleared so images from a
				// previously opened form do not carry over.
				if(sharedPref11.getString("bitmapArrayhashkey",null)==null){
					meMap.clear();
					bitmapArray.clear();
				}

				// The form JSON holds the panels and popups of the form.
				panels = currentForm.getPanels();
				popups = currentForm.getPopups();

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
				initializeCloseButton();
				initializePanelContent(panels, sharedPref11);
			}catch (Exception e){
				e.printStackTrace();
			}

			return formrootView;
		}

		public void initializePanelSelector(final Panel[] panels) {
			Spinner panelSelector = (Spinner) formrootView.findViewById(R.id.panelSelector);
			// A selector appears only for two or more panels; index 0 is the "Move to Panel"
			// prompt, so panel positions are expected to start at 1.
			if (panels.length>1) {
				ArrayList<String> panelNames = new ArrayList<String>();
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
								// Panels are matched by their own position field, not array index;
								// if none matches, selectedPanel stays null and the title lookup
								// below throws.
								if (panels[i].getPosition() == position) {
									selectedPanel = panels[i];
								}
							}
						}
						if (position != 0) {
							final NestedScrollView formScroller = (NestedScrollView) formrootView.findViewById(R.id.formScroller);
							// Panel titles are found by view tag, so each panel's title view must
							// be tagged with its title text.
							final TextView selectedPanelTitle = (TextView) formScroller.findViewWithTag(selectedPanel.getTitle());
							// Scrolling is posted so it runs after layout, when getTop gives the
							// real offset.
							formScroller.post(new Runnable() {
								@Override
								public void run() {
									formScroller.smoothScrollTo(0, selectedPanelTitle.getTop());
								}
							});
							// Resetting to the prompt lets the same panel be chosen again, and the
							// resulting callback at position 0 does nothing.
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
					// Closing delegates to the activity's back handling instead of removing the
					// view directly.
					mContext.onBackPressed();
				}
			});
		}

	}

}
