/*
 * Wraps a list of Submission records so the whole set can be written to a JSON string with Gson
 * and read back from one.
 */
package com.brimerex.installs.models.offlineSubmissionModel;

import com.google.gson.Gson;

import java.util.ArrayList;

public class OfflineSubmission {

    private ArrayList<Submission> submissions;

    /**
     * Raw ArrayList return type, so callers get Object elements and must cast each one to
     * Submission.
     */
    public ArrayList getSubmissions(){
        return submissions;
    }
    public void setSubmissions(ArrayList submissions){
        this.submissions = submissions;
    }


    @Override
    public String toString() {
        return "OfflineSubmission{" +
                "submissions=" + submissions +
                '}';
    }

    public String toGson(){
        return new Gson().toJson(this);
    }
    /**
     * Gson fills submissions through its declared ArrayList<Submission> type, so the elements come
     * back as Submission objects.
     */
    public static OfflineSubmission fromGson(String jsonString){
        return new Gson().fromJson(jsonString, OfflineSubmission.class);
    }

}
