/*
 * Runs the on-site step of a job. It shows the job's photos in a pager, lets the user add photos
 * from a camera activity or an image picker, removes the photo on screen, and submits a chosen
 * status and a note. onCreate must load currentJob and currentUser before onCreateView runs,
 * because onCreateView reads currentJob at once to scan for photos and wire the buttons. On
 * submit, performUpdateOnSiteRequest builds a multipart request and a parallel map with the same
 * fields. The request is sent through Retrofit when a connection is available; otherwise the map
 * is stored as JSON with the offline submissions.
 */
package com.brimerex.installs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Acts as a back-press handler for MainActivity. It publishes its live instance through the static
 * sInstance, which is kept between onCreate and onDestroy.
 */
public class JobDetailOnSiteFragment extends Fragment implements MainActivity.BackPressHandler {

    public static final String JOB_DETAIL_ON_SITE_FRAGMENT = "JobDetailOnSiteFragment";
    /**
     * Request codes passed to startActivityForResult for the camera launch and the picker launch.
     * The two values differ, so a result's requestCode identifies which launch it came from.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1001;
    public static final int PICK_IMAGE = 1002;
    /**
     * Static flags set to true just before the camera activity or the picker chooser is launched.
     * Nothing in this class resets them.
     */
    public static boolean isfromonsite;
    public static boolean isfromJobdetail;
    protected View rootView;
    protected Jobs.Job currentJob;
    protected TextView tvNoPhotos;
    protected PhotoViewPagerAdapter photoViewPagerAdapter;
    /**
     * Set from getActivity() in onCreateView rather than in onCreate. The network callbacks read
     * it and return early when it is null.
     */
    public Activity mContext;
    protected Button buttonRemovePhoto;
    private ViewPager onSitePhotoViewPager;
    private Spinner jobOnSiteStatusSpinner;
    private EditText etJobOnSiteNote;
    private User currentUser;

    ///////////////////
    // INITIALIZATION
    ///////////////////
    private static JobDetailOnSiteFragment sInstance;

    /**
     * Returns the instance registered by the latest onCreate. It is null before any create, and
     * after onDestroy of the instance still registered.
     */
    public static JobDetailOnSiteFragment getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Save the instance
        sInstance = this;


