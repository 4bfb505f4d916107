/*
 * Shows a job's required pictures and its general photos, and uploads new ones. Its view is built
 * only when onCreate finds a cached job. If so, onCreateView starts RequirePicture, whose result
 * feeds renderArrays and renderBlock (one row per required picture) and jobPhotos/setImage (a
 * horizontal strip of job photos). Tapping a plus stores the row's view id, label and required id
 * in per-job SharedPreferences and starts the camera or gallery. onactivityResult then routes the
 * image, by the static isjobphotos_recycler flag, to initPhoto or initPhotoGalleryJobPhotos. Both
 * end in performFileUpdaterRequest, which uploads or queues offline and, on success, runs
 * RequirePicture again.
 */
package com.brimerex.installs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Forms;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

/**
 * The view fields, the per-job preferences and the response maps are instance state. The static
 * flags, customAdapter and sInstance are shared across instances and outlive any one fragment.
 */
public class JobPhotosFragment extends Fragment {

    /**
     * Single static reference to the live fragment, set in the constructor and cleared in its
     * onDestroy, so getInstance() returns null once the newest fragment is destroyed.
     */
    private static JobPhotosFragment sInstance = null;
    /**
     * These view references are assigned only in onCreateView, and only when a cached job was
     * found; with no job they stay null and every method that touches them would fail.
     */
    ImageView imageViewEnlarge;
    RelativeLayout jobDetailFragmentContainer;
    RelativeLayout rlphotodetail;
    RelativeLayout rl_fullview;
    LinearLayout ll_requiredpictures, headerContainer, jobPhotosLayout;
    ProgressBar progressBar;
    ImageButton backButtonphotodeatil, back;
    /**
     * Container that the note and paperwork buttons add their fragments into, on top of this one.
     */
    Integer containerId;
    public RecyclerView recyclerView;
    protected Jobs.Job currentJob;
    private User user;
    /**
     * Both maps use only key 0. jobPhotos replaces that entry on every call with index-aligned
     * lists: full-size urls here and thumbnails in thumbnailUrlsMap, both taken from one
     * job_photos array.
     */
    HashMap<Integer, ArrayList<String>> hdphotosmap = new HashMap<Integer, ArrayList<String>>();
    HashMap<Integer, ArrayList<String>> thumbnailUrlsMap = new HashMap<Integer, ArrayList<String>>();
    /**
     * Static, so it always holds the adapter built by the latest setImage call, whichever fragment
     * instance made it.
     */
    static RecyclerViewListAdapter customAdapter;

    /**
     * Every new instance, including one the framework creates on recreation, replaces the static
     * reference.
     */
    public JobPhotosFragment() {
        sInstance = this;
    }

    /**
     * May return a fragment whose onCreateView hasn't run yet, where mContext and the view fields
     * are still null.
     */
    public static JobPhotosFragment getInstance() {
        return sInstance;
    }

    /**
     * Request codes for the camera and gallery launches. onactivityResult doesn't tell them apart
     * by code; it checks only resultCode and the isjobphotos_recycler flag.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1001;
    public static final String JOB_DETAIL_FRAGMENT = "JobDetailFragment";

    /**
     * Set from getActivity in onCreateView; every dialog, preferences lookup and Picasso call in
     * this class goes through it.
     */
    public Activity mContext;
    /**
     * Preferences file named by savedFormDataKey. A tap on a row's plus icon writes image_id,
     * label and required_picture_id here, and the upload after the camera or gallery result reads
     * them back.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    private Forms currentForms = null;

    /**
     * User guid, a hyphen, the job number and the suffix jobdetailPhotos; for example, user U1 and
     * job 77 give U1-77jobdetailPhotos, so each user and job keeps its own pending values.
     */
    String savedFormDataKey;
    public static final int SIGNATURE_REQUEST = 1000;
    public static final int PICK_IMAGE = 1002;

    /**
     * Process-wide flags. Here isfromJobPhotos tells the next RequirePicture result to rebuild
     * only the photo strip, and isjobphotos_recycler sends the next image result to the general
     * photo upload. Both are cleared where they are read. This class only sets the other flags.
     */
    public static boolean isfromCamera = false;
    public static boolean isrequirePhotos = false;
    public static boolean isfromGallery = false;
    public static boolean isfromJobdetailcamera = false;
    public static boolean isfromJobdetailgallery = false;
    public static boolean isjobphotos = false;
    public static boolean isfromJobPhotos = false;
    public static boolean isjobphotos_recycler = false;

