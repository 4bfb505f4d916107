/*
 * Drives the job detail screen through the app's UI and a test server whose job JSON the tests
 * both read and edit, checking what the detail shows, which breadcrumb step each button opens and
 * what the server holds after a step is sent. The helpers at the top look up views through the
 * current JobDetailFragment instance, so they follow whatever fragment is shown after a reopen or
 * a screen turn. Many tests edit a job's "steps" or "categories" on the server before a tap, so
 * that the app's next request disagrees with the server and reaches its refusal path. Native
 * graphics mode lets the on-site test decode a real bitmap and check its pixel size.
 */
package com.brimerex.installs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.Utility;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Part D: the job detail and its breadcrumb steps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobDetailTest extends AppTestBase {

    /**
     * The app is started only when no activity exists yet, so a test can first edit server data or
     * sign in, and later calls reuse the running app.
     */
    private View openJob(String number) {
        if (activity == null) startApp();
        clickRow(jobList(), number);
        // The instance must belong to the current activity, have a view and show the requested
        // number; a leftover instance from an earlier job or activity would otherwise satisfy the
        // wait.
        waitFor(() -> JobDetailFragment.getInstance() != null && JobDetailFragment.getInstance().getActivity() == activity && JobDetailFragment.getInstance().getView() != null
                && ((TextView) detail(R.id.jobNumberContent)).getText().toString().equals(number));
        idle();
        return JobDetailFragment.getInstance().getView();
    }

    /**
     * Looks the instance up on every call instead of keeping a view, so lookups reach the fragment
     * that is current after a recreate or a reopen.
     */
    private View detail(int id) {
        return JobDetailFragment.getInstance().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) detail(id)).getText().toString();
    }

    /**
     * Gives the server's own "steps" object for a job keyed by its O- id; tests add properties to
     * it in place to change what the server answers next.
     */
    private JsonObject steps(String oog) {
        return server.job(oog).getAsJsonObject("steps");
    }

    private void openStep() {
        detail(R.id.showBreadcrumbFragmentButton).performClick();
    }

    /**
     * A step counts as sent once the server's current_open_step has moved on to the step after it;
     * for example, a sent PreCall leaves "EnRoute".
     */
    private void waitForStepDone(String oog, String nextStep) {
        waitFor(() -> nextStep.equals(steps(oog).get("current_open_step").getAsString()));
    }

    @Test
    public void detailShowsTheJobAndBackReturnsToTheList() {
        openJob("1001");
        assertEquals("Maria Lopez", text(R.id.jobCustomerContent));
        assertEquals("Lakeshore Appliance Co", text(R.id.jobClientNameContent));
        assertEquals("1420 Birchwood Ave,\nEvanston, IL 60201", text(R.id.jobAddressContent));
        assertEquals("Mobile: \n(312) 555-0142", text(R.id.jobPhoneContent));
        assertEquals("Scheduled - (scheduled no comment)", text(R.id.jobStatusContent));
        assertEquals(ModelRulesTest.day(0), text(R.id.jobInstallDateContent));
        assertEquals("Front Load Washer Install", text(R.id.jobSKUContent));
        assertTrue(shownTexts(detail(R.id.instructions)).contains("Gate Code : 4411"));
        assertEquals("Update PreCall", ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString());

        // Back must pop the one back-stack entry that the row tap added.
        detail(R.id.backButton).performClick();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /**
     * Rejecting without a reason stops at a dialog, and the progress bar must be hidden again;
     * with a reason, the server's status becomes Rejected and keeps the reason as its comment.
     */
    @Test
    public void newJobIsRejectedOnlyWithAReason() {
        startApp();
        // Job 1010 is listed only in the New Jobs bucket, so that filter is tapped first.
        JobListFragment.getInstance().getView().findViewById(R.id.filterButtonNewJobs).performClick();
        waitFor(() -> rowTexts(jobList()).contains("1010"));
        openJob("1010");
        assertEquals(View.VISIBLE, detail(R.id.scRowCheckboxes).getVisibility());
        detail(R.id.scRejectJobCheckBox).performClick();
        detail(R.id.scSubmitButton).performClick();
        assertEquals(string(R.string.job_detail_breadcrumb_reject_job_error_msg), latestDialogMessage());
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());

        ((EditText) detail(R.id.scRejectReason)).setText("Out of our area");
        detail(R.id.scSubmitButton).performClick();
        waitFor(() -> server.job("O-1010").getAsJsonObject("status").get("status_name").getAsString().equals("Rejected"));
        assertEquals("Out of our area", server.job("O-1010").getAsJsonObject("status").get("comment_name").getAsString());
    }

    /**
     * A submit with no box ticked is refused on the device; then the accept is refused by the
     * server and finally accepted, after which the checkbox row hides, the breadcrumb row shows
     * and the job loses its "new_jobs" category.
     */
    @Test
    public void acceptedJobShowsItsBreadcrumb() {
        startApp();
        JobListFragment.getInstance().getView().findViewById(R.id.filterButtonNewJobs).performClick();
        waitFor(() -> rowTexts(jobList()).contains("1010"));
        openJob("1010");
        detail(R.id.scSubmitButton).performClick();
        assertEquals(string(R.string.breadcrumb_step_update_error_text), latestDialogMessage());
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());
        ((CheckBox) detail(R.id.scAcceptJobCheckBox)).performClick();
        // Removing "new_jobs" on the server makes it refuse the accept, which must end in the
        // generic step error with the bar hidden.
        server.job("O-1010").getAsJsonArray("categories").remove(new JsonPrimitive("new_jobs"));
        detail(R.id.scSubmitButton).performClick();
        waitFor(() -> string(R.string.job_detail_breadcrumb_generic_step_error).equals(latestDialogMessage()));
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());

        // Putting the category back lets the same tap succeed.
        server.job("O-1010").getAsJsonArray("categories").add("new_jobs");
        detail(R.id.scSubmitButton).performClick();
        waitFor(() -> detail(R.id.scRowCheckboxes).getVisibility() == View.GONE
                && ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString().equals("Update PreCall"));
        assertFalse(server.job("O-1010").get("categories").toString().contains("new_jobs"));
        assertEquals(View.VISIBLE, detail(R.id.rowBreadcrumbView).getVisibility());
    }

    /**
     * Job 1001 opens its PreCall step on top; two backs go to the detail (count 1) and then to the
     * list (count 0). Job 1002 offers Start Route instead.
     */
    @Test
    public void breadcrumbOpensTheOpenStepOrStartsTheRoute() {
        openJob("1001");
        openStep();
        assertEquals("PreCall", ((TextView) onTop(JobDetailPreCallFragment.class).getView().findViewById(R.id.tvStepTitle)).getText());
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);

        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0 && rowTexts(jobList()).contains("1002"));
        openJob("1002");
        assertEquals("Start Route", ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString());
        // With the server at PreCall, the route start disagrees with it and ends in the generic
        // error.
        steps("O-1002").addProperty("current_open_step", "PreCall");
        openStep();
        waitFor(() -> string(R.string.job_detail_breadcrumb_generic_step_error).equals(latestDialogMessage()));
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());

        // With the server at EnRoute the start goes through, and the server moves on to OnSite.
        steps("O-1002").addProperty("current_open_step", "EnRoute");
        openStep();
        waitForStepDone("O-1002", "OnSite");
        waitFor(() -> ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString().equals("Update OnSite"));
    }

    /**
     * An open step the app does not know, here Inspect, is labelled "Missed Step" and refused; a
     * last step marked as an exception disables the breadcrumb and skip buttons; a future job
     * disables the breadcrumb, note and skip buttons.
     */
    @Test
    public void missedStepExceptionAndFutureJobsAreRefused() {
        // Both edits happen before openJob starts the app, so the first load already carries them.
        steps("O-1003").addProperty("current_open_step", "Inspect");
        steps("O-1001").getAsJsonObject("last_completed_step").addProperty("exception", "yes");
        openJob("1003");
        assertEquals("Missed Step", ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString());
        openStep();
        assertEquals(string(R.string.job_detail_breadcrumb_generic_step_error), latestDialogMessage());

        activity.onBackPressed();
        waitFor(() -> rowTexts(jobList()).contains("1001"));
        openJob("1001");
        assertFalse(detail(R.id.showBreadcrumbFragmentButton).isEnabled());
        assertFalse(detail(R.id.skipStepButton).isEnabled());

        activity.onBackPressed();
        // Job 1009 is listed only under the Future filter.
        JobListFragment.getInstance().getView().findViewById(R.id.filterButtonFuture).performClick();
        waitFor(() -> rowTexts(jobList()).contains("1009"));
        openJob("1009");
        assertFalse(detail(R.id.showBreadcrumbFragmentButton).isEnabled());
        assertFalse(detail(R.id.takeNoteButton).isEnabled());
        assertFalse(detail(R.id.skipStepButton).isEnabled());
    }

    @Test
    public void skippableStepIsSkippedAfterConfirming() {
        openJob("1001");
        assertEquals(View.VISIBLE, detail(R.id.rowSkipStepButton).getVisibility());
        // Skipping asks first; only the dialog's positive button sends the skip, which the server
        // records with status_reason "skip".
        detail(R.id.skipStepButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStepDone("O-1001", "EnRoute");
        assertEquals("skip", steps("O-1001").getAsJsonObject("last_completed_step").get("status_reason").getAsString());
        waitFor(() -> ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString().equals("Start Route"));
    }

    /**
     * Signed in as U-200, a step update rewrites the offline job cache, and every job left in it
     * must belong to the technician whose first name is "jane".
     */
    @Test
    public void technicianDetailRefreshKeepsOnlyHisJobsOffline() {
        signIn("U-200");
        openJob("1001");
        detail(R.id.skipStepButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString().equals("Start Route"));
        for (Jobs.Job job : Utility.recallOfflineJobsCache(context(), user).getJobs()) {
            // The job number is the assertion message, so a failure names the job that does not
            // belong.
            assertEquals(job.getJob_number(), "jane", job.getTech_first_name());
        }
    }

    @Test
    public void preCallSendsThePhoneEtaAndNote() {
        openJob("1001");
        openStep();
        View preCall = onTop(JobDetailPreCallFragment.class).getView();
        // The phone field is expected to hold the job's mobile number as bare digits, without the
        // "(312) 555-0142" formatting shown on the detail.
        assertEquals("3125550142", ((EditText) preCall.findViewById(R.id.etStepPhone)).getText().toString());
        ((EditText) preCall.findViewById(R.id.etStepEta)).setText("9:30 AM");
        ((EditText) preCall.findViewById(R.id.etStepNote)).setText("Customer confirmed");
        preCall.findViewById(R.id.stepSubmitButton).performClick();
        waitForStepDone("O-1001", "EnRoute");
        assertEquals("Customer confirmed", steps("O-1001").get("current_step_notes").getAsString());
        waitFor(() -> ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString().equals("Start Route"));
    }

    /**
     * Capture dialog item 0 takes a camera photo and item 1 picks from the gallery; both photos
     * are added to the current job before one is removed.
     */
    @Test
    public void onSiteSendsItsStatusNoteAndPhotos() {
        openJob("1004");
        openStep();
        View onSite = onTop(JobDetailOnSiteFragment.class).getView();
        onSite.findViewById(R.id.capturePhotoButton).performClick();
        chooseDialogItem(0);
        takePhoto();
        idle();
        assertEquals(View.VISIBLE, onSite.findViewById(R.id.buttonRemovePhoto).getVisibility());
        onSite.findViewById(R.id.capturePhotoButton).performClick();
        chooseDialogItem(1);
        // A gallery JPEG 800 wide by 600 high, tagged ROTATE_270, must be stored already turned,
        // so the decode below reads 600 by 800.
        pickFromGallery(oriented(jpeg(new File(context().getCacheDir(), "gallery.jpg"), 800, 600), ExifInterface.ORIENTATION_ROTATE_270));
        idle();
        assertEquals(2, JobDetailOnSiteFragment.getInstance().currentJob.getPhotos().size());
        Bitmap turned = BitmapFactory.decodeFile(JobDetailOnSiteFragment.getInstance().currentJob.getPhotos().get(1).getAbsolutePath());
        assertEquals(600, turned.getWidth());
        assertEquals(800, turned.getHeight());
        // Removing leaves one of the two photos; which one goes is not checked here.
        onSite.findViewById(R.id.buttonRemovePhoto).performClick();
        assertEquals(1, JobDetailOnSiteFragment.getInstance().currentJob.getPhotos().size());

        ((Spinner) onSite.findViewById(R.id.jobOnSiteStatusSpinner)).setSelection(2);
        ((EditText) onSite.findViewById(R.id.etJobOnSiteNote)).setText("Water line not ready");
        onSite.findViewById(R.id.jobDetailOnSiteSubmit).performClick();
        waitForStepDone("O-1004", "Complete");
        assertEquals("site_not_ready", steps("O-1004").getAsJsonObject("last_completed_step").get("status_reason").getAsString());
        waitFor(() -> ((Button) detail(R.id.showBreadcrumbFragmentButton)).getText().toString().equals("Update Complete"));
    }

    /**
     * Moving the server to Complete before the OnSite submit makes the server refuse it; exactly
     * one Update request is counted, and the dialog names the OnSite step.
     */
    @Test
    public void refusedOrFailedOnSiteUpdateHidesTheProgressBar() {
        openJob("1004");
        openStep();
        View onSite = onTop(JobDetailOnSiteFragment.class).getView();
        steps("O-1004").addProperty("current_open_step", "Complete");
        onSite.findViewById(R.id.jobDetailOnSiteSubmit).performClick();
        waitFor(() -> server.requestCount("Update") == 1 && latestDialogMessage() != null);
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("OnSite"));
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());

        // With the server stopped, the bar is checked right after the tap, while the request is
        // still pending, and again once the failure has arrived.
        server.stop();
        onSite.findViewById(R.id.jobDetailOnSiteSubmit).performClick();
        assertEquals(View.VISIBLE, MainActivity.progressBar.getVisibility());
        waitFor(() -> string(R.string.job_detail_breadcrumb_generic_step_error).equals(latestDialogMessage()));
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());
    }

    /**
     * After a photo is taken, recreating the activity must keep the on-site step on top, with its
     * photo drawn in the pager, and the detail under it must still hold job 1004.
     */
    @Test
    public void detailAndOnSiteKeepTheirJobAndPhotoWhenTheScreenTurns() {
        openJob("1004");
        openStep();
        onTop(JobDetailOnSiteFragment.class).getView().findViewById(R.id.capturePhotoButton).performClick();
        chooseDialogItem(0);
        takePhoto();
        idle();
        recreate();
        // The pager is looked up once after the recreate, and the wait below polls that view until
        // its image has a drawable.
        View pager = onTop(JobDetailOnSiteFragment.class).getView().findViewById(R.id.onSitePhotoViewPager);
        waitFor(() -> pager.findViewById(R.id.imageView) != null && ((ImageView) pager.findViewById(R.id.imageView)).getDrawable() != null);

        onTop(JobDetailOnSiteFragment.class).getView().findViewById(R.id.jobDetailOnSiteSubmit).performClick();
        waitForStepDone("O-1004", "Complete");
        View detail = onTop(JobDetailFragment.class).getView();
        assertEquals("1004", ((TextView) detail.findViewById(R.id.jobNumberContent)).getText().toString());
        waitFor(() -> ((Button) detail.findViewById(R.id.showBreadcrumbFragmentButton)).getText().toString().equals("Update Complete"));
    }

    /**
     * Status position 1 needs a note: without one a dialog shows and no Update request is made;
     * with one the server records step Complete with status_reason "partial_completion".
     */
    @Test
    public void completeNeedsANoteUnlessNoIssues() {
        openJob("1005");
        openStep();
        View complete = onTop(JobDetailCompleteFragment.class).getView();
        ((Spinner) complete.findViewById(R.id.stepStatusSpinner)).setSelection(1);
        complete.findViewById(R.id.stepSubmitButton).performClick();
        assertEquals(string(R.string.job_detail_breadcrumb_exception_status_msg), latestDialogMessage());
        assertEquals(0, server.requestCount("Update"));

        ((EditText) complete.findViewById(R.id.etStepNote)).setText("One unit back ordered");
        complete.findViewById(R.id.stepSubmitButton).performClick();
        waitFor(() -> steps("O-1005").getAsJsonObject("last_completed_step").get("step").getAsString().equals("Complete"));
        assertEquals("partial_completion", steps("O-1005").getAsJsonObject("last_completed_step").get("status_reason").getAsString());
    }

    /**
     * A note is saved to current_step_notes while the open step stays at PreCall.
     */
    @Test
    public void takeNoteKeepsTheStepOpen() {
        openJob("1001");
        detail(R.id.takeNoteButton).performClick();
        View note = onTop(JobDetailTakeNoteFragment.class).getView();
        ((EditText) note.findViewById(R.id.etStepNote)).setText("Dog in the yard");
        note.findViewById(R.id.stepSubmitButton).performClick();
        waitFor(() -> steps("O-1001").get("current_step_notes").getAsString().equals("Dog in the yard"));
        assertEquals("PreCall", steps("O-1001").get("current_open_step").getAsString());
    }

    /**
     * The server is moved to OnSite after the PreCall form is open, so the PreCall send is
     * refused; the message names PreCall and the form's view is still attached.
     */
    @Test
    public void refusedUpdateShowsTheServersMessage() {
        openJob("1001");
        openStep();
        View preCall = onTop(JobDetailPreCallFragment.class).getView();
        steps("O-1001").addProperty("current_open_step", "OnSite");
        preCall.findViewById(R.id.stepSubmitButton).performClick();
        waitFor(() -> server.requestCount("Update") == 1 && latestDialogMessage() != null);
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("PreCall"));
        assertNotNull(preCall.getParent());
    }

    /**
     * While offline, no Update request is made: a notice shows, the screen returns to the detail,
     * and the job is marked offline with its breadcrumb button disabled.
     */
    @Test
    public void offlineUpdateIsQueuedDisablesTheJobAndIsSentOnTheNextRefresh() {
        openJob("1001");
        openStep();
        View preCall = onTop(JobDetailPreCallFragment.class).getView();
        setOnline(false);
        preCall.findViewById(R.id.stepSubmitButton).performClick();
        assertEquals(string(R.string.notification_of_job_placed_in_offline_status), latestDialogMessage());
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        waitFor(() -> JobDetailFragment.getInstance().currentJob.getStatus().getIsOffline());
        assertFalse(detail(R.id.showBreadcrumbFragmentButton).isEnabled());
        assertEquals(0, server.requestCount("Update"));

        // Back online, a refresh through retrieveJobs sends the queued PreCall, and the server
        // moves to EnRoute.
        setOnline(true);
        activity.retrieveJobs();
        waitForStepDone("O-1001", "EnRoute");
    }

    /**
     * The address opens the map, the camera icon opens the job's photos and the paperwork icon
     * opens the form selector; each wait for count 1 makes sure the detail is back on top before
     * the next tap.
     */
    @Test
    public void addressAndIconsOpenTheMapPhotosAndForms() {
        openJob("1001");
        detail(R.id.jobAddressContent).performClick();
        onTop(MapDetailFragment.class);
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);

        detail(R.id.detailCamera).performClick();
        onTop(JobPhotosFragment.class);
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);

        detail(R.id.detailPaperwork).performClick();
        onTop(JobDetailFormSelectorFragment.class);
    }
}