        // The job and user are loaded with a CurrentJob argument, on a fresh create and on
        // recreation alike; the values come from shared preferences, not from the bundle itself.
        Bundle args = getArguments();
        // Without the CurrentJob key, both fields stay null. onCreateView needs currentJob right
        // away, so the arguments must carry this key.
        if (args != null && args.containsKey("CurrentJob")) {
            currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(this.getContext());
            currentUser = Utility.recallUserFromSharedPrefsForBundle(this.getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.job_detail_onsite_fragment, container, false);

        mContext = this.getActivity();

        //Initialize back button click listener
        final ImageButton back = (ImageButton) rootView.findViewById(R.id.backButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, which returns to whichever screen pushed this
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        //Initialize Photo Gallery
        File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); //this is where we look for photos
        // Scans the public Downloads directory for this job's photos. The returned count decides
        // the visibility of the no-photos text and the remove button, and it is also passed to the
        // pager adapter.
        int currentPhotoCount = this.currentJob.loadPhotosFromDirectory(storageDirectory);

        //Initialize tvNoPhoto
        tvNoPhotos = (TextView) rootView.findViewById(R.id.tvNoPhotos);
        buttonRemovePhoto = (Button) rootView.findViewById(R.id.buttonRemovePhoto);
        buttonRemovePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Get the index of the photo we need to delete
                int indexOfPhotoToDelete = (onSitePhotoViewPager.getCurrentItem() % currentJob.photos.size());

                //Delete it
                currentJob.photos.get(indexOfPhotoToDelete).delete();
                // The file is deleted from disk before its entry leaves the list. The index is the
                // pager position modulo the list size, so position 7 with 3 photos removes index
                // 1.
                currentJob.photos.remove(indexOfPhotoToDelete);

                //Refresh the adapter of the viewpager
                photoViewPagerAdapter.notifyDataSetChanged();

                //If there are no photos remaining, show the no-photos text again
                if (currentJob.photos.size() == 0) {
                    // With no photos left, the remove button is hidden, so it cannot be pressed on
                    // an empty list, where the modulo above would divide by zero.
                    tvNoPhotos.setVisibility(View.VISIBLE);
                    buttonRemovePhoto.setVisibility(View.GONE);
                } else {
                    //Current photo is either at the index we just deleted, or our current picture is at the end of the list, in which case we go back by one
                    int newPhotoIndex = indexOfPhotoToDelete;
                    // Example with 3 photos: deleting index 2 leaves a size of 2, so the new index
                    // 2 equals the size and becomes 1. Deleting index 0 keeps index 0, which now
                    // shows the photo that moved into that slot.
                    if (newPhotoIndex == currentJob.photos.size()) {
                        newPhotoIndex = currentJob.photos.size() - 1;
                    }
                    // The adapter has already been notified above, so this position refers to the
                    // shortened list.
                    onSitePhotoViewPager.setCurrentItem(newPhotoIndex);
                }

            }
        });
        // With zero photos, the layout's own visibility for these two views is kept.
        if (currentPhotoCount > 0) {
            tvNoPhotos.setVisibility(View.INVISIBLE);
            buttonRemovePhoto.setVisibility(View.VISIBLE);
        }
        // Must run after tvNoPhotos and the remove listener are set up, because it creates the
        // pager that the remove listener reads.
        initPhotoGallery(rootView, currentPhotoCount);

        //Initialize the view
        this.jobOnSiteStatusSpinner = (Spinner) rootView.findViewById(R.id.jobOnSiteStatusSpinner);
        // The adapter built here uses mContext, which was assigned at the top of this method.
        initializeJobOnSiteStatusSpinner(jobOnSiteStatusSpinner);
        initializePhotoCaptureButton((Button) this.rootView.findViewById(R.id.capturePhotoButton));
        // The submit listener reads the spinner and the note field only when clicked, so assigning
        // etJobOnSiteNote on the next line is still early enough.
        initializeJobDetailOnSiteSubmitButton((Button) this.rootView.findViewById(R.id.jobDetailOnSiteSubmit));
        this.etJobOnSiteNote = (EditText) this.rootView.findViewById(R.id.etJobOnSiteNote);

        //Initialize and set the breadcrumb
        JobDetailBreadcrumbView breadcrumb = (JobDetailBreadcrumbView) rootView.findViewById(R.id.jobDetailOnsiteBreadcrumbView);
        // Uses the same step name that performUpdateOnSiteRequest sends as process_step.
        breadcrumb.setCurrentStep("OnSite");


        return rootView;
    }

    /**
     * Builds a fresh adapter on every call; it is called from onCreateView and again after a photo
     * is added. The start position multiplies the pager's child count by 500. The remove handler
     * maps any position back into the list with a modulo. Passing false skips the scroll
     * animation.
     */
    protected void initPhotoGallery(View rootView, int currentPhotoCount) {

        //Initialize the view
        List<File> photos = currentJob.getPhotos();
        this.photoViewPagerAdapter = new PhotoViewPagerAdapter(getChildFragmentManager(), currentPhotoCount, photos);
        this.onSitePhotoViewPager = (ViewPager) rootView.findViewById(R.id.onSitePhotoViewPager);
        onSitePhotoViewPager.setAdapter(this.photoViewPagerAdapter);
        onSitePhotoViewPager.setCurrentItem(onSitePhotoViewPager.getChildCount() * 1000 / 2, false);
    }

    /**
     * The labels are title-cased forms of snake-case keys. On submit, the selected label goes
     * through Utility.toSnakeCase, so the status sent depends on that call reversing toTitleCase
     * for these four keys.
     */
    private void initializeJobOnSiteStatusSpinner(Spinner jobOnSiteStatusSpinner) {

        //Set up the array of status options
        ArrayList<String> statusOptionsArrayList = new ArrayList<String>(Arrays.asList(
                Utility.toTitleCase("no_issues"),
                Utility.toTitleCase("customer_not_home"),
                Utility.toTitleCase("site_not_ready"),
                Utility.toTitleCase("equipment_problem")));
        // Uses the stock spinner item layouts for the closed view and the drop-down view.
        BreadcrumbStepArrayAdapter statusAdapter = new BreadcrumbStepArrayAdapter(this.mContext, android.R.layout.simple_spinner_item, statusOptionsArrayList);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        jobOnSiteStatusSpinner.setAdapter(statusAdapter);
    }

    ////////////////////////////////////
    // Jobs Wizard Submit Button Methods
    ////////////////////////////////////

    private void initializeJobDetailOnSiteSubmitButton(Button jobDetailOnSiteSubmit) {
        // Submission proceeds only when the selected status does not require a note, or when the
        // note field is not empty.
        jobDetailOnSiteSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Validate the fields
                String statusString = jobOnSiteStatusSpinner.getSelectedItem().toString();

                //Validate that the status requires a note; if it does, display alert that the user needs to put something in the note
                if (Utility.validateStatusRequiresNote(statusString) && etJobOnSiteNote.getText().toString().isEmpty()) {
                    Utility.showAlertDialogWithMessageResource(mContext, R.string.job_detail_breadcrumb_exception_status_msg);
                } else {
                     // A new Retrofit adapter is built on each valid click, with full request and
                     // response logging under this class's tag.
                     InstallsAPI api = new RestAdapter.Builder()
                        .setEndpoint(Utility.getApiEndpoint())
                        .setLogLevel(RestAdapter.LogLevel.FULL)
                        .setLog(new AndroidLog("JobDetailOnSiteFragment"))
                        .build()
                        .create(InstallsAPI.class);
                    performUpdateOnSiteRequest(api, jobDetailOnSiteSubmit);
                }
            }
        });
    }

    /**
     * Puts the step's fields into a multipart body and, key for key, into
     * fileToUploadOfflineSubmission. Photos are added as file parts, scaled down first when a side
     * exceeds 1200 pixels. The method then sends the body or stores the map for offline use. It
     * needs currentUser to be non-null and mContext to be a MainActivity, since both are cast or
     * read without checks.
     */
    private void performUpdateOnSiteRequest(final InstallsAPI api, final Button jobDetailOnSiteSubmit) {

        ((MainActivity)this.mContext).showProgressBar();

        //Assemble the data
        String currentOrderObjectGuid = this.currentJob.getOrd_obj_guid();
        String userObjectGuid = this.currentUser.getUsr_obj_guid();
        String statusToSubmit = this.jobOnSiteStatusSpinner.getSelectedItem().toString();
        // The spinner shows title-case labels, but the server receives the snake-case form.
        statusToSubmit = Utility.toSnakeCase(statusToSubmit);
        String notes = this.etJobOnSiteNote.getText().toString();

        // Mirrors each multipart field under the same key, so the stored offline copy carries what
        // the live request would have sent.
        final HashMap<String, Object> fileToUploadOfflineSubmission = new HashMap<>();
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();

        multipartTypedOutput.addPart("request", new TypedString("Update"));
        fileToUploadOfflineSubmission.put("request", "Update");

        multipartTypedOutput.addPart("oog", new TypedString(currentOrderObjectGuid));
        fileToUploadOfflineSubmission.put("oog", currentOrderObjectGuid);

        multipartTypedOutput.addPart("uog", new TypedString(userObjectGuid));
        fileToUploadOfflineSubmission.put("uog", userObjectGuid);

        multipartTypedOutput.addPart("process_step", new TypedString("OnSite"));
        fileToUploadOfflineSubmission.put("process_step", "OnSite");

        multipartTypedOutput.addPart("status", new TypedString(statusToSubmit));
        fileToUploadOfflineSubmission.put("status", statusToSubmit);

        // This step sends an empty phone number and an empty ETA in both the live and the offline
        // forms.
        multipartTypedOutput.addPart("phone_number", new TypedString(""));
        fileToUploadOfflineSubmission.put("phone_number", "");

        multipartTypedOutput.addPart("eta", new TypedString(""));
        fileToUploadOfflineSubmission.put("eta", "");

        multipartTypedOutput.addPart("notes", new TypedString(notes));
        fileToUploadOfflineSubmission.put("notes", notes);

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        // The timestamp goes only into the offline map; the multipart request has no timestamp
        // part.
        fileToUploadOfflineSubmission.put("timestamp", dateFormat.format(date));

        //Photos
        if (this.currentJob.getPhotos() != null && this.currentJob.getPhotos().size() > 0) {

            String imagePathWithName = "";
            Map actualFileCategoryMap = new HashMap();
            // One slot per photo. A photo that yields no upload file leaves its slot null, and
            // Gson writes that slot as null in the JSON array.
            HashMap[] fileToUploadOfflineSubmissionCategory = new HashMap[this.currentJob.getPhotos().size()];
            for (int i = 0 ; i < this.currentJob.getPhotos().size(); i++){

                //Get the path of the file to upload
                File currentFile = this.currentJob.getPhotos().get(i);
                imagePathWithName = currentFile.getAbsolutePath();

                if (imagePathWithName != null && !imagePathWithName.equals("")) {
                    File actualFileToUpload = null;

                    //Get the height and width of the resulting bitmap

                    //First we get the current height and width
                    InputStream is = null;
                    try {
                        is = new FileInputStream(imagePathWithName);
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        // Bounds-only decoding fills outWidth and outHeight without allocating
                        // pixels, so the full size is known cheaply.
                        bitmapOptions.inJustDecodeBounds = true;

                        BitmapFactory.decodeStream(is, null, bitmapOptions);
                        is.close();

                        int widthToScaleTo = bitmapOptions.outWidth;
                        int heightToScaleTo = bitmapOptions.outHeight;

                        //If the image is larger than 1200 x 1200, then scale it
                        if (heightToScaleTo > 1200 || widthToScaleTo > 1200){

                            //Scale the larger side to 1200 and keep the aspect ratio
                            if (heightToScaleTo > widthToScaleTo){
                                // Portrait example: 3000 wide by 4000 high becomes 3000 * 1200 /
                                // 4000 = 900 wide and 1200 high. Integer division rounds the short
                                // side down.
                                widthToScaleTo = (widthToScaleTo * 1200) / heightToScaleTo;
                                heightToScaleTo = 1200;
                            } else {
                                // Landscape or square example: 4000 by 3000 becomes 1200 wide and
                                // 3000 * 1200 / 4000 = 900 high.
                                heightToScaleTo = (heightToScaleTo * 1200) / widthToScaleTo;
                                widthToScaleTo = 1200;
                            }

                            is = new FileInputStream(imagePathWithName);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // For 4000 by 3000 scaled to 1200 by 900, both ratios are 3.
                            // BitmapFactory rounds a sample size down to a power of two, so 3
                            // becomes 2 and the decode is 2000 by 1500. That is still at least the
                            // target size, and the matrix below trims it the rest of the way.
                            options.inSampleSize = Math.max(bitmapOptions.outWidth / widthToScaleTo, bitmapOptions.outHeight / heightToScaleTo);
                            Bitmap src = BitmapFactory.decodeStream(is, null, options);
                            is.close();

                            Matrix m = new Matrix();
                            // CENTER keeps the aspect ratio, so the scale is the smaller of the
                            // two ratios. mv[0] and mv[4] are the X and Y scales. For 2000 by 1500
                            // into 1200 by 900, both are 0.6, which gives 1200 by 900.
                            m.setRectToRect(new RectF(0, 0, src.getWidth(), src.getHeight()), new RectF(0, 0, widthToScaleTo, heightToScaleTo), Matrix.ScaleToFit.CENTER);
                            float[] mv = new float[9];
                            m.getValues(mv);
                            int destWidth = (int) (src.getWidth() * mv[0]);
                            int destHeight = (int) (src.getHeight() * mv[4]);
                            Bitmap dest = Bitmap.createScaledBitmap(src, destWidth, destHeight, true);

                            // If saving throws, actualFileToUpload stays null, and this photo is
                            // left out of both the request and the offline map.
                            try {
                                //Save back the scaled jpg
                                actualFileToUpload = Utility.savebitmap(dest, currentFile.getAbsolutePath());

                            }catch(Exception e){

                            }
                        }else {
                            // Images with both sides at most 1200 pixels are uploaded unchanged.
                            actualFileToUpload = currentFile;
                        }

                    } catch (IOException e) {

                        //The photo could not be read, so it is skipped
                    }

                    // A photo reaches the multipart body only when reading it, and scaling it if
                    // needed, produced a file.
                    if (actualFileToUpload != null){
                        //Add the multi file part for the file we're posting
                        TypedFile fileToUpload = new TypedFile("image/jpg", actualFileToUpload);
                        //Offline fill the offline submission file into something we can convert
                        Bitmap bitmap = BitmapFactory.decodeFile(actualFileToUpload.getAbsolutePath());
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // The file is decoded again and encoded as PNG for the offline copy; PNG
                        // is lossless and ignores the quality argument. The Base64 DEFAULT flag
                        // inserts line breaks into the encoded text.
                        bitmap.compress(Bitmap.CompressFormat.PNG,0,byteArrayOutputStream );
                        byte[] byteArray = byteArrayOutputStream .toByteArray();
                        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        HashMap fileToUploadObject = new HashMap();
                        fileToUploadObject.put("image/png", encoded );
                        fileToUploadObject.put("category", "Photo");
                        fileToUploadObject.put("path",actualFileToUpload.getAbsolutePath());
                        String path = actualFileToUpload.getAbsolutePath();
                        // Takes the text after the last slash, so a path ending in /x/photo.jpg
                        // gives photo.jpg.
                        String fileName = path.substring(path.lastIndexOf("/")+1);
                        fileToUploadObject.put("originalFilename", fileName);

                        // Every file uses the same part name, so the server receives the files in
                        // loop order.
                        multipartTypedOutput.addPart("fileToUpload[]", fileToUpload);
                        fileToUploadOfflineSubmissionCategory[i] = fileToUploadObject;

                        //Build up the fileCategoryArray for offline queueing
                        List<Map<String, String>> listOfCategories = new ArrayList<>();
                        Map<String, String> categoryMap = new HashMap<>();
                        categoryMap.put("category", "Photo");
                        listOfCategories.add(categoryMap);

                        Map<String, String> originalFilenameMap = new HashMap<>();
                        originalFilenameMap.put("path", actualFileToUpload.getAbsolutePath());
                        originalFilenameMap.put("originalFilename", fileName);
                        listOfCategories.add(originalFilenameMap);

                        //Add to the actualFileCategoryMap
                        //The file keys are one based
                        actualFileCategoryMap.put("file_" + (currentJob.getPhotos().indexOf(currentFile) + 1), listOfCategories);
                    }
                }
            }
            //Add the fileCategoryMap to here


            multipartTypedOutput.addPart("fileCategoryArray", new TypedString(new Gson().toJson(actualFileCategoryMap)));
            // The live request carries the file_N category map, while the offline map stores the
            // per-photo array that includes the Base64 image data. The two JSON shapes differ.
            fileToUploadOfflineSubmission.put("fileCategoryArray", new Gson().toJson(fileToUploadOfflineSubmissionCategory));
        }

        // Earlier stored submissions are handed to a background resend before this request goes
        // out.
        if (Utility.isInternetAvailable(this.mContext)) {
            //Resend any earlier failed submissions
            Utility.resendAllFailedSubmissionsInBackground(mContext, currentUser);
            //Send the request
            api.updateJob(multipartTypedOutput, new Callback<UpdateResponse>() {
                @Override
                public void success(UpdateResponse updateResponse, Response response) {

                    // Logs the offline map on success, once through Log.d and once in full through
                    // Utility.printLongTextToLog.
                    Log.d("JobDetailOnSiteFragment", "performUpdateOnSiteRequest: The offline submission data String= "+ fileToUploadOfflineSubmission.toString() );
                    Utility.printLongTextToLog(fileToUploadOfflineSubmission.toString());


                    // A successful response leaves this screen through the activity's back
                    // handling. A response with success false keeps the user here, hides the
                    // progress bar and shows the server's message.
                    if (updateResponse.getSuccess()) {

                        // The mContext check guards a fragment whose activity has gone away.
                        Activity activity = JobDetailOnSiteFragment.this.mContext;

                        if( activity == null ) {
                            return;
                        }

                        ((MainActivity)activity).onBackPressed();


                        //Only refresh the job detail data if there are multiple things on the stack, ie: we're in the job detail
                        int backStackCount = ((FragmentActivity)activity).getSupportFragmentManager().getBackStackEntryCount();
                        // The count is read after onBackPressed, so it reflects the stack once
                        // this screen has been left.
                        if (backStackCount > 0) {
                            JobDetailFragment.refreshJobDetail();
                        }

                    } else {

                        Activity activity = JobDetailOnSiteFragment.this.mContext;

                        if( activity == null ) {
                            return;
                        }

                        //Show an alert with the error message
                        ((MainActivity)activity).hideProgressBar();
                        // The message text comes straight from the response and is not checked for
                        // null here.
                        Utility.showAlertDialogWithMessage(activity,updateResponse.getMessage());
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    Activity activity = JobDetailOnSiteFragment.this.mContext;
                    if( activity == null ) {
                        return;
                    }
                    ((MainActivity)activity).hideProgressBar();

                    //A missing error message or an allocation failure is reported as an oversized upload
                    try {
                        // Both sides are lower-cased, so the match ignores case. A null message
                        // throws the NullPointerException caught below, which shows the same size
                        // alert.
                        if (error.getLocalizedMessage().toLowerCase().contains("Failed to allocate".toLowerCase())) {
                            Utility.showAlertDialogWithMessage(activity, "File(s) exceed maximum size allowed");
                        } else {
                            Utility.showAlertDialogWithMessageResource(activity,R.string.job_detail_breadcrumb_generic_step_error);
                        }
                    } catch (NullPointerException npe ) {
                        Utility.showAlertDialogWithMessage(activity, "File(s) exceed maximum size allowed");
                        npe.printStackTrace();
                    }
                    catch (Exception e) {
                        // Any other failure while picking the message also falls back to the size
                        // alert.
                        Utility.showAlertDialogWithMessage(activity, "File(s) exceed maximum size allowed");
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Offline path: the map is stored under the job_update type, and the job is marked
            // complete in the offline jobs cache. An alert is shown, and navigation then follows
            // the same steps as a live success.
            String offlineSubmissionString = new Gson().toJson(fileToUploadOfflineSubmission);
            //Cache the data into shared prefs
            Utility.addToStoredOfflineSubmissions(this.mContext, this.currentUser, "job_update", offlineSubmissionString);
            //Move it to the offline jobs cache
            Utility.updateJobInOfflineJobsCacheToComplete(this.mContext, this.currentJob, this.currentUser);
            //Put up an alert that we cached this
            Utility.showAlertDialogWithMessageResource(this.mContext, R.string.notification_of_job_placed_in_offline_status);

            Activity activity = JobDetailOnSiteFragment.this.mContext;

            if( activity == null ) {
                return;
            }

            ((MainActivity)activity).onBackPressed();


            //Only refresh the job detail data if there are multiple things on the stack, ie: we're in the job detail
            int backStackCount = ((FragmentActivity)activity).getSupportFragmentManager().getBackStackEntryCount();
            if (backStackCount > 0) {
                JobDetailFragment.refreshJobDetail();
            }
        }
    }

    ////////////////////////////////////
    // Photo Picker Methods
    ////////////////////////////////////

    //onsite:take picture
    private void initializePhotoCaptureButton(Button capturePhotoButton) {
        // The dialog's item index matches the order of the options array: 0 opens the camera
        // activity and 1 opens the image chooser.
        capturePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] options = {"Take Photo", "Choose Photo From Gallery"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle("Installs");

                builder.setItems(options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                isfromonsite = true;
                                //capture image from camera
                                Intent _intent = new Intent(mContext,CameraActivity.class);
                                // Launched from the fragment, so the result is tied to this
                                // fragment's request code.
                                startActivityForResult(_intent, REQUEST_IMAGE_CAPTURE);

                                break;
                            case 1:
                                //pick image from gallery;
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // The chooser's main intent is ACTION_GET_CONTENT for any image.
                                // The MediaStore pick intent is added as an extra initial choice,
                                // so both kinds of source are offered.
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                galleryIntent.setType("image/*");

                                // Chooser of filesystem options.
                                final Intent chooserIntent = Intent.createChooser(intent, "Select Image");

                                // Add the gallery option.
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
                                isfromJobdetail=true;
                                startActivityForResult(chooserIntent, PICK_IMAGE);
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

    /**
     * Resolves the returned content Uri to a file path through Utility, choosing the helper by SDK
     * level. It reads the EXIF orientation, copies the file into a temporary file in Downloads and
     * reads it into memory. It then hands the bytes and a rotation in degrees to
     * currentJob.createImageFileOnsite, and rebuilds the gallery from the job's photo count. Every
     * failure path shows the same alert.
     */
    public void onactivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture returns before data is read, since data can be null then.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        Uri currImageURI = data.getData();//Image store
        String results = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            results = "file://" + Utility.getRealPathFromURI_API19(mContext, currImageURI);
        } else {
            results = "file://" + Utility.getRealPathFromURI_API11to18(mContext, currImageURI);
        }
        Boolean isSuccess = true;
        try {
            URI uri = new URI(results);
            File file = new File(uri);
            // The orientation is read from the original file, not from the copy.
            final ExifInterface exifReader = new ExifInterface(file.getAbsolutePath());

            // Get the current orientation
            int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The selected image is copied into a temporary file in Downloads and read fully into
            // memory; the temporary file is deleted once the read succeeds or fails.
            File dest = File.createTempFile("temp", ".jpg", dir);

            copy(file, dest);
            // The buffer is sized from the copy's length, so the photo's size is limited to what
            // an int can hold.
            byte[] byteArrayOfSelectedPhoto = new byte[(int) dest.length()];
            FileInputStream fileInputStream = new FileInputStream(dest);
            try {
                fileInputStream.read(byteArrayOfSelectedPhoto);
                // Only the three rotation tags map to nonzero angles. Flipped, transposed or
                // unknown orientations are treated as 0 degrees.
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    //do nothing
                    this.currentJob.createImageFileOnsite(byteArrayOfSelectedPhoto, 0);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    this.currentJob.createImageFileOnsite(byteArrayOfSelectedPhoto, 90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    this.currentJob.createImageFileOnsite(byteArrayOfSelectedPhoto, 180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    this.currentJob.createImageFileOnsite(byteArrayOfSelectedPhoto, 270);
                } else {
                    //do nothing
                    this.currentJob.createImageFileOnsite(byteArrayOfSelectedPhoto, 0);
                }
                this.photoViewPagerAdapter.notifyDataSetChanged();
                dest.delete();//dest file delete
            } catch (Exception ex) {
                Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
                ex.printStackTrace();
                isSuccess = false;
                dest.delete();
            } finally {
                // Closes the stream on success and on failure. The temporary file has already been
                // deleted in either branch.
                fileInputStream.close();
            }
        } catch (URISyntaxException e) {
            Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
            e.printStackTrace();
            isSuccess = false;
        } catch (RuntimeException e) {
            Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
            e.printStackTrace();
            isSuccess = false;
        } catch (IOException e) {
            Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
            e.printStackTrace();
            isSuccess = false;
        }

        //Show the photo
        int currentPhotoCount = this.currentJob.getPhotos().size();


        //If there is at least one photo, show it.  Otherwise show the text view
        if (currentPhotoCount > 0) {
            //Add the photo to the photo gallery
            Utility.galleryAddPhoto(this.mContext, this.currentJob.getPhotos().get(currentPhotoCount - 1));
            // Replaces the pager's adapter so the new count takes effect. The last photo in the
            // list is the one passed to galleryAddPhoto.
            initPhotoGallery(rootView, currentPhotoCount);
            tvNoPhotos.setVisibility(View.INVISIBLE);
            buttonRemovePhoto.setVisibility(View.VISIBLE);

        } else {
            // isSuccess is still true only when no exception was caught. The photo list is empty
            // anyway, so this case gets its own alert; a caught failure has already shown one.
            if (isSuccess) {

                Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);

            }
            tvNoPhotos.setVisibility(View.VISIBLE);
            buttonRemovePhoto.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. Both streams are closed
     * only after the loop finishes.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Left empty, so a back press routed here by MainActivity adds no behavior of its own.
     */
    @Override
    public void onBackPressed() {

    }

    //////////////
    // Deinitialization
    //////////////

    @Override
    public void onDestroy() {
        // Clears the static reference only when it still points here, so a newer instance created
        // first keeps its registration.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }
}