    /**
     * Returned from onCreateView whether or not a job was found.
     */
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation and on recreation alike. The job and user are reloaded from shared
        // preferences; the "CurrentJob" argument acts only as a flag that a cached job exists.
        Bundle arguments = this.getArguments();
        if (arguments != null && arguments.containsKey("CurrentJob")) {
            // Both calls read the cache that updateSharedPrefsCurrentJobBundleCache writes. When
            // the argument is missing, currentJob stays null and onCreateView returns the layout
            // without content or listeners.
            currentJob = Utility.recallCurrentJobFromSharedPrefsForBundle(this.getContext());
            user = Utility.recallUserFromSharedPrefsForBundle(this.getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds it to the container.
        rootView = inflater.inflate(R.layout.job_photos, container, false);
        mContext = getActivity();
        // Everything below needs currentJob and the user recalled with it.
        if (currentJob != null) {
            containerId = R.id.jobDetailFragmentContainer;
            jobDetailFragmentContainer = (RelativeLayout) rootView.findViewById(R.id.jobDetailFragmentContainer);
            rlphotodetail = (RelativeLayout) rootView.findViewById(R.id.rlphotodetail);
            backButtonphotodeatil = (ImageButton) rootView.findViewById(R.id.backButtonphotodeatil);
            imageViewEnlarge = (ImageView) rootView.findViewById(R.id.imageViewEnlarge);
            rl_fullview = (RelativeLayout) rootView.findViewById(R.id.rl_fullview);
            ll_requiredpictures = (LinearLayout) rootView.findViewById(R.id.ll_requiredpictures);
            headerContainer = (LinearLayout) rootView.findViewById(R.id.headerContainer);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            back = (ImageButton) rootView.findViewById(R.id.backButton);

            // The retrieval starts only when online. Back stays disabled until onPostExecute has
            // drawn the required rows. On any error, the dialog from showAlertDialogWithMessage
            // leaves the screen through onBackPressed instead.
            if (Utility.isInternetAvailable(mContext)) {
                progressBar.setVisibility(View.VISIBLE);
                back.setEnabled(false);
                new RequirePicture().execute();
            } else {
                progressBar.setVisibility(View.GONE);
                // The dialog's Okay button calls onBackPressed, so without a connection the screen
                // closes once the message is acknowledged.
                showAlertDialogWithMessage(mContext, "Please check your network connection and try again.");
            }

            // Swallow clicks so they don't reach views underneath
            headerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Opens the note screen on top of this one, in the same container.
            ImageView takeNoteButton = (ImageView) rootView.findViewById(R.id.takeNoteButton);
            takeNoteButton.setEnabled(true);
            takeNoteButton.setAlpha(1.0f);
            takeNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new JobDetailTakeNoteFragment();
                    // getArguments returns this fragment's own Bundle, so the keys put into it
                    // also change this fragment's arguments, and the new fragment shares that
                    // Bundle. The job is cached first so the new fragment's onCreate recall finds
                    // the current state.
                    Bundle args = getArguments();
                    Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);
                    args.putString("CurrentJob", "CurrentJob");
                    fragment.setArguments(args);

                    // The millisecond suffix makes each note fragment's tag and back-stack name
                    // unique, for example JobDetailTakeNoteFragment followed by the current time
                    // in milliseconds.
                    String tag = new StringBuilder().append("JobDetailTakeNoteFragment").append(System.currentTimeMillis()).toString();
                    // commit throws IllegalStateException once the activity has saved its state;
                    // the tap is then only logged and nothing opens.
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(containerId, fragment, tag)
                                .addToBackStack(tag)
                                .commit();
                    } catch (IllegalStateException e) {
                        Log.d("Exception: ", "Illegal State Exception | takeNoteButton onClickListener");
                        Log.d("Exception: ", e.getLocalizedMessage());
                    }
                }
            });

            // Same empty listener as the header, so taps on the full-view overlay don't reach the
            // views behind it.
            rl_fullview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Needs user as well as currentJob; both come from the same cache in onCreate. The
            // editor opened here is reused by every plus tap on the rows.
            savedFormDataKey = user.getUsr_obj_guid() + "-" + currentJob.getJob_number() + "jobdetailPhotos";
            sharedPref = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.onBackPressed();
                }
            });

            // The header reads window start, " - ", window end, a space, then the customer's
            // formatted name. A null appointment or customer drops only its own part, so the
            // header may hold just the window or just the name.
            StringBuilder sb = new StringBuilder();
            TextView tvTabHeader = (TextView) rootView.findViewById(R.id.tvTabHeader);
            try {
                sb.append(currentJob.getAppointment().getWindowStart());
                sb.append(" - ");
                sb.append(currentJob.getAppointment().getWindowEnd());
                sb.append(" ");
            } catch (NullPointerException e) {
                Log.d("Exception: ", "Null Pointer Exception | JobDetailFragment onCreateView | appointmentWindow setting");
                Log.d("Exception: ", e.getLocalizedMessage());
            }
            try {
                sb.append(currentJob.getCustomer().getFormattedName());
            } catch (NullPointerException e) {
                Log.d("Exception: ", "Null Pointer Exception | JobDetailFragment onCreateView | customerName setting");
                Log.d("Exception: ", e.getLocalizedMessage());
            }
            tvTabHeader.setText(sb.toString());

            // Closes the enlarged image opened by a tap on a thumbnail and sets its bitmap to
            // null, so the view no longer holds the full-size image.
            backButtonphotodeatil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rlphotodetail.getVisibility() == View.VISIBLE) {
                        imageViewEnlarge.setImageBitmap(null);
                        rlphotodetail.setVisibility(View.GONE);
                        jobDetailFragmentContainer.setVisibility(View.VISIBLE);
                        ll_requiredpictures.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Opens the form selector on top of this fragment; works like the note button.
            ImageView detailPaperwork = (ImageView) rootView.findViewById(R.id.detailPaperwork);
            detailPaperwork.setEnabled(true);
            detailPaperwork.setAlpha(1.0f);
            detailPaperwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new JobDetailFormSelectorFragment();
                    // The same shared Bundle gets Source=detail. The tag is fixed, so repeated
                    // taps add several selector fragments under one back-stack name.
                    Bundle args = getArguments();

                    args.putString("Source", "detail");
                    Utility.updateSharedPrefsCurrentJobBundleCache(getContext(), currentJob);

                    args.putString("CurrentJob", "CurrentJob");
                    fragment.setArguments(args);
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(containerId, fragment, "JobDetailFormSelectorFragment")
                                .addToBackStack("JobDetailFormSelectorFragment")
                                .commit();
                    } catch (IllegalStateException e) {
                        Log.d("Exception: ", "Illegal State Exception | paperworkButton onClickListener");
                        Log.d("Exception: ", e.getLocalizedMessage());
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if no newer instance has replaced it.
        if (sInstance == this) sInstance = null;

        super.onDestroy();
    }

    // Uploads a general job photo (not tied to a required picture)
    public void initPhotoGalleryJobPhotos(final File path, Bitmap bitmap) {
        // Set before the request so that the RequirePicture run started on a successful upload
        // rebuilds only the photo strip.
        isfromJobPhotos = true;
        // Builds a new Retrofit adapter for each upload, with full request and response logging.
        InstallsAPI installsAPI = new RestAdapter.Builder()
                .setEndpoint(Utility.getApiEndpoint())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new AndroidLog("JobDetailFragment"))
                .build()
                .create(InstallsAPI.class);

        // Category Photo with an empty required id, so no required_picture_id is sent, and there
        // is no row to reset if the upload fails.
        performFileUpdaterRequest(installsAPI, path, "Photo", "", null);
    }

    /**
     * Flattens the RequiredPictures object into tagged strings for renderBlock: a Textview__ entry
     * for each group key, followed by an Imageview__ entry for each picture in that group. If a
     * picture lacks any of the six keys, getString or getBoolean throws before renderBlock runs,
     * so nothing is drawn and onPostExecute only logs it.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void renderArrays(final LinearLayout layout, JSONObject jsonObject, JSONObject jsonObject1, ArrayList<String> thumbnailUrls) throws JSONException {
        ArrayList<String> name = new ArrayList<String>();
        // With an empty RequiredPictures object the loop is skipped, and renderBlock draws only
        // the job photo strip.
        for (int j = 0; j < jsonObject.length(); j++) {
            String type = jsonObject.names().getString(j);
            name.add("Textview__" + type);
            JSONArray jsonArray = jsonObject.getJSONArray(type);
            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject object = jsonArray.getJSONObject(k);
                // getBoolean also accepts the strings true and false. The value becomes the text
                // true or false, which renderBlock uses to choose between a thumbnail and a plus
                // icon.
                String pictureReason = object.getString("picture_reason");
                Boolean hasPicture = object.getBoolean("has_picture");
                String thumbNailUrl = object.getString("thumbnail_url");
                String originalUrl = object.getString("url");
                String label = object.getString("label");
                String requiredPictureId = object.getString("required_picture_id");
                // Fields are joined with the unit separator in a fixed order: picture_reason,
                // has_picture, thumbnail_url, label, required_picture_id, url, so a comma inside a
                // value stays in its field.
                name.add("Imageview__" + pictureReason + FIELD_SEPARATOR + hasPicture + FIELD_SEPARATOR + thumbNailUrl + FIELD_SEPARATOR + label + FIELD_SEPARATOR + requiredPictureId + FIELD_SEPARATOR + originalUrl);
            }
        }
        // jsonObject1 is the whole response; renderBlock reads its job_photos array for the strip
        // below the rows.
        renderBlock(name, layout, jsonObject1, thumbnailUrls);
    }

    // Separates the fields of an Imageview payload: a control character that no reason, label or
    // url holds, where a comma may stand in any of them.
    private static final String FIELD_SEPARATOR = "\u001F";

    // Entries are encoded as "<Type>__<payload>"; Imageview payloads are separated by FIELD_SEPARATOR
    @TargetApi(Build.VERSION_CODES.N)
    private void renderBlock(ArrayList<String> getArray, final LinearLayout layout, final JSONObject jsonObject1, final ArrayList<String> jobPhotoThumbnails) {
        // Any exception stops the loop and is only printed. Rows drawn so far stay, and the job
        // photo strip isn't built.
        try {
            for (int a = 0; a < getArray.size(); a++) {
                String elementName = getArray.get(a);
                // Splitting on the first "__" yields the type in index 0 and the whole payload in
                // index 1, even when it holds a "__" of its own.
                String[] data = elementName.split("__", 2);
                List<String> elementValue = Arrays.asList(data);
                // A heading shows the group key exactly as the server sent it.
                if (elementValue.get(0).equalsIgnoreCase("Textview")) {
                    final String heading = elementValue.get(1);
                    TextView textView = new TextView(mContext);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    textView.setText(heading);
                    textView.setPadding(10, 10, 10, 10);
                    textView.setTextSize(15);
                    textView.setBackgroundColor(getResources().getColor(R.color.heading_border, null));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    layoutParams.setMargins(10, 10, 10, 10);
                    textView.setLayoutParams(layoutParams);
                    textView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                    textView.requestLayout();
                    layout.addView(textView);
                }
                if (elementValue.get(0).equalsIgnoreCase("Imageview")) {
                    // The indices follow the order used in renderArrays. For example,
                    // "Imageview__Front|true|t.jpg|Front|42|f.jpg", with FIELD_SEPARATOR for "|",
                    // gives label text "Front", has "true", thumbnail "t.jpg", saved label
                    // "Front", required id "42" and full-size url "f.jpg".
                    String[] data1 = elementValue.get(1).split(FIELD_SEPARATOR);
                    List<String> imageFields = Arrays.asList(data1);
                    final String pictureLabel = imageFields.get(0);
                    String hasPicture = imageFields.get(1);
                    final String thumbnailUrl = imageFields.get(2);
                    final String textValue = imageFields.get(3);
                    final String requiredPictureId = imageFields.get(4);
                    final String originalUrl = imageFields.get(5);
                    // Each picture row is a LinearLayout in its default horizontal orientation,
                    // holding a 100 by 100 pixel image and the reason text beside it.
                    LinearLayout layoutImage = new LinearLayout(mContext);
                    final ImageView imageView = new ImageView(mContext);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.bottomMargin = 12;
                    imageView.setLayoutParams(layoutParams);
                    // The params object is the one the view already holds, so these margins also
                    // apply. They replace the bottom margin of 12 set above with 15.
                    layoutParams.setMargins(20, 15, 15, 15);
                    imageView.getLayoutParams().height = 100;
                    imageView.getLayoutParams().width = 100;
                    imageView.requestLayout();
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // A random id from 0 to 111110 lets initPhoto and initPhotoGallery find this
                    // row again through the image_id saved on tap. If two rows draw the same
                    // number, findViewById returns the first one it meets.
                    imageView.setId(new Random().nextInt(111111));
                    if (hasPicture.equalsIgnoreCase("true")) {
                        Picasso.with(mContext).load(thumbnailUrl)
                                .fit()
                                .centerCrop()
                                .placeholder(R.drawable.loading_flag).error(R.drawable.loading_flag)
                                .into(imageView);
                    }
                    if (hasPicture.equalsIgnoreCase("false")) {
                        imageView.setImageResource(R.drawable.ic_plus_small);
                    }
                    layoutImage.addView(imageView);
                    TextView textView = new TextView(mContext);
                    textView.setTextSize(13);
                    textView.setText(pictureLabel);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    layoutParams1.setMargins(10, 10, 10, 10);
                    textView.setLayoutParams(layoutParams1);
                    layoutImage.addView(textView);
                    layout.addView(layoutImage);
                    // A tap on the plus icon offers a camera or gallery source. A tap on any other
                    // image, such as a thumbnail, a placeholder or a picked bitmap waiting on its
                    // upload, hides the list and loads this row's full-size url into the enlarged
                    // view.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // A plus icon means the picture is still missing: offer to add one
                            if (imageView.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_plus_small).getConstantState()) {
                                // The row's id is saved before the dialog, so the result handler
                                // can find this row even though the dialog and the camera or
                                // gallery activity come in between.
                                editor.putString("image_id", String.valueOf(v.getId()));
                                editor.apply();
                                final CharSequence[] items = {"Take Photo", "Choose Photo From Gallery"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("Installs");
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            // The label and required id are committed right after
                                            // the launch call. That is still before any result can
                                            // arrive, since results are delivered later on the
                                            // main thread.
                                            case 0:
                                                isfromJobdetailcamera = true;
                                                Intent intent = new Intent(mContext, CameraActivity.class);
                                                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                                                editor.putString("label", textValue);
                                                editor.putString("required_picture_id", requiredPictureId);
                                                editor.commit();
                                                break;
                                            case 1:
                                                isfromJobdetailgallery = true;
                                                // A chooser over ACTION_GET_CONTENT that also lists
                                                // the MediaStore pick activity, both limited to
                                                // images. Here the values are committed before the
                                                // launch.
                                                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                                photoPickerIntent.setType("image/*");
                                                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                pickIntent.setType("image/*");
                                                Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Select Image");
                                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                                                editor.putString("label", textValue);
                                                editor.putString("required_picture_id", requiredPictureId);
                                                editor.commit();
                                                startActivityForResult(chooserIntent, PICK_IMAGE);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                jobDetailFragmentContainer.setVisibility(View.GONE);
                                rlphotodetail.setVisibility(View.VISIBLE);
                                Picasso.with(mContext).load(originalUrl)
                                        .fit()
                                        .centerCrop()
                                        .placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation)
                                        .into(imageViewEnlarge);
                            }
                        }
                    });
                }
            }

            // Thumbnail and full-size urls are added in the same loop, so index i in both lists
            // refers to the same photo. If job_photos is missing, the JSONException is caught and
            // the strip isn't built.
            ArrayList<String> urls = new ArrayList<String>();
            ArrayList<String> thumbnailUrls = new ArrayList<>();
            try {
                JSONArray jsonArray = jsonObject1.getJSONArray("job_photos");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String thumbnailUrl = jsonObject.getString("thumbnail_url");
                    String url = jsonObject.getString("url");
                    thumbnailUrls.add(thumbnailUrl);
                    urls.add(url);
                }
                jobPhotos(urls, thumbnailUrls);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter reads thumbnails from entry 0 of thumbnailUrlsMap, and a tap on a thumbnail
     * reads the full-size url at the same position from hdphotosmap.
     */
    private void jobPhotos(ArrayList<String> urls, ArrayList<String> thumbnailUrls) {
        thumbnailUrlsMap.put(0, thumbnailUrls);
        hdphotosmap.put(0, urls);
        setImage(thumbnailUrlsMap, ll_requiredpictures);
    }

    /**
     * The previous strip is removed first, so a rebuilt strip doesn't appear beside the old one. A
     * fresh layout, RecyclerView and adapter are then created each time.
     */
    private void setImage(final HashMap<Integer, ArrayList<String>> jobCompletionPhotoUrls, LinearLayout layout) {
        layout.removeView(jobPhotosLayout);
        // With a null parent, the layout_ attributes on the inflated root aren't applied; addView
        // below gives the strip the default params of ll_requiredpictures.
        jobPhotosLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.requirepicture_recyclerview, null);
        recyclerView = (RecyclerView) jobPhotosLayout.findViewById(R.id.recycler);
        customAdapter = new RecyclerViewListAdapter(mContext, jobCompletionPhotoUrls.get(0));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(customAdapter);
        layout.addView(jobPhotosLayout);
        // Unlike the plus icon on a row, this stores no label, required id or image_id. Setting
        // isjobphotos_recycler makes onactivityResult send the picked image as a general Photo
        // upload.
        ImageView plus = (ImageView) jobPhotosLayout.findViewById(R.id.img_plus);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {"Take Photo", "Choose Photo From Gallery"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Installs");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                isfromJobdetailcamera = true;
                                Intent intent = new Intent(mContext, CameraActivity.class);
                                isjobphotos = true;
                                isjobphotos_recycler = true;
                                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                                break;
                            case 1:
                                isfromJobdetailgallery = true;
                                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                photoPickerIntent.setType("image/*");
                                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                pickIntent.setType("image/*");
                                Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Select Image");
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                                isjobphotos = true;
                                isjobphotos_recycler = true;
                                startActivityForResult(chooserIntent, PICK_IMAGE);
                                break;
                            default:
                                break;
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Upload path for a required picture. It finds the row by the stored image_id, shows the
     * bitmap there at once, then uploads with the stored label and required id. If the server
     * refuses or the request fails, the row returns to the plus icon.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void initPhotoGallery(File path, Bitmap bitmap, String label, String requiredId) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
        List<View> view = getAllChildren(ll_requiredpictures);
        // Needs an image_id stored by an earlier tap on a row's plus icon; Integer.parseInt throws
        // NumberFormatException when it is absent.
        int idLayout = Integer.parseInt(sharedPref.getString("image_id", ""));
        final ImageView imageView = (ImageView) ll_requiredpictures.findViewById(idLayout);

        InstallsAPI installsAPI = new RestAdapter.Builder()
                .setEndpoint(Utility.getApiEndpoint())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new AndroidLog("JobDetailFragment"))
                .build()
                .create(InstallsAPI.class);

        final String savedLabel = sharedPref.getString("label", "");
        final String savedRequireId = sharedPref.getString("required_picture_id", "");
        // The class name must be exactly ImageView, as it is for the row images built with new
        // ImageView in renderBlock. The same row image gets the bitmap on each match, so one match
        // is enough.
        for (int i = 0; i < view.size(); i++) {
            String className = view.get(i).getClass().getSimpleName();

            switch (className) {
                case "ImageView":
                    // After a recreation the rows are drawn anew with new ids, so none may match.
                    if (imageView != null) imageView.setImageBitmap(bitmap);
            }
        }
        performFileUpdaterRequest(installsAPI, path, savedLabel, savedRequireId, imageView);
        isfromCamera = true;
    }

    /**
     * The lowercase a means this doesn't override Fragment.onActivityResult, so it runs only when
     * called directly. It resolves the chosen image to a file path, makes a temp copy for
     * createImageFile with the EXIF rotation, decodes a small preview, then routes the upload.
     */
    public void onactivityResult(int reqCode, int resultCode, Intent data) {
        // For any result other than a cancel the intent data must be non-null.
        if (resultCode != Activity.RESULT_CANCELED) {

            Uri selectedImageUri = data.getData();
            Boolean compressFromSDcard = true;

            String filePathFirst = "";
            String filePathSecond = "";
            // Picks the path lookup helper by API level: the API19 variant from KitKat on, the
            // API11to18 variant below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                filePathFirst = "file://" + Utility.getRealPathFromURI_API19(mContext, selectedImageUri);
                filePathSecond = Utility.getRealPathFromURI_API19(mContext, selectedImageUri);
            } else {
                filePathFirst = "file://" + Utility.getRealPathFromURI_API11to18(mContext, selectedImageUri);
                filePathSecond = Utility.getRealPathFromURI_API11to18(mContext, selectedImageUri);
            }

            File tempfile = null;
            try {
                // new File(URI) needs an absolute, hierarchical file URI. A path with a space or
                // another character that isn't legal in a URI makes new URI throw
                // URISyntaxException, which is reported as a failed selection.
                URI uri = new URI(filePathFirst);
                File originalFile = new File(uri);
                ExifInterface exif = new ExifInterface(originalFile.getAbsolutePath());
                // EXIF orientation is read from the original file. 1 leads to no rotation, 6 to 90
                // degrees, 3 to 180, 8 to 270, and anything else to 0.
                float orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // The copy goes into the public Pictures directory, named temp followed by
                // generated digits and .jpg.
                tempfile = File.createTempFile("temp", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                copy(originalFile, tempfile);
                // The buffer is sized to the copy's full length, cast to int.
                byte[] bytearray = new byte[(int) tempfile.length()];
                FileInputStream l_stream = null;
                try {
                    l_stream = new FileInputStream(tempfile);
                    l_stream.read(bytearray);
                    if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                        currentJob.createImageFile(bytearray, 0);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        currentJob.createImageFile(bytearray, 90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        currentJob.createImageFile(bytearray, 180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        currentJob.createImageFile(bytearray, 270);
                    } else {
                        currentJob.createImageFile(bytearray, 0);
                    }
                    // The temp file is deleted whether createImageFile succeeds or fails. On
                    // failure tempfile stays non-null, so the upload below still runs.
                    tempfile.delete();

                } catch (Exception e) {
                    Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
                    e.printStackTrace();
                    compressFromSDcard = false;
                    tempfile.delete();
                } finally {
                    if (l_stream != null) l_stream.close();
                }


            } catch (URISyntaxException e) {
                // An exception before createTempFile leaves tempfile null, which later skips the
                // upload. For example, a URISyntaxException shows this message and nothing is
                // sent. An exception after createTempFile leaves tempfile set, so the upload still
                // runs if the preview decodes.
                Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
                e.printStackTrace();
                compressFromSDcard = false;
            } catch (RuntimeException ee) {
                Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
                ee.printStackTrace();
                compressFromSDcard = false;
            } catch (IOException e) {
                Utility.showAlertDialogWithMessageResource(mContext, R.string.failed_to_select_photo_from_device);
                e.printStackTrace();
                compressFromSDcard = false;
                if (tempfile != null) tempfile.delete();
            }

            // path is the original file, not the temp copy, and it is what
            // performFileUpdaterRequest uploads.
            Bitmap bitmap = null;
            File path = null;
            try {
                // The bitmap is decoded from the original path, sampled down to about the size of
                // a required picture's 100 x 100 view.
                path = new File(filePathSecond);
                // decodeSampledBitmapFromUri returns null for a file it can't decode; the null
                // then skips the upload.
                bitmap = decodeSampledBitmapFromUri(path.getAbsolutePath(), 100, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // An upload needs both a created temp file and a decoded preview; otherwise the result
            // is dropped after any message already shown.
            if (tempfile != null && bitmap != null) {
                // Reading and clearing the flag here sends one result from a tap on the strip's
                // plus to the general upload. Any other non-cancelled result is treated as a
                // required picture.
                if (isjobphotos_recycler) {
                    isjobphotos_recycler = false;
                    initPhotoGalleryJobPhotos(path, bitmap);
                } else {
                    initPhoto(path, bitmap);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void initPhoto(File path, Bitmap bitmap) {
        // Same flow as initPhotoGallery, with the same NumberFormatException on a missing
        // image_id, but it sets isfromGallery instead of isfromCamera.
        SharedPreferences sharedPref = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
        List<View> view = getAllChildren(ll_requiredpictures);
        int idLayout = Integer.parseInt(sharedPref.getString("image_id", ""));
        // Returns null when no row has the saved id. The upload then still runs, with no row to
        // update or reset.
        final ImageView imageView = (ImageView) ll_requiredpictures.findViewById(idLayout);

        InstallsAPI installsAPI = new RestAdapter.Builder()
                .setEndpoint(Utility.getApiEndpoint())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new AndroidLog("JobDetailFragment"))
                .build()
                .create(InstallsAPI.class);

        final String savedLabel = sharedPref.getString("label", "");
        final String savedRequireId = sharedPref.getString("required_picture_id", "");
        for (int i = 0; i < view.size(); i++) {
            String className = view.get(i).getClass().getSimpleName();

            switch (className) {
                case "ImageView":
                    // After a recreation the rows are drawn anew with new ids, so none may match.
                    if (imageView != null) imageView.setImageBitmap(bitmap);
            }
        }
        isfromGallery = true;
        performFileUpdaterRequest(installsAPI, path, savedLabel, savedRequireId, imageView);
    }

    /**
     * Copies the source into the destination through a 1024-byte buffer, overwriting the
     * destination's contents.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file; the loop stops on any count that isn't above zero.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    // Collects all leaf views below the given view
    private static List<View> getAllChildren(View v) {

        // A view that isn't a group, including the start view itself, yields a one-element list. A
        // ViewGroup itself is never added, so an empty group adds nothing.
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            result.addAll(getAllChildren(child));
        }
        return result;
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes at the
     * sample size that MainActivity.calculateInSampleSize returns for the requested bounds.
     */
    public Bitmap decodeSampledBitmapFromUri(String filePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight. BitmapFactory keeps one pixel in inSampleSize per side; for example, 4 turns
        // a 4000 by 3000 image into 1000 by 750.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = MainActivity.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Builds a multipart FileUpdater request with oog, uog, the file and a fileCategoryArray part.
     * typedOutputMap mirrors these fields as plain values for the offline queue. A refused or
     * failed upload shows the plus again on picture, the required picture's row (null for a photo).
     */
    private void performFileUpdaterRequest(InstallsAPI installsAPI, File path, final String label, final String reqId, final ImageView picture) {
        // Needs currentJob and user, both recalled in onCreate.
        String orderObjectGuid = currentJob.getOrd_obj_guid();
        String userObjectGuid = user.getUsr_obj_guid();

        final MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        final Map<String, Object> typedOutputMap = new HashMap<String, Object>();

        // Each field is written twice: as a multipart part for the live request and as a plain
        // value in typedOutputMap for the offline queue. The timestamp goes only into the map.
        multipartTypedOutput.addPart("request", new TypedString("FileUpdater"));
        typedOutputMap.put("request", "FileUpdater");
        multipartTypedOutput.addPart("oog", new TypedString(orderObjectGuid));
        typedOutputMap.put("oog", orderObjectGuid);
        multipartTypedOutput.addPart("uog", new TypedString(userObjectGuid));
        typedOutputMap.put("uog", userObjectGuid);

        // add a timestamp:
        Date currentDate = new Date();
        // Local time with the zone offset written as, for example, +02:00. The US locale keeps the
        // digits ASCII.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        String dateFormattedString = simpleDateFormat.format(currentDate);
        typedOutputMap.put("timestamp", dateFormattedString);

        // Without a file no request is sent and only the error dialog is shown.
        if (path != null) {  // We are sending a file
            // File entries sent as part "fileCategoryArray", keyed by file
            Map<String, List<Map<String, String>>> mmParamsMap = new HashMap<String, List<Map<String, String>>>();
            // File data kept for the offline submission
            HashMap<String, String>[] typedFileMaps = new HashMap[1];

            // Prep file to upload and add as part
            String imageType = "image/jpg";
            TypedFile typedFile = new TypedFile(imageType, path);
            // The whole file is decoded and re-encoded as PNG, where Bitmap.compress ignores the
            // quality value 0 because PNG is lossless. The result is then Base64-encoded, and only
            // the offline copy carries it.
            Bitmap bm = BitmapFactory.decodeFile(path.getAbsolutePath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 0, baos); //bm is the bitmap object
            byte[] byteArrayImage = baos.toByteArray();
            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            HashMap<String, String> typedFileMap = new HashMap<String, String>();
            typedFileMap.put("image/png", encodedImage);
            typedFileMap.put("category", label);
            if (!reqId.equalsIgnoreCase("")) typedFileMap.put("required_picture_id", reqId);
            typedFileMap.put("path", path.getAbsolutePath());
            String filename = path.getAbsolutePath();
            // Keeps the part after the last slash; for example, /sdcard/DCIM/IMG_1.jpg gives
            // IMG_1.jpg.
            filename = filename.substring(filename.lastIndexOf("/") + 1);
            typedFileMap.put("originalFilename", filename);

            typedFileMaps[0] = typedFileMap;

            multipartTypedOutput.addPart("fileToUpload[]", typedFile);

            // The live request describes the file as a list of small maps under file_1: one with
            // category, one with path and originalFilename, and, when an id is present, one with
            // required_picture_id. For example:
            // {"file_1":[{"category":"Front"},{"path":"…","originalFilename":"IMG_1.jpg"},{"required_picture_id":"42"}]}.
            List<Map<String, String>> fileEntries = new ArrayList<>();
            {
                Map<String, String> entry;
                entry = new HashMap<String, String>();
                entry.put("category", label);
                fileEntries.add(entry);
                entry = new HashMap<String, String>();
                entry.put("path", path.getAbsolutePath());
                entry.put("originalFilename", filename);
                fileEntries.add(entry);
                if (!reqId.equalsIgnoreCase("")) {
                    entry = new HashMap<String, String>();
                    entry.put("required_picture_id", reqId);
                    fileEntries.add(entry);
                }
            }
            mmParamsMap.put("file_1", fileEntries);

            multipartTypedOutput.addPart("fileCategoryArray", new TypedString(new Gson().toJson(mmParamsMap)));
            // The queued copy instead holds a one-element array with a single flat map that also
            // carries the Base64 image and uses image/png as its key.
            typedOutputMap.put("fileCategoryArray", new Gson().toJson(typedFileMaps));

            // A background resend of stored failed submissions is started first. The new upload is
            // then sent through Retrofit's asynchronous callback.
            if (Utility.isInternetAvailable(getActivity())) {
                Utility.resendAllFailedSubmissionsInBackground(getActivity(), user);

                installsAPI.updateJob(multipartTypedOutput, new Callback<UpdateResponse>() {
                    @Override
                    public void success(UpdateResponse updateResponse, Response response) {
                        boolean success = updateResponse.getSuccess();
                        // On success the pictures are fetched again, so rows and strip show the
                        // server's state. isfromJobPhotos decides whether only the strip or the
                        // whole list is rebuilt.
                        if (success) {
                            progressBar.setVisibility(View.VISIBLE);
                            new RequirePicture().execute();
                        } else {
                            // picture is null for a general photo; a required row returns to its
                            // plus icon, so it can be tapped again to retry.
                            if (picture != null) picture.setImageResource(R.drawable.ic_plus_small);
                            Utility.showAlertDialogWithMessageResource(getActivity(), R.string.photo_submit_error_msg);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (picture != null) picture.setImageResource(R.drawable.ic_plus_small);
                        Utility.showAlertDialogWithMessageResource(getActivity(), R.string.photo_submit_error_msg);
                    }
                });
            } else {
                // Queue the request for later submission
                String queueJSONObject = new Gson().toJson(typedOutputMap);

                // Offline, the plain map, not the multipart body, is stored as JSON under
                // job_update. The row keeps the picked bitmap, and no refresh runs.
                Utility.addToStoredOfflineSubmissions(getActivity(), user, "job_update", queueJSONObject);
                Utility.showAlertDialogWithMessageResource(getActivity(), R.string.notification_of_job_placed_in_offline_status);

            }
        } else {
            // Reached only when path is null.
            Utility.showAlertDialogWithMessageResource(getActivity(), R.string.photo_submit_error_msg);
        }
    }

    /**
     * Shows the thumbnails of one url list; positions line up with the full-size list in
     * hdphotosmap.
     */
    public class RecyclerViewListAdapter extends RecyclerView.Adapter<RecyclerViewListAdapter.PhotoViewHolder> {
        Context ctx;
        ArrayList<String> finalArray = new ArrayList<String>();
        ArrayList<String> hdImageArray = new ArrayList<String>();

        public RecyclerViewListAdapter(Context mContext, ArrayList<String> items) {
            ctx = mContext;
            this.finalArray = items;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.required_pictures, parent, false);
            return new PhotoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
            // An empty url anywhere in the list hides the image of every item, not only that one.
            if (finalArray.contains("")) {
                holder.formPhotoImage1.setVisibility(View.GONE);
            } else {
                holder.formPhotoImage1.setVisibility(View.VISIBLE);
                String imageUrl = finalArray.get(position);
                Picasso.with(mContext).load(imageUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.loading_flag).error(R.drawable.loading_flag)
                        .into(holder.formPhotoImage1);
            }

            // Show the full-size photo for this thumbnail
            holder.formPhotoImage1.setOnClickListener(new View.OnClickListener() {
                // Opens the same enlarged view used by the required rows; backButtonphotodeatil
                // closes it again.
                @Override
                public void onClick(View v) {
                    // Reads the full-size URL at the same index as the thumbnail. This relies on
                    // hdphotosmap and thumbnailUrlsMap being filled from the same job_photos array.
                    hdImageArray = hdphotosmap.get(0);
                    String imageUrl = hdImageArray.get(position);
                    jobDetailFragmentContainer.setVisibility(View.GONE);
                    rlphotodetail.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(imageUrl)
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation)
                            .into(imageViewEnlarge);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the list is null, for example when setImage got no entry 0 from the
            // map.
            try {
                return finalArray.size();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Returning the position makes every position its own view type, so holders are never
         * reused across positions.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Looks up the views of the required_pictures layout once, when the holder is created.
         */
        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rlPhoto, photosContainer;
            ImageView formPhotoImage1, formPhotoImageplus;
            Button capturePhotoButton, buttonRemovePhoto;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                rlPhoto = (RelativeLayout) itemView.findViewById(R.id.rlPhoto);
                photosContainer = (RelativeLayout) itemView.findViewById(R.id.photosContainer);
                formPhotoImage1 = (ImageView) itemView.findViewById(R.id.formPhotoImage1);
                capturePhotoButton = (Button) itemView.findViewById(R.id.capturePhotoButton);
                buttonRemovePhoto = (Button) itemView.findViewById(R.id.buttonRemovePhoto);
            }

        }
    }

    /**
     * Lets a plain string be added as a multipart part: its UTF-8 bytes with the type text/plain;
     * charset=UTF-8.
     */
    public static class TypedString extends TypedByteArray {

        /**
         * Creates a {@link TypedByteArray} using UTF-8 encoding with the specified {@code string}.
         *
         * @param string String contents for the request body.
         */
        public TypedString(String string) {
            super("text/plain; charset=UTF-8", convertToBytes(string));
        }

        /**
         * Every Java platform supports UTF-8, so the catch only turns the checked exception into
         * an unchecked one.
         */
        private static byte[] convertToBytes(String string) {
            try {
                return string.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The TypedString prefix is followed directly by the content; for example, the request
         * part prints as TypedStringFileUpdater.
         */
        @Override
        public String toString() {
            try {
                return "TypedString" + new String(getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError("Must be able to decode UTF-8");
            }
        }
    }

    /**
     * Fetches the RetrievePictures response on a background thread and renders it on the main
     * thread. Each successful upload starts a new run.
     */
    class RequirePicture extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {

            BufferedReader reader = null;
            try {
                // The guids are appended as they are; for example, guids O1 and U1 give endpoint +
                // /?request=RetrievePictures&oog=O1&uog=U1.
                URL url = new URL(Utility.getApiEndpoint() + "/?request=RetrievePictures&oog=" + currentJob.getOrd_obj_guid() + "&uog=" + user.getUsr_obj_guid());
                URLConnection conn = url.openConnection();
                // read the response
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuffer result = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                return new JSONObject(result.toString());

            } catch (Exception e) {
                // Any failure, whether a bad url, a network error or a body that isn't JSON,
                // returns null; onPostExecute then shows the network message and leaves the
                // screen.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Runs on the main thread, so it may touch the views. A null result means the fetch
            // failed.
            if (jsonObject != null) {
                JSONObject jsonObject1;
                try {
                    ArrayList<String> thumbnailurls = new ArrayList<String>();
                    ArrayList<String> urls = new ArrayList<String>();
                    // getString also returns the text of a boolean, so either "true" or true
                    // passes this check.
                    String success = jsonObject.getString("success");
                    if (success.equalsIgnoreCase("true")) {
                        // If RequiredPictures is missing or isn't an object, getJSONObject throws
                        // JSONException, which the catch below only logs before the spinner is
                        // hidden.
                        jsonObject1 = jsonObject.getJSONObject("RequiredPictures");
                        if (jsonObject1 != null) {
                            // After a general photo upload only the strip is rebuilt. The required
                            // rows, with any bitmaps shown in them, stay as they are.
                            if (isfromJobPhotos) {
                                isfromJobPhotos = false;
                                JSONArray jsonArray = jsonObject.getJSONArray("job_photos");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                    String thumbnailUrl = jsonObject2.getString("thumbnail_url");
                                    String url = jsonObject2.getString("url");
                                    thumbnailurls.add(thumbnailUrl);
                                    urls.add(url);
                                }
                                jobPhotos(urls, thumbnailurls);
                            } else {
                                // Otherwise every row and the old strip are removed and redrawn
                                // from the response, and back is enabled only once this has
                                // completed without an exception.
                                JSONArray jsonArray = jsonObject.getJSONArray("job_photos");
                                if (jsonArray.length() != 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                        String thumbnailUrl = jsonObject2.getString("thumbnail_url");
                                        thumbnailurls.add(thumbnailUrl);
                                    }
                                }
                                // Clears the whole list, strip included, so the redraw doesn't add
                                // duplicates.
                                ll_requiredpictures.removeAllViews();
                                ll_requiredpictures.setVisibility(View.VISIBLE);
                                renderArrays(ll_requiredpictures, jsonObject1, jsonObject, thumbnailurls);
                                back.setEnabled(true);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            showAlertDialogWithMessage(mContext, "An error occured while connecting to the service");
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        showAlertDialogWithMessage(mContext, "An error occured while connecting to the service");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Hides the spinner whenever a response arrived, including after a logged
                // JSONException.
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                showAlertDialogWithMessage(mContext, "Please check your network connection and try again.");
            }
        }
    }

    /**
     * Non-cancelable dialog whose single button closes it and calls onBackPressed, so every use
     * ends the screen. A BadTokenException, thrown when the window is no longer attached, is only
     * logged.
     */
    public void showAlertDialogWithMessage(Context context, String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(msg)
                    .setTitle("Contoso")
                    .setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            mContext.onBackPressed();
                        }
                    }).create().show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("Exception: ", "Bad Token Exception | Utility | showAlertDialogWithMessage");
            Log.d("Exception: ", e.getLocalizedMessage());
        }
    }

}
