/*
 * Holds a form definition read from JSON as a tree of panels, sections, blocks and questions, plus
 * validation rules, together with static helpers that check and serialize a user's stored answers.
 * Answers live in a SharedPreferences file named by the user id. Each answer is keyed by its
 * question's first key, later iterations of a repeated section use keys prefixed "(n)", and the
 * iteration count is stored under the section id. The validators check required answers against
 * those preferences and then scan the live view tree, colouring failing widgets and showing an
 * alert. The builders read the same preferences and assemble the submission JSON by hand. Each
 * validator and builder exists as a Context-based "Equipment" variant and a FormFragment-based
 * one, and the static linebreak flag links a section's iteration loop to its closing step.
 */
package com.brimerex.installs.models.formModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimerex.installs.FormFragment;
import com.brimerex.installs.R;
import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.User;
import com.brimerex.installs.models.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Form {
    @Expose
    @SerializedName("form_id")
    private String form_id;

    @Expose
    @SerializedName("form_name")
    private String form_name;

    private Popup[] popups;

    private String[] show_icon;

    /**
     * This is the root of the panel → section → block → question tree that both validators and
     * both builders index directly; a null array here throws NullPointerException in any of them.
     */
    private Panel[] panel;

    /**
     * These rules decide, per source page, whether the stored-answer pass runs; when the array is
     * null that pass is skipped and only the widget scan remains.
     */
    private ValidationRule[] validation_page_requirements;

    private String form_version;

    /**
     * The Boolean flags are boxed and stay null when the JSON omits them, so callers that unbox
     * the getter results must handle null.
     */
    private Boolean should_be_submitted;

    private Boolean is_paperwork;

    private Boolean is_servicer_scope;

    private Boolean is_customer_scope;

    public Boolean isPaperwork() {
        return is_paperwork;
    }

    public void setIsPaperwork(Boolean is_paperwork) {
        this.is_paperwork = is_paperwork;
    }

    public Boolean isServicerScope() {
        return is_servicer_scope;
    }

    public void setIsServicer_scope(Boolean is_servicer_scope) {
        this.is_servicer_scope = is_servicer_scope;
    }

    public Boolean isCustomerScope() {
        return is_customer_scope;
    }

    public void setIsCustomer_scope(Boolean is_customer_scope) {
        this.is_customer_scope = is_customer_scope;
    }

    public String getFormId() {
        return form_id;
    }

    public String[] getShowIcon() {
        return show_icon;
    }

    public void setShowIcon(String[] show_icon) {
        this.show_icon = show_icon;
    }

    public void setFormVersion(String form_version) {
        this.form_version = form_version;
    }

    public Boolean getShouldBeSubmitted() {
        return should_be_submitted;
    }

    public void setShouldBeSubmitted(Boolean should_be_submitted) {
        this.should_be_submitted = should_be_submitted;
    }

    public ValidationRule[] getValidationPageRequirements() {
        return validation_page_requirements;
    }

    public void setValidationPageRequirements(ValidationRule[] validation_page_requirements) {
        this.validation_page_requirements = validation_page_requirements;
    }

    public Panel[] getPanels() {
        return panel;
    }

    /**
     * Returns the same array reference as getPanels().
     */
    public Panel[] get() {
        return panel;
    }

    public void setPanels(Panel[] panel) {
        this.panel = panel;
    }

    public Popup[] getPopups() {
        return popups;
    }

    public void setPopups(Popup[] popups) {
        this.popups = popups;
    }

    public String getFormVersion() {
        return form_version;
    }

    public void setFormId(String form_id) {
        this.form_id = form_id;
    }

    public String getFormName() {
        return form_name;
    }

    public void setFormName(String form_name) {
        this.form_name = form_name;
    }

    /**
     * Prints only the id and name; toGson gives the full definition.
     */
    @Override
    public String toString() {
        return "{" +
                "form_id='" + form_id + '\'' +
                ", form_name='" + form_name + '\'' +
                '}';
    }

    /**
     * Serializes all instance fields through a default Gson; the static fields declared further
     * down are left out because Gson excludes statics by default.
     */
    public String toGson() {
        Gson gson = new Gson();
        return (gson.toJson(this));
    }

    /**
     * This is the inverse of toGson; any field absent from the JSON stays null, including the
     * arrays and Boolean flags.
     */
    public static Form fromGson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Form.class);
    }

    /**
     * Maps the status label kept in the "Status" preferences to the code compared against a rule's
     * breadcrumb "status"; for example, "Partial Completion" becomes "partial_completion".
     * Matching is exact and case-sensitive, any other label yields "", and a null label throws
     * NullPointerException from the string switch.
     */
    public static String convertJobStatusFromHumanReadable(String jobStatus) {
        String formatJobStatus;
        switch (jobStatus) {
            case "No Issues":
                formatJobStatus = "no_issues";
                break;
            case "Partial Completion":
                formatJobStatus = "partial_completion";
                break;
            case "Equipment Problem":
                formatJobStatus = "equipment_problem";
                break;
            case "Equipment Returned":
                formatJobStatus = "equipment_returned";
                break;
            default:
                formatJobStatus = "";
        }
        return formatJobStatus;
    }

    /**
     * Runs an optional stored-answer pass and then a widget scan, with no fragment needed. The
     * pass runs for the "detail" source when Utility.shouldValidateDetail accepts a rule's page,
     * or for a "breadcrumb" rule whose page, step and status all fit the job. The widget scan
     * always runs afterward.
     */
    public static Boolean validateFormEquipment(View scrollView, Jobs.Job selectedJob, Form selectedForm, Context context, String user_id, String source) {

        Boolean validForm = true;

        // The job's open step and its converted status together pick which breadcrumb rule
        // applies.
        String current_open_step = selectedJob.getSteps().getCurrent_open_step();
        // Status is stored under the job number followed by "(currentStatus)"; a missing entry
        // reads as "", which converts to "" and matches only a rule whose status is "".
        String status =
                context.getSharedPreferences("Status", Context.MODE_PRIVATE).getString(selectedJob.getJob_number() + "(currentStatus)", "");
        String formattedStatus = convertJobStatusFromHumanReadable(status);
        ValidationRule[] validation_page_requirements = selectedForm.getValidationPageRequirements();

        if (validation_page_requirements != null) {
            for (int j = 0; j < validation_page_requirements.length; j++) {
                // In the detail branch, each rule whose page Utility.shouldValidateDetail accepts
                // triggers a full pass over every required question, so several such rules repeat
                // the same pass.
                if (source.equals("detail") && Utility.shouldValidateDetail(validation_page_requirements[j].getPage())) {
                    Panel[] panels = selectedForm.getPanels();
                    for (int p = 0; p < panels.length; p++) {
                        for (int s = 0; s < panels[p].getSection().length; s++) {
                            for (int b = 0; b < panels[p].getSection()[s].getBlocks().length; b++) {
                                if (panels[p].getSection()[s].getBlocks()[b].getBlock_type().equals("question")) {
                                    // getRequired() returns a Boolean; the null check makes an
                                    // unset flag count as not required instead of throwing on
                                    // unboxing.
                                    if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired() != null && panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired()) {
                                        String currentSection = panels[p].getSection()[s].getSectionId();
                                        SharedPreferences sp = context.getSharedPreferences(user_id, Context.MODE_PRIVATE);
                                        // The section id doubles as the preference key for how
                                        // many extra iterations were added; it reads 0 when
                                        // absent.
                                        int iterations = sp.getInt(currentSection, 0);
                                        // The bound is inclusive. With iterations 2 and question
                                        // key "q1", the loop checks "q1", "(1)q1" and "(2)q1", and
                                        // any empty value clears validForm.
                                        for(int iter = 0; iter <= iterations; iter++) {
                                            // Only the first entry of the question's key array
                                            // names the stored answer.
                                            String question = panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0];
                                            if (iter > 0) { question = "(" + iter + ")" + question; }
                                            String answer = sp.getString(question, "");
                                            if(answer.isEmpty()) {
                                                validForm = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A non-detail rule needs breadcrumb info and a page equal to source; if
                    // either is missing, the loop moves to the next rule. Each check that passes
                    // is logged.
                    if (validation_page_requirements[j].getBreadcrumbinformation() != null) {
                        Log.d("Form.java", "validateForm: 1st if ||breadcrumbInfo= " + validation_page_requirements[j].getBreadcrumbinformation());
                    } else {
                        continue;
                    }
                    if (validation_page_requirements[j].getPage().equals(source)) {
                        Log.d("Form.java", "validateForm: 2nd if ||pageRequired= " + validation_page_requirements[j].getPage() + "  ||  Source= " + source);
                    }
                    else {
                        continue;
                    }
                    // The rule's "step" must equal the job's open step and its "status" the
                    // converted status, so a rule holding "no_issues" matches a stored "No
                    // Issues". When source is "breadcrumb", a map lacking "step" or "status"
                    // throws NullPointerException here.
                    if (source.equals("breadcrumb") && validation_page_requirements[j].getBreadcrumbinformation().get("step").equals(current_open_step) && validation_page_requirements[j].getBreadcrumbinformation().get("status").equals(formattedStatus)) {
                        Panel[] panels = selectedForm.getPanels();
                        for (int p = 0; p < panels.length; p++) {
                            for (int s = 0; s < panels[p].getSection().length; s++) {
                                for (int b = 0; b < panels[p].getSection()[s].getBlocks().length; b++) {
                                    if (panels[p].getSection()[s].getBlocks()[b].getBlock_type().equals("question")) {
                                        if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired() != null && panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired()) {
                                            String currentSection = panels[p].getSection()[s].getSectionId();
                                            SharedPreferences sp = context.getSharedPreferences(user_id, Context.MODE_PRIVATE);
                                            int iterations = sp.getInt(currentSection, 0);
                                            // This is the same inclusive iteration walk as the
                                            // detail branch, except that each failing key is
                                            // logged.
                                            for(int iter = 0; iter <= iterations; iter++) {
                                                String question = panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0];
                                                if (iter > 0) {
                                                    question = "(" + iter + ")" + question;
                                                }
                                                String answer = sp.getString(question, "");
                                                if(answer.isEmpty()) {
                                                    Log.d("form validation Failed", "validateForm: failed for question key= " + question);
                                                    validForm = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The value returned is the widget scan's verdict; that scan also paints borders and shows
        // the alert.
        validForm = markBlankFieldsRedEquipment(scrollView, context);

        return validForm;
    }

    /**
     * Builds the submission JSON by string concatenation and returns it as a one-element array:
     * [{form_id, user_id, job_id, timestamp, latitude, longitude, panels:[...]}]. The key text is
     * inserted as stored, with no escaping; a plain answer is written as a JSON string.
     */
    public static String buildSubmissionEquipment(Context context, Form selectedForm, User user, Jobs.Job selectedJob, String user_id) {

        // Answers come from the per-user preferences file that the validators also read.
        SharedPreferences sp = context.getSharedPreferences(user_id, Context.MODE_PRIVATE);

        String post = "{\"form_id\":\"" + selectedForm.getFormId() + "\",";
        post += "\"user_id\":\"" + user.getUsr_obj_guid() + "\",";
        post += "\"job_id\":\"" + selectedJob.getOrd_obj_guid() + "\",";
        Date currentTime = new Date();
        // The timestamp is the device's current local time with its zone offset; Locale.US keeps
        // the digits and separators independent of the device language.
        post += "\"timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(currentTime) + "\",";

        // Coordinates are read as strings from "currentLocation" and written as JSON strings;
        // absent values become empty strings.
        SharedPreferences location_preferences = context.getSharedPreferences("currentLocation", Context.MODE_PRIVATE);
        String latitude = location_preferences.getString("latitude", "");
        String longitude = location_preferences.getString("longitude", "");

        post += "\"latitude\":\"" + latitude + "\","; post += "\"longitude\":\"" + longitude + "\",";
        // The panels array opened here is closed only inside the panel loop, after the panel where
        // p equals panels.length - 1.
        post += "\"panels\":[";
        Panel[] panels = selectedForm.getPanels();
        for (int p = 0; p < panels.length; p++) {
            post += "{";
            post += "\"panel_id\":\"" + panels[p].getPanelId() + "\",";
            post += "\"sections\":[";                                                                            // start sections

            for (int s = 0; s < panels[p].getSection().length; s++) {// loops through each section
                // The opt-in flag key is the section id followed by the form id; section "s2" of
                // form "f1" reads "s2f1".
                String sectionIterationKey = panels[p].getSection()[s].getSectionId() + selectedForm.getFormId();
                String sectionHasOptedForIterations = sp.getString(sectionIterationKey, ""); // the default will either be yes or no, it is false when it is empty
                // A section is written only when that flag is non-empty and not "true", and never
                // when it is the first section of its panel. For example, "no" includes the
                // section, while "true" or a missing flag skips it.
                if (sectionHasOptedForIterations.length() != 0 && !sectionHasOptedForIterations.equals("true") && s != 0) {
                    // The iteration count is keyed by the section id alone; with 0, the loop below
                    // runs exactly once.
                    int iterations = sp.getInt(panels[p].getSection()[s].getSectionId(), 0); // 0 is the default value
                    for (int i = 0; i <= iterations; i++) {
                        // The flag is reset on every pass and ends true only when the last pass
                        // closed its own section object.
                        linebreak = false;
                        if (i == 0) {  // starts section
                            post += "{\"section_id\":\"" + panels[p].getSection()[s].getSectionId() + "\",";
                            post += "\"iteration\":\"" + i + "\",";
                            post += "\"questions_and_answers\":[";                                               // start questions_and_answers
                        }
                        // A leading comma makes each later iteration a sibling object in the
                        // sections array; iterations 1 yields
                        // {…"iteration":"0"…},{…"iteration":"1"…}.
                        if (i != 0) {// each later iteration starts its own section entry
                            post += ",{\"section_id\":\"" + panels[p].getSection()[s].getSectionId() + "\",";
                            post += "\"iteration\":\"" + i + "\",";
                            post += "\"questions_and_answers\":[";
                        }
                        // Only question blocks produce entries; blocks of any other type add
                        // nothing.
                        for (int b = 0; b < panels[p].getSection()[s].getBlocks().length; b++) {  // loop questions
                            if (panels[p].getSection()[s].getBlocks()[b].getBlock_type().equals("question")) {  // only blocks that are question type
                                if (i > 0) { // only add the iteration string if iteration exists
                                    // A comma is added before an entry only when the text so far
                                    // ends with "}", so the first entry after "[" gets none and
                                    // skipped blocks leave no stray comma.
                                    if (post.substring(post.length() - 1).equals("}")) { post += ","; }
                                    // Later iterations read answers under "(i)" plus the first
                                    // key, such as "(2)q1", and bypass the checkbox and notes
                                    // special cases below.
                                    String answer = sp.getString("(" + i + ")" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "");
                                    // An answer containing "[" is treated as already-encoded JSON
                                    // and inserted raw; any other answer is escaped and quoted
                                    // through Gson.toJson.
                                    if (answer.contains("[")) { // if the answer has at least one array bracket
                                        post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                        post += "\"answer\":" + sp.getString("(" + i + ")" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "") + "}";
                                    } else {
                                        post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                        post += "\"answer\":" + new Gson().toJson(sp.getString("(" + i + ")" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "")) + "}";
                                    }
                                }
                                else { // default section without an iteration
                                    if (post.substring(post.length() - 1).equals("}")) { post += ","; }
                                    // A checkbox that controls a dependent section writes its
                                    // stored value between plain quotes, without Gson escaping.
                                    if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getDataType().equalsIgnoreCase("checkbox") && panels[p].getSection()[s].getBlocks()[b].getQuestion().getDependent_section() != null) {
                                        post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                        post += "\"answer\":\"" + sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "") + "\"}";
                                    } else if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getDataType().equalsIgnoreCase("textbox") && panels[p].getSection()[s].getBlocks()[b].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                                        String[] currentQuestionKey = panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey();
                                        // Arrays.toString builds the notes key, so keys {"a","b"}
                                        // read from "[a, b]".
                                        String keyArray = Arrays.toString(currentQuestionKey);
                                        String notes = sp.getString(keyArray, "");
                                        // Notes are sent only when the value under the first key
                                        // is not "yes" in any case and the notes text is
                                        // non-empty; otherwise the block writes no entry at all.
                                        if (!sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "").equalsIgnoreCase("yes")) {
                                            Gson gson = new Gson();
                                            ArrayList<String> currentQuestionKeyArray = new ArrayList<String>();
                                            for (int k = 0; k < currentQuestionKey.length; k++) {
                                                currentQuestionKeyArray.add(currentQuestionKey[k]);
                                            }
                                            // Unlike the other entries, this key field lists every
                                            // key of the question as a JSON array.
                                            String currentKeys = gson.toJson(currentQuestionKeyArray);
                                            if (!notes.equalsIgnoreCase("")) {
                                                post += "{\"key\":" + currentKeys + ",";
                                                post += "\"answer\":" + gson.toJson(notes) + "}";
                                            }
                                        }
                                    } else {
                                        // This default case uses the same raw-or-quoted rule as
                                        // the iteration branch but reads the unprefixed key.
                                        String answer = sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "");
                                        if (answer.contains("[")) { // if the answer has at least one array bracket

                                            post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                            post += "\"answer\":" + sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "") + "}";
                                        } else {
                                            post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                            post += "\"answer\":" + new Gson().toJson(sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "")) + "}";
                                        }
                                    }
                                }
                            }
                        }
                        // When iterations is above 0, every pass, including i == 0, closes its own
                        // object here. Setting the shared flag tells the code after the loop not
                        // to close again.
                        if (iterations != 0) { // ends section only if iterations does not equal default
                            linebreak = true;
                            // prevents extra comma from showing up after last question
                            if (post.substring(post.length() - 1).equals(",")) { post = post.substring(0, post.length() - 1); }
                            post += "]";
                            post += "}";
                        }
                    }
                    // With iterations 0 the single pass left its object open, so it is closed
                    // below, after any trailing comma is trimmed.
                    if (post.substring(post.length() - 1).equals(",")) { post = post.substring(0, post.length() - 1); }
                    if (!linebreak) {
                        post += "]";
                        post += "}";
                    }

                    // The separator depends on this section's position among all sections,
                    // including skipped ones.
                    if (s < panels[p].getSection().length - 1)
                    {
                        post += ",";
                    }
                }
            }
            // This removes the comma left after the last written section when later sections were
            // skipped. For example, with three sections where only section 1 is written, the text
            // ends "{…}," before this trim.
            if (post.substring(post.length() - 1).equals(",")) {
                post = post.substring(0, post.length() - 1);
            }
            // These close the sections array and the panel object.
            post += "]";
            post += "}";

            // Panels are comma-separated by position, and the panels array closes after the last
            // one.
            if (p < panels.length - 1)
            {
                post += ",";
            }

            if (p == panels.length - 1) {
                post += "]";
            }
        }

        // This closes the root object opened with "form_id".
        post += "}";

        post = "[" + post + "]";

        return post;
    }

    /**
     * Flattens scrollView into its leaf widgets and checks each one by its exact simple class
     * name, painting either an error border or the normal one. Subclasses with other simple names,
     * such as AppCompatEditText, match no case and are ignored. Returns false when any check
     * fails, and in that case shows a single alert through Utility.
     */
    private static Boolean markBlankFieldsRedEquipment(View scrollView, Context context) {
        List<View> children = getAllChildren(scrollView);
        Boolean validForm = true;
        for (int i = 0; i < children.size(); i++) {
            switch(children.get(i).getClass().getSimpleName().toString()) {
                case "EditText": {
                    EditText et = (EditText) children.get(i);
                    String editTextValue = et.getText().toString();
                    Object tag = et.getTag();
                    if (tag != null) {
                        // Whitespace-only text counts as blank. A tagged field that passes, or
                        // whose tag is not "required", gets the normal border, which clears an
                        // earlier red mark.
                        if ((editTextValue.trim().isEmpty()) && tag.toString().equals("required")) {
                            et.setBackground(context.getResources().getDrawable(R.drawable.red_dropdown_border));
                            validForm = false;
                        }
                        else {
                            et.setBackground(context.getResources().getDrawable(R.drawable.border));
                        }
                    }
                    break;
                }

                case "Button": {
                    Button btn = (Button) children.get(i);
                    Object tag = btn.getTag();
                    if (tag != null) {
                        // A required button passes only when its text reads "Signature Captured",
                        // compared without case.
                        if (tag.equals("required")) {
                            if (!btn.getText().toString().equalsIgnoreCase("Signature Captured")) {
                                btn.setBackground(context.getResources().getDrawable(R.drawable.red_button_border));
                                validForm = false;
                            } else {
                                btn.setBackground(context.getResources().getDrawable(R.drawable.button_border));
                            }
                        } else {
                            btn.setBackground(context.getResources().getDrawable(R.drawable.button_border));
                        }
                    }
                    break;
                }

                case "CheckBox": {
                    CheckBox cb = (CheckBox) children.get(i);
                    Object tag = cb.getTag();
                    if (tag != null) {
                        // Only the red mark is ever set here; a checked or untagged checkbox keeps
                        // whatever background it already had.
                        if (!cb.isChecked() && tag.equals("required")) {
                            cb.setBackground(context.getResources().getDrawable(R.drawable.red_dropdown_border));
                            validForm = false;
                        }
                    }
                    break;
                }

                // Spinners are ViewGroups, so the flattened list holds the text view inside a
                // spinner rather than the spinner itself. The code therefore inspects the text
                // view's parent instead.
                case "AppCompatTextView": {
                    AppCompatTextView atv = (AppCompatTextView) children.get(i);
                    View parent = (View)atv.getParent();
                    if ((parent.getClass().getSimpleName() != null) && parent.getTag() != null) {
                        if (parent.getClass().getSimpleName().equals("Spinner") && parent.getTag().equals("required")) {
                            Spinner spinner = (Spinner)parent;
                            // Position 0 counts as no selection. The border goes on the spinner's
                            // parent, which must be a LinearLayout or the cast throws
                            // ClassCastException.
                            if (spinner.getSelectedItemPosition() == 0) {
                                ((LinearLayout)atv.getParent().getParent()).setBackground(context.getResources().getDrawable(R.drawable.red_dropdown_border));
                                validForm = false;
                            }
                            else {
                                ((LinearLayout)atv.getParent().getParent()).setBackground(context.getResources().getDrawable(R.drawable.border));
                            }
                        }
                    }
                    break;
                }
                case "AppCompatImageView": {
                    ImageView img = (ImageView) children.get(i);
                    // A visible image passes only when it has both a drawable and a background; a
                    // hidden image is reset to the normal border and never fails.
                    if (img.getVisibility() == View.VISIBLE){
                        if( img.getDrawable()!= null && img.getBackground() != null){
                            img.setBackgroundResource(R.drawable.border);
                        }
                        else{
                            img.setBackgroundResource(R.drawable.red_dropdown_border);
                            validForm=false;
                        }
                    }
                    else
                    {
                        img.setBackgroundResource(R.drawable.border);
                    }
                    break;
                }
            }
        }

        // At most one alert is shown per scan, however many widgets failed.
        if (!validForm) {
            Utility.showAlertDialogWithMessage(context, "There was an error submitting, please review the form and fill in all blank fields.");
        }

        return validForm;
    }

    static String content;

    /**
     * Because this flag is static, one copy serves every call of both builders; each builder sets
     * it during a section's iterations and reads it right after the loop for that same section.
     */
    static boolean linebreak = false;

    static boolean noStrings;

    /**
     * Fragment-based twin of validateFormEquipment: it runs the same stored-answer pass with
     * preferences taken from the fragment's activity, then returns the result of
     * markBlankFieldsRed.
     */
    public static boolean validateForm(View scrollView, Jobs.Job selectedJob, Form selectedForm, FormFragment currentFragment, String user_id, String source, Button finalSubmit) {

        Boolean validForm = true;

        String current_open_step = selectedJob.getSteps().getCurrent_open_step();
        // getActivity() must be non-null here, so the fragment has to be attached when validation
        // runs.
        String status =
                currentFragment.getActivity().getSharedPreferences("Status", Context.MODE_PRIVATE).getString(selectedJob.getJob_number() + "(currentStatus)", "");
        String formattedStatus = convertJobStatusFromHumanReadable(status);
        ValidationRule[] validation_page_requirements = selectedForm.getValidationPageRequirements();

        if (validation_page_requirements != null) {
            for (int j = 0; j < validation_page_requirements.length; j++) {
                // The detail branch repeats its full pass for every rule that
                // Utility.shouldValidateDetail accepts.
                if (source.equals("detail") && Utility.shouldValidateDetail(validation_page_requirements[j].getPage())) {
                    Panel[] panels = selectedForm.getPanels();
                    for (int p = 0; p < panels.length; p++) {
                        for (int s = 0; s < panels[p].getSection().length; s++) {
                            for (int b = 0; b < panels[p].getSection()[s].getBlocks().length; b++) {
                                if (panels[p].getSection()[s].getBlocks()[b].getBlock_type().equals("question")) {
                                    // An unset required flag counts as not required rather than
                                    // throwing on unboxing.
                                    if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired() != null && panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired()) {
                                        String currentSection = panels[p].getSection()[s].getSectionId();
                                        SharedPreferences sp = currentFragment.getActivity().getSharedPreferences(user_id, Context.MODE_PRIVATE);
                                        // The extra-iteration count is read from the section id
                                        // key, defaulting to 0.
                                        int iterations = sp.getInt(currentSection, 0);
                                        for(int iter = 0; iter <= iterations; iter++) {
                                            String question = panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0];
                                            // Iteration n prefixes "(n)" to the first key, so
                                            // iterations 1 for "q1" checks "q1" and "(1)q1".
                                            if (iter > 0) { question = "(" + iter + ")" + question; }
                                            String answer = sp.getString(question, "");
                                            if(answer.isEmpty()) {
                                                validForm = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Rules without breadcrumb info, or whose page differs from source, are
                    // skipped.
                    if (validation_page_requirements[j].getBreadcrumbinformation() != null) {
                        Log.d("Form.java", "validateForm: 1st if ||breadcrumbInfo= " + validation_page_requirements[j].getBreadcrumbinformation());
                    } else {
                        continue;
                    }
                    if (validation_page_requirements[j].getPage().equals(source)) {
                        Log.d("Form.java", "validateForm: 2nd if ||pageRequired= " + validation_page_requirements[j].getPage() + "  ||  Source= " + source);
                    }
                    else {
                        continue;
                    }
                    // This branch applies only to the "breadcrumb" source, with step and status
                    // both matching the job; a missing map entry throws NullPointerException.
                    if (source.equals("breadcrumb") && validation_page_requirements[j].getBreadcrumbinformation().get("step").equals(current_open_step) && validation_page_requirements[j].getBreadcrumbinformation().get("status").equals(formattedStatus)) {
                        Panel[] panels = selectedForm.getPanels();
                        for (int p = 0; p < panels.length; p++) {
                            for (int s = 0; s < panels[p].getSection().length; s++) {
                                for (int b = 0; b < panels[p].getSection()[s].getBlocks().length; b++) {
                                    if (panels[p].getSection()[s].getBlocks()[b].getBlock_type().equals("question")) {
                                        if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired() != null && panels[p].getSection()[s].getBlocks()[b].getQuestion().getRequired()) {
                                            String currentSection = panels[p].getSection()[s].getSectionId();
                                            SharedPreferences sp = currentFragment.getActivity().getSharedPreferences(user_id, Context.MODE_PRIVATE);
                                            int iterations = sp.getInt(currentSection, 0);
                                            // This inclusive iteration walk logs each key whose
                                            // stored answer is empty.
                                            for(int iter = 0; iter <= iterations; iter++) {
                                                String question = panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0];
                                                if (iter > 0) {
                                                    question = "(" + iter + ")" + question;
                                                }
                                                String answer = sp.getString(question, "");
                                                if(answer.isEmpty()) {
                                                    Log.d("form validation Failed", "validateForm: failed for question key= " + question);
                                                    validForm = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The button handed on is looked up as R.id.saveFormButton inside scrollView. If it is
        // absent, findViewById returns null and a failed scan throws when it tries to re-enable
        // the button.
        validForm = markBlankFieldsRed(scrollView, currentFragment, (Button) scrollView.findViewById(R.id.saveFormButton));

        return validForm;
    }

    /**
     * Performs the same widget scan as markBlankFieldsRedEquipment, but resolves drawables through
     * the fragment's resources. When any check fails, it also re-enables finalSubmit at full
     * opacity before showing the alert.
     */
    public static boolean markBlankFieldsRed(View scrollView, FormFragment currentFragment, Button finalSubmit) {

        List<View> children = getAllChildren(scrollView);
        Boolean validForm = true;
        for (int i = 0; i < children.size(); i++) {
            switch(children.get(i).getClass().getSimpleName().toString()) {
                case "EditText": {
                    EditText et = (EditText) children.get(i);
                    String editTextValue = et.getText().toString();
                    Object tag = et.getTag();
                    if (tag != null) {
                        // Whitespace-only text is blank; a passing or non-required tagged field is
                        // reset to the normal border.
                        if ((editTextValue.trim().isEmpty()) && tag.toString().equals("required")) {
                            et.setBackground(currentFragment.getResources().getDrawable(R.drawable.red_dropdown_border));
                            validForm = false;
                        }
                        else {
                            et.setBackground(currentFragment.getResources().getDrawable(R.drawable.border));
                        }
                    }
                    break;
                }

                case "Button": {
                    Button btn = (Button) children.get(i);
                    Object tag = btn.getTag();
                    if (tag != null) {
                        if (tag.equals("required")) {
                            // A required button passes only once its text reads "Signature
                            // Captured" in any case.
                            if (!btn.getText().toString().equalsIgnoreCase("Signature Captured")) {
                                btn.setBackground(currentFragment.getResources().getDrawable(R.drawable.red_button_border));
                                validForm = false;
                            } else {
                                btn.setBackground(currentFragment.getResources().getDrawable(R.drawable.button_border));
                            }
                        } else {
                            btn.setBackground(currentFragment.getResources().getDrawable(R.drawable.button_border));
                        }
                    }
                    break;
                }

                case "CheckBox": {
                    CheckBox cb = (CheckBox) children.get(i);
                    Object tag = cb.getTag();
                    if (tag != null) {
                        // A checkbox is only ever marked red here, never reset.
                        if (!cb.isChecked() && tag.equals("required")) {
                            cb.setBackground(currentFragment.getResources().getDrawable(R.drawable.red_dropdown_border));
                            validForm = false;
                        }
                    }
                    break;
                }

                case "AppCompatTextView": {
                    AppCompatTextView atv = (AppCompatTextView) children.get(i);
                    View parent = (View)atv.getParent();
                    if ((parent.getClass().getSimpleName() != null) && parent.getTag() != null) {
                        // The text view stands in for its parent spinner, which the flattened list
                        // never contains.
                        if (parent.getClass().getSimpleName().equals("Spinner") && parent.getTag().equals("required")) {
                            Spinner spinner = (Spinner)parent;
                            // Position 0 means nothing is chosen; the spinner's parent must be a
                            // LinearLayout to receive the border.
                            if (spinner.getSelectedItemPosition() == 0) {
                                ((LinearLayout)atv.getParent().getParent()).setBackground(currentFragment.getResources().getDrawable(R.drawable.red_dropdown_border));
                                validForm = false;
                            }
                            else {
                                ((LinearLayout)atv.getParent().getParent()).setBackground(currentFragment.getResources().getDrawable(R.drawable.border));
                            }
                        }
                    }
                    break;
                }
                case "AppCompatImageView": {
                    ImageView img = (ImageView) children.get(i);
                    // A visible image needs both a drawable and a background; a hidden image is
                    // always reset to the normal border.
                    if (img.getVisibility() == View.VISIBLE){
                        if( img.getDrawable()!= null && img.getBackground() != null){
                            img.setBackgroundResource(R.drawable.border);
                        }
                        else{
                            img.setBackgroundResource(R.drawable.red_dropdown_border);
                            validForm=false;
                        }
                    }
                    else
                    {
                        img.setBackgroundResource(R.drawable.border);
                    }
                    break;
                }
            }
        }

        if (!validForm) {
            // The button is touched only on failure; on success it keeps whatever state the caller
            // gave it.
            finalSubmit.setEnabled(true);
            finalSubmit.setAlpha(1f);
            Utility.showAlertDialogWithMessage(currentFragment.getActivity(), "There was an error submitting, please review the form and fill in all blank fields.");
        }

        return validForm;
    }


    /**
     * Performs a depth-first flatten that returns only non-ViewGroup views in layout order.
     * ViewGroups, including the root, never appear in the list, and an empty group contributes
     * nothing. A single non-group view returns a list holding just itself.
     */
    private static List<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Fragment-based twin of buildSubmissionEquipment that produces the same one-element JSON
     * array, reading preferences through the fragment's activity. It differs only in which first
     * sections are written.
     */
    public static String buildSubmission(FormFragment currentFragment, Form selectedForm, User user, Jobs.Job selectedJob, String user_id) {

        SharedPreferences sp = currentFragment.getActivity().getSharedPreferences(user_id, Context.MODE_PRIVATE);

        String post = "{\"form_id\":\"" + selectedForm.getFormId() + "\",";
        post += "\"user_id\":\"" + user.getUsr_obj_guid() + "\",";
        post += "\"job_id\":\"" + selectedJob.getOrd_obj_guid() + "\",";
        Date currentTime = new Date();
        // Current local time with its zone offset, formatted under Locale.US.
        post += "\"timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(currentTime) + "\",";

        SharedPreferences location_preferences = currentFragment.getActivity().getSharedPreferences("currentLocation", Context.MODE_PRIVATE);
        String latitude = location_preferences.getString("latitude", "");
        String longitude = location_preferences.getString("longitude", "");

        // Coordinates from "currentLocation" are written as strings, empty when absent.
        post += "\"latitude\":\"" + latitude + "\","; post += "\"longitude\":\"" + longitude + "\",";
        post += "\"panels\":[";
        Panel[] panels = selectedForm.getPanels();
        for (int p = 0; p < panels.length; p++) {
            post += "{";
            post += "\"panel_id\":\"" + panels[p].getPanelId() + "\",";
            post += "\"sections\":[";                                                                            // start sections

            for (int s = 0; s < panels[p].getSection().length; s++) {// loops through each section
                // The opt-in key is the section id followed by the form id.
                String sectionIterationKey = panels[p].getSection()[s].getSectionId() + selectedForm.getFormId();
                String sectionHasOptedForIterations = sp.getString(sectionIterationKey, ""); // the default will either be yes or no, it is false when it is empty
                // Unlike the equipment builder, a first section (s == 0) is skipped only when the
                // form name equals "Product Information Form" ignoring case, so other forms write
                // it. The name is read only when s is 0, and a null name would throw
                // NullPointerException then.
                if (sectionHasOptedForIterations.length() != 0 && !sectionHasOptedForIterations.equals("true") &&
                        !(s == 0 && selectedForm.getFormName().equalsIgnoreCase("Product Information Form"))) {
                    // This count, keyed by the section id alone, sets how many extra iteration
                    // objects follow the base one.
                    int iterations = sp.getInt(panels[p].getSection()[s].getSectionId(), 0); // 0 is the default value
                    for (int i = 0; i <= iterations; i++) {
                        linebreak = false;
                        if (i == 0) {  // starts section
                            post += "{\"section_id\":\"" + panels[p].getSection()[s].getSectionId() + "\",";
                            post += "\"iteration\":\"" + i + "\",";
                            post += "\"questions_and_answers\":[";                                               // start questions_and_answers
                        }
                        // Each iteration after the first becomes a comma-separated sibling section
                        // object carrying its own "iteration" value.
                        if (i != 0) {// each later iteration starts its own section entry
                            post += ",{\"section_id\":\"" + panels[p].getSection()[s].getSectionId() + "\",";
                            post += "\"iteration\":\"" + i + "\",";
                            post += "\"questions_and_answers\":[";
                        }
                        for (int b = 0; b < panels[p].getSection()[s].getBlocks().length; b++) {  // loop questions
                            if (panels[p].getSection()[s].getBlocks()[b].getBlock_type().equals("question")) {  // only blocks that are question type
                                if (i > 0) { // only add the iteration string if iteration exists
                                    // The comma goes before an entry only when the previous entry
                                    // ended with "}".
                                    if (post.substring(post.length() - 1).equals("}")) { post += ","; }
                                    String answer = sp.getString("(" + i + ")" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "");
                                    // An answer holding "[" is inserted raw as JSON; any other
                                    // answer is quoted through Gson.
                                    if (answer.contains("[")) { // if the answer has at least one array bracket
                                        post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                        post += "\"answer\":" + sp.getString("(" + i + ")" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "") + "}";
                                    } else {
                                        post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                        post += "\"answer\":" + new Gson().toJson(sp.getString("(" + i + ")" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "")) + "}";
                                    }
                                }
                                else { // default section without an iteration
                                    if (post.substring(post.length() - 1).equals("}")) { post += ","; }
                                    // A checkbox with a dependent section writes its stored value
                                    // inside plain quotes without escaping.
                                    if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getDataType().equalsIgnoreCase("checkbox") && panels[p].getSection()[s].getBlocks()[b].getQuestion().getDependent_section() != null) {
                                        post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                        post += "\"answer\":\"" + sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "") + "\"}";
                                    } else if (panels[p].getSection()[s].getBlocks()[b].getQuestion().getDataType().equalsIgnoreCase("textbox") && panels[p].getSection()[s].getBlocks()[b].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                                        String[] currentQuestionKey = panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey();
                                        String keyArray = Arrays.toString(currentQuestionKey);
                                        // Notes are stored under the bracketed key list produced
                                        // by Arrays.toString, for example "[a, b]".
                                        String notes = sp.getString(keyArray, "");
                                        // A notes entry is skipped when the first key's value is
                                        // "yes" in any case, or when the notes text is empty.
                                        if (!sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "").equalsIgnoreCase("yes")) {
                                            Gson gson = new Gson();
                                            ArrayList<String> currentQuestionKeyArray = new ArrayList<String>();
                                            for (int k = 0; k < currentQuestionKey.length; k++) {
                                                currentQuestionKeyArray.add(currentQuestionKey[k]);
                                            }
                                            String currentKeys = gson.toJson(currentQuestionKeyArray);
                                            if (!notes.equalsIgnoreCase("")) {
                                                post += "{\"key\":" + currentKeys + ",";
                                                post += "\"answer\":" + gson.toJson(notes) + "}";
                                            }
                                        }
                                    } else {
                                        // For every other question, the answer comes from the
                                        // unprefixed first key.
                                        String answer = sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "");
                                        if (answer.contains("[")) { // if the answer has at least one array bracket

                                            post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                            post += "\"answer\":" + sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "") + "}";
                                        } else {
                                            post += "{\"key\":[\"" + panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0] + "\"],";
                                            post += "\"answer\":" + new Gson().toJson(sp.getString(panels[p].getSection()[s].getBlocks()[b].getQuestion().getKey()[0], "")) + "}";
                                        }
                                    }
                                }
                            }
                        }
                        // When iterations is above 0, each pass closes its own object and sets the
                        // shared flag, so the step after the loop adds no second close.
                        if (iterations != 0) { // ends section only if iterations does not equal default
                            linebreak = true;
                            // prevents extra comma from showing up after last question
                            if (post.substring(post.length() - 1).equals(",")) { post = post.substring(0, post.length() - 1); }
                            post += "]";
                            post += "}";
                        }
                    }
                    // With iterations 0 the object is still open here and is closed below.
                    if (post.substring(post.length() - 1).equals(",")) { post = post.substring(0, post.length() - 1); }
                    if (!linebreak) {
                        post += "]";
                        post += "}";
                    }

                    // The comma depends on the section's index, including sections that were
                    // skipped.
                    if (s < panels[p].getSection().length - 1)
                    {
                        // A comma follows each written section that is not last by index; the trim
                        // after the loop removes one left dangling by skipped sections.
                        post += ",";
                    }
                }
            }
            // This trims the comma left when the final sections of the panel were skipped.
            if (post.substring(post.length() - 1).equals(",")) {
                post = post.substring(0, post.length() - 1);
            }
            post += "]";
            post += "}";

            if (p < panels.length - 1)
            {
                post += ",";
            }

            // The panels array closes after the last panel.
            if (p == panels.length - 1) {
                post += "]";
            }
        }

        post += "}";

        // Wrapping the root object in brackets yields the array that the method returns.
        post = "[" + post + "]";

        return post;
    }
}
