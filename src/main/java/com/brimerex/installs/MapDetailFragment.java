/*
 * Loads the cached user and job list when created, then on each resume fetches fresh jobs from the
 * server, or reads the offline cache when there is no connection, and redraws both views.
 * populateMapAndListView keeps the jobs for the chosen date and technician, or only the current
 * job, geocodes each customer address into a marker, joins the markers with a polyline and fits
 * the camera to them. setMap receives the GoogleMap from the child map host and turns on the
 * device location, whose listener draws a current-location marker and, for a single job, a red
 * line to it. The fields date, selectedTechnician, jobList and isMapSet carry state between the
 * spinner, the calendar dialog, the network callbacks and the location listener. onCreateView must
 * run before refreshMapAndListView, since refreshing uses mContext and jobsListView.
 */
package com.brimerex.installs;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows jobs on a map and in a list, either every job for one date (optionally for one technician)
 * or only the current job. onCreate records the newest instance for a date (the Maps tab's) in a
 * static field so other classes can reach it through getInstance.
 */
public class MapDetailFragment  extends ListFragment {

    public static final String MAP_DETAIL_FRAGMENT = "MapDetailFragment";
    private static MapDetailFragment sInstance;

    /**
     * Returns null until an all-jobs instance has been created, and again after that instance is
     * destroyed.
     */
    public static MapDetailFragment getInstance(){
        return sInstance;
    }

    /**
     * Sorted by the natural order of Jobs.Job. It is replaced as a whole on each refresh, never
     * merged.
     */
    List<Jobs.Job> jobList;
    Jobs.Job currentJob;
    User user;
    public GoogleMap map;
    private Marker currentLocationMarker;
    private ListView jobsListView;
    private JobsArrayAdapter jobsArrayAdapter;
    public Activity mContext;
    public static final String SERVICER_SPINNER_PROMPT = "Pick a Technician";
    /**
     * An empty string means no technician filter. The spinner prompt is turned into the empty
     * string by populateMapAndListView.
     */
    private String selectedTechnician = "";
    private CaldroidFragment dialogCaldroidFragment;
    /**
     * Filtering compares strings for equality, so this pattern must match the form of each
     * appointment's schedule_date exactly, zero padding included.
     */
    final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
    private View rootView;
    private Boolean allJobsForDate = true;
    /**
     * True once a location fix has been drawn. onResume and populateMapAndListView set it back to
     * false so that the next fix is drawn again.
     */
    protected boolean isMapSet = false;
    /**
     * The day being shown. It starts as the moment of creation and is changed only by a pick in
     * the calendar dialog.
     */
    Date date = new Date();
    private Button btn;
    private TextView button_label;
    /**
     * Rebuilt on every populateMapAndListView call so that points from an earlier filter do not
     * carry over. Points are added in the order of the sorted job list.
     */
    PolylineOptions line;
    /**
     * Set from the parent fragment. The cast throws if the parent does not implement Callbacks,
     * and the field is null when there is no parent.
     */
    private JobListFragment.Callbacks mapsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapsFragment = (JobListFragment.Callbacks) getParentFragment();

        Bundle args = getArguments();
        // UserBundle is only a marker key. The user and jobs themselves are read from shared
        // preferences.
        if (args != null && args.containsKey("UserBundle") ) {
            /***** Get Data from Bundle *****/
            user = Utility.recallUserFromSharedPrefsForBundle(getContext());
            Jobs jobs = Utility.recallJobsFromSharedPrefsForBundle(getContext());
            jobList = new ArrayList<Jobs.Job>();
            if (jobs != null) {
                Jobs.Job[] jobs_array = jobs.getJobs();
                if (jobs_array != null) {
                    jobList.addAll(Arrays.asList(jobs_array));
                    Collections.sort(jobList);
                }
            }

            // allJobsForDate keeps its default, every job for the date, when the key is absent.
            if( args.containsKey("AllJobsForDateBundleKey") ){
                allJobsForDate = args.getBoolean("AllJobsForDateBundleKey");
            }
            if(!allJobsForDate) {
                // Read only in single-job mode; both populateMapAndListView and
                // drawCurrentLocationMarker use it there.
                currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(getContext());
            }
        }
        else {
            // Both branches load the same cached user and jobs. Here args may be null, and then
            // every job for the date is shown.
            user = Utility.recallUserFromSharedPrefsForBundle(getContext());
            Jobs jobs = Utility.recallJobsFromSharedPrefsForBundle(getContext());
            jobList = new ArrayList<Jobs.Job>();
            if (jobs != null) {
                Jobs.Job[] jobs_array = jobs.getJobs();
                if (jobs_array != null) {
                    jobList.addAll(Arrays.asList(jobs_array));
                    Collections.sort(jobList);
                }
            }
            if( args != null && args.containsKey("AllJobsForDateBundleKey") ){
                allJobsForDate = args.getBoolean("AllJobsForDateBundleKey");
            }
            if(!allJobsForDate) {
                currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(getContext());
            }
        }
        // Single-job instances never register, so getInstance keeps pointing at the all-jobs
        // instance.
        if (allJobsForDate) sInstance = this;
    }

    /**
     * Returns true when both location permissions are held. Otherwise it requests only the missing
     * ones and returns false, and the answer arrives later in onRequestPermissionsResult. Callers
     * in this class ignore the return value.
     */
    private boolean checkAndRequestPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionLocationCoarse = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionLocationCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Requesting through the fragment sends the result to this fragment's
            // onRequestPermissionsResult rather than to the activity.
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), Utility.REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code sent by checkAndRequestPermissions is handled. A grant sets the map
        // up again, so that it shows the current location.
        if (requestCode == Utility.REQUEST_ID_MULTIPLE_PERMISSIONS)
        {
            if (grantResults.length > 0)
            {
                // perm ends up holding the result of whichever location permission comes last in
                // the array. For example, with permissions [FINE, COARSE] and results [GRANTED,
                // DENIED], perm is DENIED and the map is not set up again.
                int perm = 0;
                for (int i = 0; i < permissions.length; i++)
                {
                    if (permissions[i].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        perm = grantResults[i];
                    }
                    else if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        perm = grantResults[i];
                    }
                }
                // Runs only if setMap has already stored a map; otherwise the grant takes effect
                // on the next setMap call.
                if (perm == PackageManager.PERMISSION_GRANTED && map != null) setMap(map);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Needs mContext and jobsListView, which onCreateView sets, so the view must already
        // exist.
        refreshMapAndListView();
        isMapSet = false;

    }

    @Override
    public void onDestroy() {
        // Cleared only when this is still the registered instance, so destroying an older fragment
        // does not remove a newer one's registration.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /**
     * Stores the map even when permission is missing, which lets the grant handler call this
     * method again with it. One of the fine or coarse permissions is enough to go on.
     */
    public void setMap(GoogleMap googleMap){
        if (googleMap != null) {
            map = googleMap;
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                checkAndRequestPermissions();
                return;
            }
            Log.d("MapDetailFragment", "setMap: permissions granted");
            map.setMyLocationEnabled(true);
            // The listener is called on every location update, but isMapSet limits drawing to one
            // fix per reset.
            map.setOnMyLocationChangeListener(myLocationChangeListener);
        }
    }

    /**
     * Returns the filter as populateMapAndListView last stored it: a technician name, or the empty
     * string for none.
     */
    public String getSelectedTechnician(){
        return selectedTechnician;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.map_detail_layout, container, false);
        mContext = getActivity();

        //Initialize listView
        jobsListView = (ListView)rootView.findViewById(android.R.id.list);

        //See if the logged in user is a Technician; if so, don't display the Servicers spinner
        if( (user != null && user.isTechnician()) || !allJobsForDate){
            ((LinearLayout)rootView.findViewById(R.id.servicerSpinnerContainer)).setVisibility(LinearLayout.GONE);
        }
        else {
            //user has role "Servicer" or "Servicer Manager"
            Spinner servicerSpinner = (Spinner) rootView.findViewById(R.id.servicerSpinner);
            // The servicers are copied into an ArrayList because the list from Arrays.asList has a
            // fixed size and cannot take the prompt entry inserted below.
            List<User.Servicer> servicers = new ArrayList<User.Servicer>(Arrays.asList(user.getServicers()));
            // A placeholder at position 0 whose text is the prompt. populateMapAndListView treats
            // that text as no filter.
            servicers.add(0, new User.Servicer("0", "0", SERVICER_SPINNER_PROMPT, ""));
            ServicerSpinnerArrayAdapter adapter = new ServicerSpinnerArrayAdapter(mContext, android.R.layout.simple_spinner_item, servicers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            servicerSpinner.setAdapter(adapter);
            servicerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // This local shadows the field; populateMapAndListView is what stores the
                    // choice in the field.
                    String selectedTechnician = parent.getItemAtPosition(position).toString();
                    // Uses the current date, so changing the technician keeps the chosen day.
                    populateMapAndListView(formatter.format(date), selectedTechnician);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // In single-job mode the calendar is hidden, and the back button pops the top entry of the
        // activity's back stack.
        if(!allJobsForDate){
            ((LinearLayout)rootView.findViewById(R.id.calendarPickerContainer)).setVisibility(LinearLayout.GONE);
            ImageButton backButton = (ImageButton) rootView.findViewById(R.id.backButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapDetailFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
        else{
            ((LinearLayout)rootView.findViewById(R.id.headerContainer)).setVisibility(LinearLayout.GONE);
            //Get Calendar button
            btn = (Button) rootView.findViewById(R.id.datePickerButton);

            //Get date label from datePickerButton
            button_label = (TextView) rootView.findViewById(R.id.datePickerLabel);

            //Prepare calendar dialog
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setup current month and month of the calendar
                    Calendar cal_Calendar = Calendar.getInstance();
                    // The dialog opens on the month of the date currently shown, not on today's
                    // month.
                    cal_Calendar.setTime(date);
                    // Calendar.MONTH counts January as 0, so one is added to make January 1.
                    int month = cal_Calendar.get(Calendar.MONTH) + 1;
                    int year = cal_Calendar.get(Calendar.YEAR);

                    // Initializing a new instance of caldroid fragment
                    dialogCaldroidFragment = CaldroidFragment.newInstance("Select a date", month, year);
                    // Highlight the dates that have jobs on the calendar
                    for (Jobs.Job job : jobList) {
                        // Applies the same technician filter as the list, so only that
                        // technician's days are highlighted.
                        if (!selectedTechnician.isEmpty()) {
                            if (!job.getTech().equals(selectedTechnician)) {
                                continue;
                            }
                        }
                        DateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
                        ParsePosition pos = new ParsePosition(0);
                        // With a ParsePosition, parse returns null instead of throwing when the
                        // text does not match the pattern.
                        Date stringDate = formatter.parse(job.getAppointment().getSchedule_date(), pos);
                        dialogCaldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.installs_blue, null)), stringDate);
                        dialogCaldroidFragment.setTextColorForDate(R.color.white, stringDate);
                    }
                    // Show and refresh
                    dialogCaldroidFragment.show(getChildFragmentManager(), "TAG");
                    // onSelectDate in this listener changes date, refreshes the views and
                    // dismisses the dialog.
                    dialogCaldroidFragment.setCaldroidListener(listener);
                }
            });

        }
        // Create a new Fragment to be placed in the activity layout
        FragmentManager fragmentManager = getChildFragmentManager();
        // replace removes any map host left in map_container, so each onCreateView leaves exactly
        // one.
        CustomSupportMapFragment mapFragment = new CustomSupportMapFragment();
        fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
        return rootView;
    }

    /**
     * Every branch ends in either populateMapAndListView, which hides the progress bar itself, or
     * a direct hideProgressBar, so the spinner does not stay on screen.
     */
    public void refreshMapAndListView(){
        /**
         * Shows loading spinner
         */
        ((MainActivity)mContext).showProgressBar();

        //Clear list
        jobsListView.setAdapter(null);

        // The fetch goes ahead whether or not the permissions are held; only the location display
        // waits for them.
        checkAndRequestPermissions();

        if( Utility.isInternetAvailable(mContext) ) {
            //First, resend all failed submissions to the server
            Utility.resendAllFailedSubmissionsInBackground(mContext, user);

            //Search jobs for this user
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Utility.getApiEndpoint())
                    .build();
            // Retrofit 1 delivers these callbacks on the Android main thread, which lets them
            // touch views directly.
            InstallsAPI api = restAdapter.create(InstallsAPI.class);
            // Service companies search without a technician id; every other user also sends their
            // technician guid.
            if (user.isServiceCompany()) {
                api.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), new Callback<Jobs>() {
                    @Override
                    public void success(Jobs jobs, Response response) {
                        //convert UTC dates/times to local
                        Utility.convertJobsToLocalTime(Arrays.asList(jobs.getJobs()));
                        //cache the jobs
                        Utility.updateOfflineJobsCache(mContext, jobs, user);
                        // Replaces jobList with the server result and then filters it by the
                        // current date and technician.
                        populateMapAndListView(jobs);
                    }

                    // On failure only the progress bar is hidden. The list stays empty because its
                    // adapter was set to null above.
                    @Override
                    public void failure(RetrofitError error) {
                        ((MainActivity) mContext).hideProgressBar();
                    }
                });
            } else {
                api.searchJobs("Search", user.getUsr_obj_guid(), user.getInst_obj_guid(), user.getTech_obj_guid(), new Callback<Jobs>() {
                    @Override
                    public void success(Jobs jobs, Response response) {
                        //convert UTC dates/times to local
                        Utility.convertJobsToLocalTime(Arrays.asList(jobs.getJobs()));
                        //cache the jobs
                        Utility.updateOfflineJobsCache(mContext, jobs, user);
                        populateMapAndListView(jobs);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ((MainActivity) mContext).hideProgressBar();
                    }
                });
            }
        }
        else{
            //Retrieve cached jobs list
            Jobs jobs = Utility.recallOfflineJobsCache(mContext, user);
            // With no cached jobs the list stays empty and only the progress bar is hidden.
            if(jobs != null){
                //convert UTC dates/times to local
                Utility.convertJobsToLocalTime(Arrays.asList(jobs.getJobs()));
                populateMapAndListView(jobs);
            }
            else{
                ((MainActivity) mContext).hideProgressBar();
            }
        }
    }

    /**
     * Rebuilds jobList from a response, sorted the same way as in onCreate, then redraws with the
     * date and technician already chosen.
     */
    private void populateMapAndListView(Jobs jobs){
        jobList = new ArrayList<Jobs.Job>();
        if (jobs != null) {
            Jobs.Job[] jobs_array = jobs.getJobs();
            if (jobs_array != null) {
                jobList.addAll(Arrays.asList(jobs_array));
                Collections.sort(jobList);
            }
        }
        populateMapAndListView(formatter.format(date),selectedTechnician);
    }

    /**
     * Called by the spinner, the calendar and the refresh path. It stores the normalized filter,
     * clears the map, picks the jobs, adds a marker and a polyline point for each geocodable
     * address, sets the list adapter, and moves the camera once the map has loaded.
     */
    public void populateMapAndListView(String selectedDate, String selectedTechnician){

        //Treat the spinner prompt as no technician selected
        if(selectedTechnician.trim().toLowerCase().equals(SERVICER_SPINNER_PROMPT.toLowerCase())){
            this.selectedTechnician = "";
        }
        else{
            this.selectedTechnician = selectedTechnician;
        }

        List<Jobs.Job> filteredJobs = new ArrayList<Jobs.Job>();
        List<JobItem> items = new ArrayList<JobItem>();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        try {
            line = new PolylineOptions().width(10).color(getResources().getColor(R.color.installs_slate, null));
        }
        catch(Exception e){}

        // map.clear also removes the current-location marker. isMapSet is reset so that the
        // current-location listener redraws it on the next fix.
        if(map != null)
            map.clear();
        else
            Log.e("MapDetailFragment", "populateMapAndListView: map is null" );
        isMapSet = false;


        // In all-jobs mode a job is kept only when its schedule_date string equals selectedDate,
        // and, if a technician filter is set, when its tech equals that filter exactly.
        if(allJobsForDate) {
            /**
             * filter out jobs per current user and selected date
             */
            if (jobList.size() > 0) {
                for (Jobs.Job job : jobList) {
                    // handle filtering by servicingTechnician
                    if (!(selectedTechnician.trim().toLowerCase().equals(SERVICER_SPINNER_PROMPT.toLowerCase()) || selectedTechnician.isEmpty())) {
                        if (!job.getTech().equals(selectedTechnician)) {
                            continue;
                        }
                    }
                    String scheduledDateStr = job.getAppointment().getSchedule_date();
                    if (scheduledDateStr.equals(selectedDate)) {
                        filteredJobs.add(job);
                    }
                }
            }
        }
        else{
            // Single-job mode ignores the date and the technician and shows only the job recalled
            // in onCreate.
            filteredJobs.add(currentJob);
        }

        for (Jobs.Job job: filteredJobs){
            String address = job.getCustomer().getFormattedAddress();
            items.add(new JobEntryItem(job));
            // Geocoding is a blocking call made once for each job on the calling thread.
            LatLng latLng = getLocationFromAddress(address);
            // A job whose address cannot be geocoded still appears in the list but gets no marker
            // and does not widen the camera bounds.
            if( map != null && latLng != null) {
                map.addMarker(new MarkerOptions().position(latLng).title(job.getCustomer().getFormattedName()));
                builder.include(latLng);
                // The polyline joins the markers in list order, which follows the sorted job list.
                line.add(latLng);
            }
        }
        // An empty result gets a plain placeholder adapter. jobsArrayAdapter keeps its old value,
        // which onListItemClick tells apart from the adapter on the list.
        if(!filteredJobs.isEmpty()){
            jobsArrayAdapter = new JobsArrayAdapter(mContext, R.layout.job_listitem, items);
            jobsListView.setAdapter(jobsArrayAdapter);
        }
        else{
            ArrayList<String> defaultlist = new ArrayList<String>();
            defaultlist.add("No jobs available for this date");
            ArrayAdapter<String> array_adapter = new ArrayAdapter<String>( mContext, android.R.layout.simple_list_item_1, defaultlist );
            jobsListView.setAdapter(array_adapter);
        }


        try {
            // The polyline is added before the bounds are built, so it is drawn even when building
            // the bounds fails.
            map.addPolyline(line);
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // as with no jobs or no geocoded address, and a null map throws here as well. Both
            // land in the catch, which hides the progress bar.
            final LatLngBounds bounds = builder.build();
            // newLatLngBounds needs the map laid out, so the camera move waits for the load
            // callback. This also replaces any load callback set earlier.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // 30 is the padding in pixels between the outermost markers and the map's
                    // edges.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                    ((MainActivity)MapDetailFragment.this.mContext).hideProgressBar();
                }
            });
        }
        catch(Exception e){
            ((MainActivity)mContext).hideProgressBar();
            e.printStackTrace();
        }

    }

    /**
     * Returns the first geocoder match, or null when offline, when nothing matches or when any
     * exception is thrown. Up to five matches are asked for, but only the first is used.
     */
    public LatLng getLocationFromAddress(String strAddress) {

        Geocoder coder = new Geocoder(mContext);
        List<Address> address;
        LatLng p1 = null;

        if(Utility.isInternetAvailable(mContext)) {
            try {
                // May throw an IOException
                address = coder.getFromLocationName(strAddress, 5);
                if (address == null) {
                    return null;
                }
                // An empty result makes get(0) throw IndexOutOfBoundsException. The catch below
                // handles it, so the method returns null.
                Address location = address.get(0);
                p1 = new LatLng(location.getLatitude(), location.getLongitude());
            } catch (Exception e) {
                // The exception is only logged, and p1 stays null.
                e.printStackTrace();
            }
        }

        return p1;
    }

    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            // Only the first location fix after each resume or redraw of the jobs is drawn; later
            // fixes are ignored until onResume or populateMapAndListView resets the flag.
            if(isMapSet){
                return;
            }
            isMapSet = true;
            // Setting the flag before drawing means a fix that arrives while drawing is under way
            // is ignored.
            drawCurrentLocationMarker(location);
        }
    };

    final CaldroidListener listener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date selectedDate, View view) {
            date = selectedDate;
            // Set selected date into datepicker also
            Date today = new Date();
            // Comparing the formatted strings ignores the time of day, so any moment of the
            // current day shows "Today".
            if (formatter.format(date).equals(formatter.format(today))) {
                button_label.setText("Today");
            } else {
                button_label.setText(formatter.format(date));
            }
            // The technician filter already chosen is kept when the day changes.
            populateMapAndListView(formatter.format(date),selectedTechnician);
            dialogCaldroidFragment.dismiss();
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks are ignored unless the list shows the job adapter, so the "no jobs" row opens
        // nothing. Section headers and entries without a job are also skipped.
        if(jobsArrayAdapter != null && l.getAdapter() == jobsArrayAdapter) {
            // Only JobEntryItem objects are put into the adapter by this class, so the cast below
            // holds for every entry that is not a section.
            JobItem item = jobsArrayAdapter.getItem(position);

            if (mapsFragment != null) {
                if (!item.isSection()) {
                    JobEntryItem entry = (JobEntryItem) item;
                    if (entry.getJob() != null) {
                        // The parent handles the selection; MapFragment, for example, opens the
                        // job's detail screen.
                        mapsFragment.onItemSelected(entry);
                    }
                }
            }
        }
    }

    /**
     * Single-job mode clears the whole map and redraws the job marker and the red line on each
     * drawn fix. All-jobs mode removes only the previous location marker and keeps the job markers
     * and polyline.
     */
    private void drawCurrentLocationMarker(Location location){
        LatLng lastKnownLatLng;
        if(!allJobsForDate) {
            map.clear();
        }
        else{
            if(currentLocationMarker != null) {
                currentLocationMarker.remove();
            }
        }
        lastKnownLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The azure hue sets this marker apart from the job markers, which use the default color.
        currentLocationMarker = map.addMarker(new MarkerOptions().position(lastKnownLatLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).title("Current Location"));
        //Draw line from currentLocation to the viewed job's location
        if(!allJobsForDate) {
            PolylineOptions currentToHQLine = new PolylineOptions().width(5).color(Color.RED);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            currentToHQLine.add(currentLocation);
            builder.include(currentLocation);
            // The job's address is geocoded again on each drawn fix. If that fails, the bounds
            // hold only the current location.
            LatLng jobsLocation = getLocationFromAddress(currentJob.getCustomer().getFormattedAddress());
            if (jobsLocation != null) {
                map.addMarker(new MarkerOptions().position(jobsLocation).title(currentJob.getCustomer().getFormattedName()));
                builder.include(jobsLocation);
                currentToHQLine.add(jobsLocation);
            }
            try {
                map.addPolyline(currentToHQLine);
                // build cannot fail for lack of points here, because the current location is
                // always included.
                final LatLngBounds bounds = builder.build();
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
