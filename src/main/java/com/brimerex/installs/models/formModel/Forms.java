/*
 * Top-level response shape: a success flag plus a list of FormArray lists, each holding Form
 * objects. fromGson builds this tree from a JSON string and toGson writes it back, with each call
 * creating a fresh Gson instance.
 */
package com.brimerex.installs.models.formModel;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Forms {
    @SerializedName("success")
    @Expose
    private Boolean success;



    @SerializedName("forms")
    @Expose
    private ArrayList<FormArray> forms;



    public ArrayList<FormArray> getForms() {
        return forms;
    }

    public void setForms(ArrayList<FormArray> forms) {
        this.forms = forms;
    }


    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "Forms{" +
                "success=" + success +
                ", forms=" + forms +
                '}';
    }




    /**
     * Gson skips null fields by default, so an unset success or forms is left out of the output.
     */
    public String toGson(){
        return new Gson().toJson(this);
    }
    /**
     * Gson returns null for a null or empty string and throws JsonSyntaxException for malformed
     * JSON.
     */
    public static Forms fromGson(String jsonString){
        return new Gson().fromJson(jsonString, Forms.class);
    }
}
