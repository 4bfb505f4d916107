/*
 * Fills the shared step layout's status spinner with four fixed outcomes and, on submit, checks
 * the note rule before sending a Complete update through the base class.
 */
package com.brimerex.installs;

import com.brimerex.installs.models.Utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Complete: a status and a note, which every status but No Issues requires.
 */
public class JobDetailCompleteFragment extends JobDetailStepFragment {

    @Override
    protected String getStepTitle() {
        return "Complete";
    }

    @Override
    protected void initializeStep() {
        showRow(R.id.rowStepStatus);
        // The first option is the spinner's initial selection, so No Issues stands until the user
        // picks another.
        ArrayList<String> statusOptions = new ArrayList<String>(Arrays.asList(
                "No Issues", "Partial Completion", "Equipment Problem", "Equipment Returned"));
        BreadcrumbStepArrayAdapter statusAdapter = new BreadcrumbStepArrayAdapter(mContext, android.R.layout.simple_spinner_item, statusOptions);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stepStatusSpinner.setAdapter(statusAdapter);
    }

    @Override
    protected void submitStep() {
        String status = stepStatusSpinner.getSelectedItem().toString();
        String notes = etStepNote.getText().toString();
        // When the check fails, the alert is shown and nothing is sent, so the user stays on the
        // screen to add a note.
        if (Utility.validateStatusRequiresNote(status) && notes.isEmpty()) {
            Utility.showAlertDialogWithMessageResource(mContext, R.string.job_detail_breadcrumb_exception_status_msg);
            return;
        }
        // Phone and ETA do not apply to this step and are sent as empty strings.
        sendUpdate("Complete", Utility.toSnakeCase(status), "", "", notes);
    }
}
