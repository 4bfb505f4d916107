/*
 * Shows the phone and ETA rows, prefills the phone, and sends the three fields as a PreCall update
 * whose status is always no_issues.
 */
package com.brimerex.installs;

import com.brimerex.installs.models.Jobs;

/**
 * PreCall: the customer's phone number (the job's first, editable), an ETA and a note.
 */
public class JobDetailPreCallFragment extends JobDetailStepFragment {

    @Override
    protected String getStepTitle() {
        return "PreCall";
    }

    @Override
    protected void initializeStep() {
        showRow(R.id.rowStepPhone);
        showRow(R.id.rowStepEta);
        Jobs.Job.Customer.PhoneNumber[] phoneNumbers = currentJob.getCustomer().getPhone_numbers();
        // A null array or a job with no numbers leaves the phone field blank.
        if (phoneNumbers != null && phoneNumbers.length > 0) {
            etStepPhone.setText(phoneNumbers[0].getPhone_number());
        }
    }

    @Override
    protected void submitStep() {
        sendUpdate("PreCall", "no_issues", etStepPhone.getText().toString(), etStepEta.getText().toString(), etStepNote.getText().toString());
    }
}
