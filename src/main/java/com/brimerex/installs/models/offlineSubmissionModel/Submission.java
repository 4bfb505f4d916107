package com.brimerex.installs.models.offlineSubmissionModel;

/**
 * One queued submission: its kind ("job_update", "form_submission") and the data string to send.
 */
public class Submission {

    private String type;
    private String data;

    public Submission(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // Unlike type, data is printed unquoted and in full.
        return "Submission{" + "type='" + type + '\'' + ", data=" + data + '}';
    }
}
