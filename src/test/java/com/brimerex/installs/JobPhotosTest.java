/*
 * Robolectric tests for the job photos screen, which each test reaches through openPhotos: it
 * starts the app, taps a job row, then taps the detail's camera button, and waits until a known
 * required-picture row is drawn. Helpers find a required picture's row by its reason text and
 * check whether its thumbnail still shows the plus drawable, which marks a picture not yet taken.
 * The tests take pictures by camera or gallery, across a rotation, offline and against refused or
 * failed uploads. Each upload is confirmed by counting the server's "FileUpdater" requests.
 */
package com.brimerex.installs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Part E: the job's required pictures and photos.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobPhotosTest extends AppTestBase {

    /**
     * Root view of the photos screen; only openPhotos sets it, and the tests read it afterwards.
     */
    private View photos;

    private void openPhotos(String number) {
        startApp();
        clickRow(jobList(), number);
        // getInstance may still return a fragment of an earlier activity, so the wait also
        // requires the fragment to belong to the current activity and to have a view before its
        // camera button is tapped.
        waitFor(() -> JobDetailFragment.getInstance() != null && JobDetailFragment.getInstance().getActivity() == activity
                && JobDetailFragment.getInstance().getView() != null);
        JobDetailFragment.getInstance().getView().findViewById(R.id.detailCamera).performClick();
        // Requiring the "Site before work" row means the required pictures have loaded from the
        // server, not just that the fragment has a view.
        waitFor(() -> JobPhotosFragment.getInstance() != null && JobPhotosFragment.getInstance().getActivity() == activity
                && JobPhotosFragment.getInstance().getView() != null && pictureRow("Site before work") != null);
        photos = JobPhotosFragment.getInstance().getView();
    }

    private ViewGroup pictureRow(String reason) {
        // Returns the parent of the text showing the reason, which is the whole row, or null while
        // no such text is shown, so waitFor can poll on it.
        View label = viewWithText(JobPhotosFragment.getInstance().getView().findViewById(R.id.ll_requiredpictures), reason);
        return label == null ? null : (ViewGroup) label.getParent();
    }

    private boolean showsPlus(String reason) {
        // The row's first child is the thumbnail. Two loads of the same drawable resource are
        // distinct objects but share a constant state, so comparing constant states tells whether
        // the plus is still shown.
        ImageView picture = (ImageView) pictureRow(reason).getChildAt(0);
        return picture.getDrawable() != null && picture.getDrawable().getConstantState()
                == context().getResources().getDrawable(R.drawable.ic_plus_small, null).getConstantState();
    }

    private RecyclerView strip() {
        // The strip holds the job's free photos, kept apart from the required pictures.
        return (RecyclerView) photos.findViewById(R.id.recycler);
    }

    @Test
    public void listsRequiredPicturesByHeadingAndTheJobPhotos() {
        openPhotos("1001");
        List<String> texts = shownTexts(photos.findViewById(R.id.ll_requiredpictures));
        // Headings and reasons appear in order: the "Before Install" heading first, then its
        // picture, then "After Install" and its picture. Passing texts as the message prints the
        // whole list if the assertion fails.
        assertEquals(texts.toString(), 0, texts.indexOf("Before Install"));
        assertTrue(texts.indexOf("Site before work") < texts.indexOf("After Install"));
        assertTrue(texts.indexOf("After Install") < texts.indexOf("Finished install"));
        assertTrue(showsPlus("Site before work") && showsPlus("Finished install"));
        assertEquals(0, strip().getAdapter().getItemCount());
        assertEquals("8:00 AM - 12:00 PM Maria Lopez", ((TextView) photos.findViewById(R.id.tvTabHeader)).getText().toString());
    }

    @Test
    public void requiredPictureFromTheCameraOrTheGalleryIsUploadedAndShownTaken() {
        // The server's second required picture gets a reason and a label before the screen opens;
        // its row is then looked up by the reason text.
        server.requiredPicture("O-1001", "RP-2").addProperty("picture_reason", "Existing hookups, valves");
        server.requiredPicture("O-1001", "RP-2").addProperty("label", "Hookups, valves");
        openPhotos("1001");
        pictureRow("Site before work").getChildAt(0).performClick();
        // Dialog item 0 takes a photo with the camera; item 1, used below, picks one from the
        // gallery.
        chooseDialogItem(0);
        takePhoto();
        waitFor(() -> server.requestCount("FileUpdater") == 1 && pictureRow("Site before work") != null && !showsPlus("Site before work"));

        pictureRow("Existing hookups, valves").getChildAt(0).performClick();
        chooseDialogItem(1);
        // A 640x480 JPEG tagged with a 270-degree EXIF rotation; the saved copy must come out 480
        // wide and 640 high, which shows the rotation was applied before saving.
        pickFromGallery(oriented(jpeg(new File(context().getCacheDir(), "hookups.jpg"), 640, 480), ExifInterface.ORIENTATION_ROTATE_270));
        waitFor(() -> server.requestCount("FileUpdater") == 2 && pictureRow("Existing hookups, valves") != null && !showsPlus("Existing hookups, valves"));
        // Two pictures taken leave the third, "Finished install", untaken and add nothing to the
        // strip.
        assertTrue(showsPlus("Finished install"));
        assertEquals(0, strip().getAdapter().getItemCount());
        // The last saved file of the job is the gallery picture just picked.
        List<File> saved = JobPhotosFragment.getInstance().currentJob.getPhotos();
        Bitmap turned = BitmapFactory.decodeFile(saved.get(saved.size() - 1).getAbsolutePath());
        assertEquals(480, turned.getWidth());
        assertEquals(640, turned.getHeight());
    }

    @Test
    public void requiredPictureTakenWhileTheScreenTurnsIsUploaded() {
        openPhotos("1001");
        pictureRow("Site before work").getChildAt(0).performClick();
        chooseDialogItem(0);
        // The camera request is captured before recreate(), so its result can be delivered to the
        // new activity with the request code the old one issued.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        recreate();
        File photo = jpeg(new File(context().getCacheDir(), "site.jpg"), 1600, 1200);
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> server.requestCount("FileUpdater") == 1 && pictureRow("Site before work") != null && !showsPlus("Site before work"));
    }

    @Test
    public void stripPhotoJoinsTheStripAndOpensFullSize() {
        openPhotos("1004");
        // img_plus adds a photo to the strip rather than to a required picture.
        photos.findViewById(R.id.img_plus).performClick();
        chooseDialogItem(0);
        takePhoto();
        waitFor(() -> server.requestCount("FileUpdater") == 1 && strip().getAdapter().getItemCount() == 1);
        // A strip photo leaves the required picture untaken.
        assertTrue(showsPlus("Site before work"));

        // The strip's view holder exists only after layout, so the test waits for it before
        // tapping the image.
        waitFor(() -> strip().findViewHolderForAdapterPosition(0) != null);
        strip().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.formPhotoImage1).performClick();
        // Tapping the image shows the full-size overlay and hides the container; the overlay's
        // back button reverses both.
        assertEquals(View.VISIBLE, photos.findViewById(R.id.rlphotodetail).getVisibility());
        assertEquals(View.GONE, photos.findViewById(R.id.jobDetailFragmentContainer).getVisibility());
        photos.findViewById(R.id.backButtonphotodeatil).performClick();
        assertEquals(View.GONE, photos.findViewById(R.id.rlphotodetail).getVisibility());
        assertEquals(View.VISIBLE, photos.findViewById(R.id.jobDetailFragmentContainer).getVisibility());
    }

    @Test
    public void offlineUploadIsQueuedAndSentOnTheNextRefresh() {
        openPhotos("1001");
        // While offline, nothing is sent: the app shows its offline notification and the server
        // gets no FileUpdater request.
        setOnline(false);
        pictureRow("Site before work").getChildAt(0).performClick();
        chooseDialogItem(0);
        takePhoto();
        idle();
        assertEquals(string(R.string.notification_of_job_placed_in_offline_status), latestDialogMessage());
        assertEquals(0, server.requestCount("FileUpdater"));

        setOnline(true);
        // retrieveJobs is the refresh that sends the queued upload once online; the server then
        // records RP-1 as having a picture.
        activity.retrieveJobs();
        waitFor(() -> server.requestCount("FileUpdater") == 1);
        assertTrue(server.requiredPicture("O-1001", "RP-1").get("has_picture").getAsBoolean());
    }

    @Test
    public void refusedOrFailedUploadShowsItsMessageAndThePictureNotTaken() {
        openPhotos("1001");
        // Setting the server-side job's guid to "O-refused" sets up the refused case: the request
        // reaches the server, yet the error dialog follows and the plus stays.
        server.job("O-1001").addProperty("ord_obj_guid", "O-refused");
        pictureRow("Site before work").getChildAt(0).performClick();
        chooseDialogItem(0);
        takePhoto();
        waitFor(() -> server.requestCount("FileUpdater") == 1 && string(R.string.photo_submit_error_msg).equals(latestDialogMessage()));
        assertTrue(showsPlus("Site before work"));

        // With the server stopped, the failed request shows the same error message and the picture
        // again stays untaken.
        server.stop();
        pictureRow("Site before work").getChildAt(0).performClick();
        chooseDialogItem(0);
        takePhoto();
        waitFor(() -> string(R.string.photo_submit_error_msg).equals(latestDialogMessage()));
        assertTrue(showsPlus("Site before work"));
    }

    @Test
    public void takeNoteAndPaperworkOpenTheirScreensAndBackReturnsToTheDetail() {
        openPhotos("1001");
        // Note and paperwork each open a screen on top of the photos and back pops them; the
        // photos screen's own back button returns to the job detail, which must then be visible.
        photos.findViewById(R.id.takeNoteButton).performClick();
        onTop(JobDetailTakeNoteFragment.class);
        activity.onBackPressed();
        onTop(JobPhotosFragment.class);

        photos.findViewById(R.id.detailPaperwork).performClick();
        onTop(JobDetailFormSelectorFragment.class);
        activity.onBackPressed();
        onTop(JobPhotosFragment.class);

        photos.findViewById(R.id.backButton).performClick();
        onTop(JobDetailFragment.class);
        assertNotEquals(View.GONE, JobDetailFragment.getInstance().getView().getVisibility());
    }
}
