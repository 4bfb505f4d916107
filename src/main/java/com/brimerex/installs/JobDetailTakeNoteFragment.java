package com.brimerex.installs;

/**
 * Take Note: a note on the job's open step, sent with status "note", which keeps the step open.
 */
public class JobDetailTakeNoteFragment extends JobDetailStepFragment {

    @Override
    protected String getStepTitle() {
        return "Take Note";
    }

    @Override
    protected void initializeStep() {
        // Prefills the notes already stored for the open step, so they can be edited.
        etStepNote.setText(currentJob.getSteps().getCurrent_step_notes());
    }

    @Override
    protected void submitStep() {
        // Sent against the open step, so no step is advanced.
        sendUpdate(currentJob.getSteps().getCurrent_open_step(), "note", "", "", etStepNote.getText().toString());
    }
}
