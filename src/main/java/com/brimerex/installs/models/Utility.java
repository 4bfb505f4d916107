/*
 * Holds the static helpers that move data between screens and keep work that could not be sent.
 * One shared-preferences file hands the user, job list, current job and forms from screen to
 * screen under TabViewPagerAdapter's keys. Two more files, keyed by the user's GUID, hold the last
 * job list and a queue of unsent submissions. A background pass replays that queue, and two locks
 * let it run beside new enqueues without losing entries. The remaining helpers convert appointment
 * windows to local time and handle text, dialogs, image files and screen sizes.
 */
package com.brimerex.installs.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.brimerex.installs.InstallsAPI;
import com.brimerex.installs.TabViewPagerAdapter;
import com.brimerex.installs.models.formModel.Form;
import com.brimerex.installs.models.formModel.Forms;
import com.brimerex.installs.models.offlineSubmissionModel.OfflineSubmission;
import com.brimerex.installs.models.offlineSubmissionModel.Submission;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit.RestAdapter;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Static helpers shared by the screens: the server address, the shared-preferences caches that hand
 * users, jobs and forms from one screen to the next, the offline jobs cache and queue, and text,
 * date, dialog and file helpers.
 */
public class Utility {

    public static final Integer REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Names of the three shared-preferences files, one for hand-over entries, one for the per-user
     * job cache and one for the per-user submission queue.
     */
    private static final String BUNDLE_CACHE = "BundleCache";
    private static final String OFFLINE_JOBS_CACHE = "OfflineJobsCache";
    private static final String OFFLINE_SUBMISSIONS = "OfflineSubmissions";
    /**
     * Layout of each side of an appointment window, with the date repeated only on the start side.
     */
    private static final String WINDOW_PATTERN = "MM-dd-yyyy h:mm:ss a";
    /**
     * QUEUE_LOCK makes each read-change-write of the queue atomic; RESEND_LOCK lets only one
     * resend pass run at a time, so two passes cannot send the same entries twice.
     */
    private static final Object QUEUE_LOCK = new Object();
    private static final Object RESEND_LOCK = new Object();

    /** GUID of the user last cached or recalled, the signed-in user. */
    private static String userId;

    /** State names in title case to their two-letter codes. */
    public static final HashMap<String, String> STATES = new HashMap<>();

