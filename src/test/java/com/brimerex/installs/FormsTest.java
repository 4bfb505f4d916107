/*
 * Drives the app through the clicks a user makes and checks the forms flow against the server the
 * base class starts: the paperwork selector, job 1001's Install Paperwork form and the equipment
 * pick-up screen for job 1006. The helpers go from a job, to its selector, to a form, and find an
 * answer field as the view drawn right after its prompt's label. Answers are read back from the
 * SharedPreferences file named by ANSWERS, while submissions and job steps are read from what the
 * server recorded. fillRequired and save are shared by several tests, so changing form 10's
 * required questions affects all of them.
 */
package com.brimerex.installs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Part F: the paperwork selector, the form screen and the equipment pick-up form.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsTest extends AppTestBase {

    /**
     * Compared word for word with the latest dialog's message, so any change to the app's wording
     * must be made here too.
     */
    private static final String BLANK_ALERT = "There was an error submitting, please review the form and fill in all blank fields.";
    /**
     * Name of the SharedPreferences file the form screen saves answers into in these tests;
     * saved() and the entry-count checks read it directly, so the tests depend on this exact name.
     */
    private static final String ANSWERS = "10--1-U-100-1001equipment_pickup";

    /**
     * Starts a fresh app for each call, so a test that uses it gets a new activity.
     */
    private View openJob(String number) {
        startApp();
        clickRow(jobList(), number);
        waitFor(() -> JobDetailFragment.getInstance() != null && JobDetailFragment.getInstance().getView() != null
                && JobDetailFragment.getInstance().currentJob.getJob_number().equals(number));
        // The wait checks the job number, not just that a detail screen exists; idle then lets the
        // screen finish drawing its fields.
        idle();
        return JobDetailFragment.getInstance().getView();
    }

    private View openSelector(View detail) {
        // The paperwork button pushes the selector, and onTop waits until that selector is the
        // last fragment and has a view.
        detail.findViewById(R.id.detailPaperwork).performClick();
        return onTop(JobDetailFormSelectorFragment.class).getView();
    }

    /**
     * True once a form is stored in the FormsBundle preferences under a key such as "10(-1)".
     */
    private boolean cached(String idAndVersion) {
        return context().getSharedPreferences("FormsBundle", Context.MODE_PRIVATE).contains(idAndVersion);
    }

    /** Job 1001's form as a user reaches it: the selector fetches the forms and lists them. */
    private View openForm(String name) {
        // Starts the app anew and always goes through job 1001.
        View selector = openSelector(openJob("1001"));
        // The selector fills its lists only after fetching, so the form's name is waited for
        // before it is clicked.
        waitFor(() -> viewWithText(selector, name) != null);
        viewWithText(selector, name).performClick();
        return onTop(FormFragment.class).getView();
    }

    /**
     * Unlike viewWithText, this collects every match and skips hidden subtrees, so counts and the
     * n index refer only to drawn prompts; for example, three parts entries give three "Part
     * number used" labels.
     */
    private static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    /** The view drawn after the n-th shown prompt: a question's answer field. */
    private static View answerTo(View form, String prompt, int n) {
        // Relies on the layout putting each answer field right after its label in the same parent;
        // get(n) throws if fewer than n + 1 such prompts are shown.
        View label = withText(form, prompt).get(n);
        ViewGroup parent = (ViewGroup) label.getParent();
        return parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    private static void type(View form, String prompt, int n, String text) {
        ((EditText) answerTo(form, prompt, n)).setText(text);
    }

    /**
     * Null when the key was never written or has been removed, which the removal tests check.
     */
    private String saved(String key) {
        return context().getSharedPreferences(ANSWERS, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Draws a stroke on the signature pad and accepts it, so the required signature has a file.
     */
    private void sign(View form) {
        // Clicking the signature prompt opens a dialog that holds the pad.
        viewWithText(form, "Customer signature").performClick();
        idle();
        View pad = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EquipmentPickUpArrayAdapter.SignaturePad.class);
        // A down, move and up sequence from (10, 10) to (120, 60), with event times 0, 10 and 20
        // ms, gives the pad one line to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 60, 0));
        // The positive button accepts the drawing, and idle lets the form take it in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first view of the class, hidden or not, or null when
     * there is none.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers every required question of form 10's base entries, a photo and a signature included. */
    private void fillRequired(View form) {
        // The field values follow the prompts in form 10; the submit test later checks some of
        // them in the sent JSON.
        type(form, "Model number of the installed unit", 0, "UNIT-7");
        type(form, "Number of units installed", 0, "2");
        ((Spinner) ((ViewGroup) answerTo(form, "Installation type", 0)).getChildAt(0)).setSelection(2);
        // The quote is kept on purpose, because the submit test checks that it survives JSON
        // encoding.
        type(form, "Part number used", 0, "3/4\" flex line");
        // Makes sure the public pictures folder exists; the submit test expects the photo's file
        // to be inside it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        viewWithText(form, "Take Photo").performClick();
        // Item 0 of the photo dialog is the camera choice, which takePhoto then answers.
        chooseDialogItem(0);
        takePhoto();
        sign(form);
    }

    private void save(View form) {
        // Clicking save runs the form's checks; idle lets the alert or the request that results
        // begin before the caller asserts.
        form.findViewById(R.id.saveFormButton).performClick();
        idle();
    }

    @Test
    public void paperworkListsTheJobsFormsByGroupAndCloseGoesBack() {
        View detail = openJob("1001");
        View selector = openSelector(detail);
        // Forms 10 and 30 are cached with version -1, and the two fetches make exactly two
        // RetrieveForms requests.
        waitFor(() -> cached("10(-1)") && cached("30(-1)"));
        assertEquals(2, server.requestCount("RetrieveForms"));
        // The first open must already list the forms it has just fetched.
        assertEquals("the fetched forms show on the first open", Arrays.asList("Install Paperwork"),
                shownTexts(selector.findViewById(R.id.selectable_paperwork_forms)));
        assertEquals(Arrays.asList("Customer Scope of Work"), shownTexts(selector.findViewById(R.id.selectable_customer_scope_forms)));
        selector.findViewById(R.id.close_forms_selector).performClick();
        // Close pops the selector, which leaves only the detail screen's entry on the back stack.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);

        // The second open lists the same cached forms, and the servicer group has none, so its
        // container has no children.
        selector = openSelector(detail);
        assertEquals(Arrays.asList("Install Paperwork"), shownTexts(selector.findViewById(R.id.selectable_paperwork_forms)));
        assertEquals(Arrays.asList("Customer Scope of Work"), shownTexts(selector.findViewById(R.id.selectable_customer_scope_forms)));
        assertEquals(0, ((ViewGroup) selector.findViewById(R.id.selectable_servicer_scope_forms)).getChildCount());

        viewWithText(selector, "Customer Scope of Work").performClick();
        View scope = onTop(FormFragment.class).getView();
        assertTrue(shownTexts(scope).containsAll(Arrays.asList("Included in the installation", "Level the unit and test one full cycle")));
        // A scope form shows its items but hides the save button.
        assertEquals("a scope is read, not saved", View.GONE, scope.findViewById(R.id.saveFormButton).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void formShowsItsQuestionsKeepsTheAnswersAndOpensTheChat() {
        View form = openForm("Install Paperwork");
        // Widths are 0 until layout runs, so the comparison waits for layout first.
        waitFor(() -> form.getWidth() > 0);
        // Under the w1280dp qualifier, the form must be as wide as its parent rather than sharing
        // the screen with the job detail.
        assertEquals("the form covers the job detail on a tablet", ((View) form.getParent()).getWidth(), form.getWidth());
        assertEquals("Install Paperwork", ((TextView) form.findViewById(R.id.form_title)).getText().toString());
        assertTrue(shownTexts(form).containsAll(Arrays.asList("Model number of the installed unit", "Describe the installation",
                "Number of units installed", "Amount collected from the customer", "Installation type", "Old unit hauled away",
                "Photo of the installed unit", "Customer signature", "Chat with support", "Safety", "Customer comments")));
        // "Model number of the hauled away unit" belongs to a section that starts hidden; the
        // checkbox test shows it.
        assertFalse("a hidden section is not drawn", shownTexts(form).contains("Model number of the hauled away unit"));

        Spinner panels = (Spinner) form.findViewById(R.id.panelSelector);
        // Picking the third of the three panels scrolls the form to it, and the selector then goes
        // back to position 0, as checked below.
        assertEquals(3, panels.getCount());
        panels.setSelection(2);
        NestedScrollView scroller = (NestedScrollView) form.findViewById(R.id.formScroller);
        // No frames are drawn here, so the scroll is advanced as a frame would advance it
        waitFor(() -> {
            scroller.computeScroll();
            return scroller.getScrollY() > 0;
        });
        // The selector returns to 0 after it has scrolled, so picking the same panel again still
        // triggers a scroll.
        assertEquals(0, panels.getSelectedItemPosition());

        type(form, "Model number of the installed unit", 0, "UNIT-7");
        type(form, "Amount collected from the customer", 0, "12.50");
        // The notes question has a two-part key, so its answer is saved under that array's string
        // form, "[notes, technician_notes]".
        type(form, "notes", 0, "Left the manual");
        assertEquals("UNIT-7", saved("model_number"));
        assertEquals("12.50", saved("amount_collected"));
        assertEquals("Left the manual", saved("[notes, technician_notes]"));

        viewWithText(form, "Chat with support").performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The link is the chat_url resource with the signed-in user's id, U-100, added as a query
        // parameter.
        assertEquals(string(R.string.chat_url) + "?user_id=U-100", chat.getDataString());

        // Closing the form must bring back the selector, not the job detail.
        form.findViewById(R.id.close_form).performClick();
        onTop(JobDetailFormSelectorFragment.class);
    }

    @Test
    public void checkboxShowsAndHidesItsDependentSection() {
        View form = openForm("Install Paperwork");
        // Each click flips the checkbox: the first shows the dependent section and saves "Yes",
        // and the second hides it and saves "No".
        viewWithText(form, "Old unit hauled away").performClick();
        idle();
        assertTrue(shownTexts(form).contains("Model number of the hauled away unit"));
        assertEquals("Yes", saved("haul_away"));

        viewWithText(form, "Old unit hauled away").performClick();
        idle();
        assertFalse(shownTexts(form).contains("Model number of the hauled away unit"));
        assertEquals("No", saved("haul_away"));
    }

    @Test
    public void addedEntriesAreRemovedKeepingTheOtherEntriesAnswers() {
        View form = openForm("Install Paperwork");
        type(form, "Part number used", 0, "P-0");
        // Each click adds another parts entry with its own "Part number used" field, so indexes 1
        // and 2 are the added ones.
        viewWithText(form, "add additional entry").performClick();
        type(form, "Part number used", 1, "P-1");
        viewWithText(form, "add additional entry").performClick();
        type(form, "Part number used", 2, "P-2");
        assertEquals(3, withText(form, "Part number used").size());

        // As the checks below show, remove button 1 belongs to the entry holding P-2: P-1 stays
        // under "(1)part_number" and the "(2)" key is cleared.
        withText(form, "remove additional entry").get(1).performClick();
        assertEquals(2, withText(form, "Part number used").size());
        assertEquals("P-0", saved("part_number"));
        assertEquals("P-1", saved("(1)part_number"));
        assertNull(saved("(2)part_number"));
        // install_parts holds the number of added entries: two were added and one removed, so it
        // is 1.
        assertEquals(1, context().getSharedPreferences(ANSWERS, Context.MODE_PRIVATE).getInt("install_parts", -1));
    }

    @Test
    public void blankRequiredAnswersAreMarkedAndNothingIsSent() {
        View form = openForm("Install Paperwork");
        // An untouched form must raise the blank alert and mark the empty model number field with
        // the red border drawable.
        save(form);
        assertEquals(BLANK_ALERT, latestDialogMessage());
        assertEquals(R.drawable.red_dropdown_border, shadowOf(answerTo(form, "Model number of the installed unit", 0).getBackground()).getCreatedFromResId());
        // The button stays enabled after a failed check, so the user can save again.
        assertTrue(form.findViewById(R.id.saveFormButton).isEnabled());

        fillRequired(form);
        // The new entry's part number is blank, and that must block the save even though the base
        // entries are complete.
        viewWithText(form, "add additional entry").performClick();
        // Clears the recorded dialogs, so latestDialogMessage can only see the alert from this
        // save.
        ShadowAlertDialog.reset();
        save(form);
        assertEquals("a blank answer in an added entry blocks the form too", BLANK_ALERT, latestDialogMessage());
        assertEquals(0, server.requestCount("SubmitForms"));
    }

    @Test
    public void completeFormIsSubmittedAsJsonAndTheSelectorShowsAgain() {
        View form = openForm("Install Paperwork");
        fillRequired(form);
        viewWithText(form, "add additional entry").performClick();
        type(form, "Part number used", 1, "1/2\" elbow");
        type(form, "notes", 0, "Left the \"quick start\" card");
        // The answer text is JSON array syntax, and it must be sent as an array rather than as a
        // string.
        type(form, "Describe the installation", 0, "[\"hose\",\"bracket\"]");
        save(form);
        // Waits until the server has one form recorded under O-1001, then checks that the screen
        // went back to the selector.
        waitFor(() -> server.submittedForms("O-1001").size() == 1);
        onTop(JobDetailFormSelectorFragment.class);

        JsonObject submitted = server.submittedForms("O-1001").get(0).getAsJsonObject();
        assertEquals("10", submitted.get("form_id").getAsString());
        JsonArray sections = submitted.getAsJsonArray("panels").get(0).getAsJsonObject().getAsJsonArray("sections");
        List<String> ids = new ArrayList<>();
        for (JsonElement section : sections) ids.add(section.getAsJsonObject().get("section_id").getAsString());
        assertEquals("the hidden last section is left out, the iterated one is there once per entry",
                Arrays.asList("install_main", "install_parts", "install_parts", "install_notes"), ids);
        // fillRequired set the installation type spinner to item 2, which is sent as "Stacked".
        assertEquals("Stacked", answer(sections.get(0), "install_type"));
        assertEquals("an array answer goes in as an array", "[\"hose\",\"bracket\"]", answer(sections.get(0), "install_description"));
        // Photo and signature answers are file paths, and both files must hold data.
        File photo = new File(answer(sections.get(0), "install_photo"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertTrue(photo.length() > 0 && new File(answer(sections.get(0), "customer_signature")).length() > 0);
        assertEquals("answers with quotes go in as JSON strings", "3/4\" flex line", answer(sections.get(1), "part_number"));
        // The second parts section is the added entry, marked with iteration 1.
        assertEquals("1", sections.get(2).getAsJsonObject().get("iteration").getAsString());
        assertEquals("1/2\" elbow", answer(sections.get(2), "part_number"));
        JsonObject notes = sections.get(3).getAsJsonObject().getAsJsonArray("questions_and_answers").get(0).getAsJsonObject();
        // The two-part key is sent as a JSON array.
        assertEquals(JsonParser.parseString("[\"notes\",\"technician_notes\"]"), notes.get("key"));
        assertEquals("Left the \"quick start\" card", notes.get("answer").getAsString());
    }

    /**
     * Returns the answer of the first question whose key array starts with the given key, or null
     * if none does.
     */
    private static String answer(JsonElement section, String key) {
        for (JsonElement question : section.getAsJsonObject().getAsJsonArray("questions_and_answers")) {
            if (question.getAsJsonObject().getAsJsonArray("key").get(0).getAsString().equals(key)) {
                JsonElement answer = question.getAsJsonObject().get("answer");
                // Array answers come back as JSON text, so they can be compared with strings like
                // "[\"hose\",\"bracket\"]".
                return answer.isJsonArray() ? answer.toString() : answer.getAsString();
            }
        }
        return null;
    }

    @Test
    public void offlineFormIsQueuedAndSentOnTheNextRefresh() {
        View form = openForm("Install Paperwork");
        fillRequired(form);
        // With no active network, the save is queued: the offline notice shows, the selector
        // returns and no SubmitForms request is made.
        setOnline(false);
        save(form);
        assertEquals(string(R.string.notification_of_job_placed_in_offline_status), latestDialogMessage());
        onTop(JobDetailFormSelectorFragment.class);
        assertEquals(0, server.requestCount("SubmitForms"));

        setOnline(true);
        // Once back online, the job refresh sends the queued form.
        activity.retrieveJobs();
        waitFor(() -> server.submittedForms("O-1001").size() == 1);
    }

    /** The rows of the pick-up screen, its store headings and job numbers, and job 1006's row. */
    private EquipmentPickUpArrayAdapter.ViewHolder pickUpRow(List<String> expectedRows) {
        RecyclerView rows = (RecyclerView) onTop(EquipmentPickUpFragment.class).getView().findViewById(R.id.equipmentPickUpRecyclerView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i).itemView;
            // A row whose section header is visible is a store heading and is read by its store
            // number; any other row is read by its job number.
            shown.add(((TextView) row.findViewById(row.findViewById(R.id.sectionContainer).getVisibility() == View.VISIBLE
                    ? R.id.storeNumberContent : R.id.jobNumber)).getText().toString());
        }
        assertEquals(expectedRows, shown);
        // If "1006" is not shown, indexOf gives -1 and no holder is ever found, so the wait in row
        // times out.
        return row(rows, shown.indexOf("1006"));
    }

    /**
     * Scrolls first because a RecyclerView has holders only for laid-out positions, then waits
     * until the holder exists.
     */
    private EquipmentPickUpArrayAdapter.ViewHolder row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return (EquipmentPickUpArrayAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(position);
    }

    private JsonObject lastStep() {
        // The last completed step of O-1006 as the server now records it.
        return server.job("O-1006").getAsJsonObject("steps").getAsJsonObject("last_completed_step");
    }

    @Test
    public void returnedEquipmentNeedsItsFormAndSendsItWithThePickupUpdate() {
        TextView breadcrumb = (TextView) openJob("1006").findViewById(R.id.showBreadcrumbFragmentButton);
        assertEquals("Equipment Pickup", breadcrumb.getText().toString());
        breadcrumb.performClick();
        // Opened from this job's breadcrumb, the pick-up screen lists only store S-12 and job
        // 1006.
        EquipmentPickUpArrayAdapter.ViewHolder row = pickUpRow(Arrays.asList("Store S-12", "1006"));
        // Status 1 shows the returned-equipment form, whose serial question appears once the form
        // is loaded.
        row.breadcrumbStepStatusSpinner.setSelection(1);
        waitFor(() -> shownTexts(row.pickupFormLayout).contains("Serial number of the returned unit"));
        // The form's checkbox comes with no required flag, which the step's rules pass over
        row.submitBreadcrumbStepButton.performClick();
        idle();
        assertEquals(BLANK_ALERT, latestDialogMessage());
        // While the serial is blank, neither the form nor the step update is sent.
        assertEquals(0, server.requestCount("SubmitForms") + server.requestCount("Update"));

        type(row.pickupFormLayout, "Serial number of the returned unit", 0, "SN-778 \"B\"");
        row.submitBreadcrumbStepButton.performClick();
        // Sending the form and the update together moves the step to Pickup with the reason
        // equipment_returned.
        waitFor(() -> "Pickup".equals(lastStep().get("step").getAsString()));
        assertEquals("equipment_returned", lastStep().get("status_reason").getAsString());
        assertEquals("a form ending with a hidden section, an answer with quotes", "SN-778 \"B\"", answer(server.submittedForms("O-1006")
                .get(0).getAsJsonObject().getAsJsonArray("panels").get(0).getAsJsonObject().getAsJsonArray("sections").get(0), "returned_serial"));
        // The row marks the job as picked up once the update is done.
        waitFor(() -> row.pickedUpLabel.getVisibility() == View.VISIBLE);
    }

    @Test
    public void todaysJobsByStoreFromTheListAndOtherStatusSendsOnlyTheUpdate() {
        startApp();
        JobListFragment.getInstance().getView().findViewById(R.id.startRouteButton).performClick();
        // The route's updates are in when the list they bring back is shown
        waitFor(() -> string(R.string.job_list_start_route_success).equals(latestDialogMessage())
                && MainActivity.progressBar.getVisibility() == View.GONE && rowTexts(jobList()).contains("1001"));
        JobListFragment.getInstance().getView().findViewById(R.id.equipmentPickUpButton).performClick();
        // Opened from the job list, the screen groups today's jobs under their store headings
        // after the route has started.
        EquipmentPickUpArrayAdapter.ViewHolder row = pickUpRow(Arrays.asList("Store S-12", "1001", "1002", "1005", "1006", "Store S-31", "1003", "1004"));
        row.breadcrumbStepStatusSpinner.setSelection(1);
        waitFor(() -> shownTexts(row.pickupFormLayout).contains("Serial number of the returned unit"));
        // Going back to status 0 hides the form, so the update goes out with its notes but without
        // a form.
        row.breadcrumbStepStatusSpinner.setSelection(0);
        idle();
        assertEquals(View.GONE, row.pickupFormLayout.getVisibility());

        row.breadcrumbStepNotes.setText("Store kept the unit");
        row.submitBreadcrumbStepButton.performClick();
        waitFor(() -> "Pickup".equals(lastStep().get("step").getAsString()));
        assertEquals("no_issues", lastStep().get("status_reason").getAsString());
        assertEquals("Store kept the unit", server.job("O-1006").getAsJsonObject("steps").get("current_step_notes").getAsString());
        // No form was sent, only the step update with the no_issues reason.
        assertEquals(0, server.requestCount("SubmitForms"));
    }

    /** Clicks the remove button of the added entry whose answer field shows the text. */
    private static void removeEntryShowing(View form, String text) {
        // The answer field's parent is its entry, and the entry's last child is clicked as its
        // remove button.
        ViewGroup entry = (ViewGroup) viewWithText(form, text).getParent();
        entry.getChildAt(entry.getChildCount() - 1).performClick();
    }

    @Test
    public void removingTwoAddedEntriesInTurnKeepsTheRightAnswers() {
        View form = openForm("Install Paperwork");
        type(form, "Part number used", 0, "P-0");
        // Adds three entries after the base one, with P-1 to P-3 at indexes 1 to 3.
        for (int n = 1; n <= 3; n++) {
            withText(form, "add additional entry").get(0).performClick();
            type(form, "Part number used", n, "P-" + n);
        }
        // Removing P-1's entry moves P-2 and P-3 down one slot each.
        removeEntryShowing(form, "P-1");
        assertEquals("P-2", saved("(1)part_number"));
        assertEquals("P-3", saved("(2)part_number"));
        // Index 2 is now P-3's field, and its edit must land on "(2)part_number", not on its old
        // "(3)" slot.
        type(form, "Part number used", 2, "P-3b");
        assertEquals("an entry after the removed one saves into its new slot", "P-3b", saved("(2)part_number"));

        // A second removal: P-2 goes, P-3 moves to slot 1, "(2)" is cleared and the count of added
        // entries drops to 1.
        removeEntryShowing(form, "P-2");
        type(form, "Part number used", 1, "P-3c");
        assertEquals(Arrays.asList("P-0", "P-3c"), Arrays.asList(saved("part_number"), saved("(1)part_number")));
        assertNull(saved("(2)part_number"));
        assertEquals(1, context().getSharedPreferences(ANSWERS, Context.MODE_PRIVATE).getInt("install_parts", -1));
    }
}
