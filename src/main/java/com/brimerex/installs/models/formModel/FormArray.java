/*
 * A list of Form objects that also carries one separate Form field, mapped from a JSON key named
 * form.
 */
package com.brimerex.installs.models.formModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FormArray extends ArrayList<Form> {

    @SerializedName("form")
    @Expose
    private Form form;

    /**
     * Same as get(index), so it throws IndexOutOfBoundsException outside 0 to size() minus 1.
     */
    public Form getInnerForm(int index){
        return super.get(index);
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }



}