    static {
        // Names and codes alternate, and keys must match this exact casing, e.g. "District Of
        // Columbia".
        String[] states = {"Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
                "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District Of Columbia", "DC", "Florida", "FL",
                "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL", "Indiana", "IN", "Iowa", "IA",
                "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA", "Maine", "ME", "Maryland", "MD",
                "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN", "Mississippi", "MS", "Missouri", "MO",
                "Montana", "MT", "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH", "New Jersey", "NJ",
                "New Mexico", "NM", "New York", "NY", "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH",
                "Oklahoma", "OK", "Oregon", "OR", "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC",
                "South Dakota", "SD", "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT",
                "Virginia", "VA", "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};
        // Steps by two, taking each name with the code that follows it.
        for (int i = 0; i < states.length; i += 2) {
            STATES.put(states[i], states[i + 1]);
        }
    }

    /**
     * The server's address: the system property installs.endpoint, so a run can point the app at
     * another server.
     */
    public static String getApiEndpoint() {
        // Returns the property when it is set and the built-in address otherwise.
        return System.getProperty("installs.endpoint", "https://service.example/app/service/mobile2");
    }

    ////////////////////////////////////
    // Hand-over caches
    ////////////////////////////////////

    private static SharedPreferences bundleCache(Context context) {
        // One file holds every hand-over entry, and each update replaces only its own key; commit
        // writes synchronously, so the next screen reads the new value.
        return context.getSharedPreferences(BUNDLE_CACHE, Context.MODE_PRIVATE);
    }

    public static void updateSharedPrefsUserBundleCache(Context context, User user) {
        if (user != null) userId = user.getUsr_obj_guid();
        // A null user writes a null string, which SharedPreferences treats as removing the entry,
        // but userId keeps the previous GUID.
        bundleCache(context).edit().putString(TabViewPagerAdapter.USER_BUNDLE_KEY, user == null ? null : user.toGson()).commit();
    }

    public static User recallUserFromSharedPrefsForBundle(Context context) {
        User user = User.fromGson(bundleCache(context).getString(TabViewPagerAdapter.USER_BUNDLE_KEY, null));
        // Recalling also sets userId, so getUserId reflects the last user read or written here.
        if (user != null) userId = user.getUsr_obj_guid();
        return user;
    }

    public static void updateSharedPrefsJobsBundleCache(Context context, Jobs jobs) {
        bundleCache(context).edit().putString(TabViewPagerAdapter.JOBS_BUNDLE_KEY, jobs == null ? null : jobs.toGson()).commit();
    }

    public static Jobs recallJobsFromSharedPrefsForBundle(Context context) {
        return Jobs.fromGson(bundleCache(context).getString(TabViewPagerAdapter.JOBS_BUNDLE_KEY, null));
    }

    public static void updateSharedPrefsCurrentJobBundleCache(Context context, Jobs.Job job) {
        // Needs a non-null job, since toGson is called on it.
        bundleCache(context).edit().putString(TabViewPagerAdapter.JOB_BUNDLE_KEY, job.toGson()).commit();
    }

    public static Jobs.Job recallCurrentJobFromSharedPrefsForBundle(Context context) {
        return Jobs.Job.fromGson(bundleCache(context).getString(TabViewPagerAdapter.JOB_BUNDLE_KEY, null));
    }

    public static void updateSharedPrefsCurrentFormBundleCache(Context context, Form form) {
        bundleCache(context).edit().putString(TabViewPagerAdapter.FORM_BUNDLE_KEY, form.toGson()).commit();
    }

    public static Form recallCurrentFormFromSharedPrefsForBundle(Context context) {
        return Form.fromGson(bundleCache(context).getString(TabViewPagerAdapter.FORM_BUNDLE_KEY, null));
    }

    public static Forms recallFormsFromSharedPrefsForBundle(Context context) {
        return Forms.fromGson(bundleCache(context).getString(TabViewPagerAdapter.FORMS_BUNDLE_KEY, null));
    }

    public static String getUserId() {
        // Null until a user has been cached or recalled in this process.
        return userId;
    }

    ////////////////////////////////////
    // Connectivity
    ////////////////////////////////////

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Reports only whether a network is connected, not whether the server answers.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isOnline(Context context) {
        // Same answer as isInternetAvailable.
        return isInternetAvailable(context);
    }

    ////////////////////////////////////
    // Offline jobs cache and queue, one per user
    ////////////////////////////////////

    public static void updateOfflineJobsCache(Context context, Jobs jobs, User user) {
        // Keyed by the user's GUID, so each user keeps a separate list, and every call replaces
        // that user's whole list.
        context.getSharedPreferences(OFFLINE_JOBS_CACHE, Context.MODE_PRIVATE).edit()
                .putString(user.getUsr_obj_guid(), jobs.toGson()).commit();
    }

    public static Jobs recallOfflineJobsCache(Context context, User user) {
        return Jobs.fromGson(context.getSharedPreferences(OFFLINE_JOBS_CACHE, Context.MODE_PRIVATE)
                .getString(user.getUsr_obj_guid(), null));
    }

    /**
     * Marks the job offline in the user's cache, which keeps its update buttons off until its
     * queued update is sent.
     */
    public static void updateJobInOfflineJobsCacheToComplete(Context context, Jobs.Job job, User user) {
        // The passed job is flagged even when there is no cache to update.
        job.getStatus().setIsOffline(true);
        Jobs jobs = recallOfflineJobsCache(context, user);
        // With no cached list, nothing is written.
        if (jobs == null || jobs.getJobs() == null) return;
        for (Jobs.Job cachedJob : jobs.getJobs()) {
            // Matched by order GUID, so every cached copy of the job is flagged.
            if (cachedJob.getOrd_obj_guid().equals(job.getOrd_obj_guid())) {
                cachedJob.getStatus().setIsOffline(true);
            }
        }
        updateOfflineJobsCache(context, jobs, user);
    }

    private static SharedPreferences offlineSubmissions(Context context) {
        return context.getSharedPreferences(OFFLINE_SUBMISSIONS, Context.MODE_PRIVATE);
    }

    private static ArrayList<Submission> recallOfflineSubmissions(Context context, User user) {
        OfflineSubmission stored = OfflineSubmission.fromGson(offlineSubmissions(context).getString(user.getUsr_obj_guid(), null));
        // An empty list stands for no stored queue, so callers never see null.
        if (stored == null || stored.getSubmissions() == null) return new ArrayList<>();
        // Returns a fresh list that callers can change before storing it back.
        return new ArrayList<Submission>(stored.getSubmissions());
    }

    private static void storeOfflineSubmissions(Context context, User user, ArrayList<Submission> submissions) {
        OfflineSubmission offlineSubmission = new OfflineSubmission();
        offlineSubmission.setSubmissions(submissions);
        offlineSubmissions(context).edit().putString(user.getUsr_obj_guid(), offlineSubmission.toGson()).commit();
    }

    public static void addToStoredOfflineSubmissions(Context context, User user, String kind, String data) {
        // Without the lock, a resend pass that rewrites the queue at the same moment could drop
        // this new entry.
        synchronized (QUEUE_LOCK) {
            ArrayList<Submission> submissions = recallOfflineSubmissions(context, user);
            submissions.add(new Submission(kind, data));
            storeOfflineSubmissions(context, user, submissions);
        }
    }

    /**
     * Sends every queued submission of the user again, off the main thread, and drops those the
     * server answered, accepted or refused; those that could not be sent stay queued.
     */
    public static void resendAllFailedSubmissionsInBackground(final Context context, final User user) {
        // The thread holds the application context rather than the calling activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (RESEND_LOCK) {
                    ArrayList<Submission> queued;
                    synchronized (QUEUE_LOCK) {
                        // The queue is copied under the lock, then sent outside it, so new entries
                        // can be queued while network calls run.
                        queued = recallOfflineSubmissions(appContext, user);
                    }
                    // Returning here leaves the synchronized block, releasing the resend lock.
                    if (queued.isEmpty()) return;
                    InstallsAPI api = new RestAdapter.Builder().setEndpoint(getApiEndpoint()).build().create(InstallsAPI.class);
                    List<String> answered = new ArrayList<>();
                    for (Submission submission : queued) {
                        try {
                            // A call that returns counts as answered whatever the server said; a
                            // call that throws, including a body that cannot be built, leaves the
                            // entry queued.
                            api.resendSubmission(buildResendBody(submission));
                            // Entries are matched by type and data joined together, since that
                            // pair is all they hold.
                            answered.add(submission.getType() + submission.getData());
                        } catch (Exception e) {
                            Log.d("Utility", "resend failed: " + e.getLocalizedMessage());
                        }
                    }
                    synchronized (QUEUE_LOCK) {
                        ArrayList<Submission> remaining = new ArrayList<>();
                        // The queue is read again, not reused, so entries added during sending are
                        // kept.
                        for (Submission submission : recallOfflineSubmissions(appContext, user)) {
                            // Each answered key removes one entry only: if an identical entry was
                            // queued once before the pass and once during it, one send removes the
                            // first and keeps the second.
                            if (!answered.remove(submission.getType() + submission.getData())) {
                                remaining.add(submission);
                            }
                        }
                        storeOfflineSubmissions(appContext, user, remaining);
                    }
                }
            }
        }).start();
    }

    /**
     * A job update goes out as the request it was, its stored fields as the request's fields and
     * the files its file list names; a form submission goes out as SubmitForms.
     */
    private static MultipartTypedOutput buildResendBody(Submission submission) {
        MultipartTypedOutput body = new MultipartTypedOutput();
        // A form submission's data is the forms text itself, sent whole under a fixed request
        // name.
        if ("form_submission".equals(submission.getType())) {
            body.addPart("request", new TypedString("SubmitForms"));
            body.addPart("forms", new TypedString(submission.getData()));
            return body;
        }
        // Any other entry must hold a JSON object, whose keys become part names, e.g. those
        // written by generateJobUpdateString.
        JsonObject fields = JsonParser.parseString(submission.getData()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            JsonElement value = field.getValue();
            // Primitives go as their bare text, without JSON quotes, and objects, arrays and null
            // go as JSON text.
            body.addPart(field.getKey(), new TypedString(value.isJsonPrimitive() ? value.getAsString() : value.toString()));
        }
        if (fields.has("fileCategoryArray")) {
            // The file list is stored as a string that holds a JSON array, so it is parsed a
            // second time.
            for (JsonElement file : JsonParser.parseString(fields.get("fileCategoryArray").getAsString()).getAsJsonArray()) {
                if (file.isJsonObject() && file.getAsJsonObject().has("path")) {
                    File photo = new File(file.getAsJsonObject().get("path").getAsString());
                    // Files that no longer exist are skipped, and every photo goes under the same
                    // part name.
                    if (photo.exists()) body.addPart("fileToUpload[]", new TypedFile("image/jpg", photo));
                }
            }
        }
        return body;
    }

    /**
     * The JSON object of the nine fields of a job update, as it is queued.
     */
    public static String generateJobUpdateString(String request, String oog, String uog, String timestamp, String processStep,
                                                 String status, String phoneNumber, String eta, String notes) {
        // The linked map keeps insertion order, so the JSON fields come out in the order written
        // here.
        Map<String, String> update = new LinkedHashMap<>();
        update.put("request", request);
        update.put("oog", oog);
        update.put("uog", uog);
        update.put("timestamp", timestamp);
        update.put("process_step", processStep);
        update.put("status", status);
        update.put("phone_number", phoneNumber);
        update.put("eta", eta);
        update.put("notes", notes);
        return new Gson().toJson(update);
    }

    ////////////////////////////////////
    // Dates
    ////////////////////////////////////

    public static String getTimestamp() {
        // Local date and time with the device's zone offset appended.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(new Date());
    }

    /**
     * The window holds the schedule date and a start and end time in UTC, e.g. "03-07-2024 8:00:00
     * AM - 12:00:00 PM"; window_todisplay gets the same layout in the device's time zone. It is
     * always computed from window, so converting twice changes nothing.
     */
    public static void convertJobsToLocalTime(List<Jobs.Job> jobs) {
        // The formats are built fresh on each call, as SimpleDateFormat keeps state while it
        // parses.
        SimpleDateFormat utc = new SimpleDateFormat(WINDOW_PATTERN, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat local = new SimpleDateFormat(WINDOW_PATTERN, Locale.US);
        SimpleDateFormat localTime = new SimpleDateFormat("h:mm:ss a", Locale.US);
        for (Jobs.Job job : jobs) {
            Jobs.Job.Appointment appointment = job.getAppointment();
            if (appointment == null || appointment.getWindow() == null) continue;
            // E.g. "03-07-2024 8:00:00 AM - 12:00:00 PM" splits into six tokens, and the dash at
            // index 3 is skipped.
            String[] window = appointment.getWindow().trim().split("\\s+");
            // A shorter window is left as it is, with no display text set.
            if (window.length < 6) continue;
            try {
                Date start = utc.parse(window[0] + " " + window[1] + " " + window[2]);
                // The end time is read on the start's date, as the window holds only one date.
                Date end = utc.parse(window[0] + " " + window[4] + " " + window[5]);
                // In a zone five hours behind UTC, the example gives "03-07-2024 3:00:00 AM -
                // 7:00:00 AM".
                appointment.window_todisplay = local.format(start) + " - " + localTime.format(end);
            } catch (ParseException e) {
                // A window that will not parse is logged, and that job keeps its old display text.
                Log.d("Utility", "convertJobsToLocalTime: " + e.getLocalizedMessage());
            }
        }
    }

    ////////////////////////////////////
    // Text
    ////////////////////////////////////

    public static String capitalizeFirstLetter(String text) {
        // Null and empty both give an empty string; only the first character changes.
        if (text == null || text.isEmpty()) return "";
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    /**
     * "no_issues" gives "No Issues", "123 MAIN ST" gives "123 Main St".
     */
    public static String toTitleCase(String text) {
        if (text == null) return "";
        StringBuilder titleCase = new StringBuilder();
        boolean startOfWord = true;
        for (char c : text.replace('_', ' ').toLowerCase(Locale.US).toCharArray()) {
            titleCase.append(startOfWord ? Character.toUpperCase(c) : c);
            // Only whitespace starts a new word, so "north-east" gives "North-east".
            startOfWord = Character.isWhitespace(c);
        }
        return titleCase.toString();
    }

    /**
     * "Site Not Ready" gives "site_not_ready".
     */
    public static String toSnakeCase(String text) {
        // Null input throws; runs of spaces become a single underscore, so " Site  Not " gives
        // "site_not".
        return text.trim().toLowerCase(Locale.US).replaceAll("\\s+", "_");
    }

    public static boolean validateStatusRequiresNote(String status) {
        // The match is exact and case-sensitive, so every other status, "no issues" included,
        // needs a note; a null status throws.
        return !status.equals("No Issues");
    }

    public static boolean shouldValidateDetail(String page) {
        return "detail".equals(page);
    }

    public static void printLongTextToLog(String text) {
        // Log lines are cut to 4000 characters, so 9000 characters log as 4000, 4000 and 1000, and
        // empty text logs nothing.
        for (int i = 0; i < text.length(); i += 4000) {
            Log.d("Utility", text.substring(i, Math.min(text.length(), i + 4000)));
        }
    }

    ////////////////////////////////////
    // Dialogs
    ////////////////////////////////////

    public static void showAlertDialogWithMessage(Context context, String message) {
        try {
            // The dialog is only shown, and the OK button just closes it.
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create().show();
        } catch (WindowManager.BadTokenException e) {
            // Thrown when the context's window is gone, e.g. after an activity has finished, so a
            // late callback logs instead of crashing.
            Log.d("Exception: ", "Bad Token Exception | Utility | showAlertDialogWithMessage");
        }
    }

    public static void showAlertDialogWithMessageResource(Context context, int messageResource) {
        showAlertDialogWithMessage(context, context.getString(messageResource));
    }

    ////////////////////////////////////
    // Files and screen
    ////////////////////////////////////

    public static File savebitmap(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        // Creates the file or truncates an existing one.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // JPEG at quality 90; the stream is closed even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * The file path of a file: Uri, of a media content: Uri, or of a media document Uri.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // A document id such as "image:42" is looked up by the part after the colon in the
            // external images table; an id with no colon is used whole.
            return queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?",
                    new String[]{id.substring(id.indexOf(':') + 1)});
        }
        return getRealPathFromURI_API11to18(context, uri);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        // A file Uri already carries the path; any other Uri is queried for the media data column.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        // Null when the query returns no cursor or the cursor has no rows.
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            // The cursor is closed whether or not a row was read.
            cursor.close();
        }
    }

    public static void galleryAddPhoto(Context context, File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(photo));
        // Asks the media scanner to index the file so the gallery lists it.
        context.sendBroadcast(mediaScanIntent);
    }

    public static HashMap<String, Float> getDeviceDimensions(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        HashMap<String, Float> dimensions = new HashMap<>();
        // Pixels divided by density, e.g. 1080 px at density 3.0 is 360 dp.
        dimensions.put("dpWidth", displayMetrics.widthPixels / displayMetrics.density);
        dimensions.put("dpHeight", displayMetrics.heightPixels / displayMetrics.density);
        return dimensions;
    }

    public static float pxFromDp(Context context, int dp) {
        // The inverse of the sizes above, e.g. 16 dp at density 2.0 is 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
