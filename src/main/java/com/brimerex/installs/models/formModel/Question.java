/*
 * Describes one input on a form: its data type, prompt text, key array, required, hidden and
 * default-checked flags, numeric min and max bounds, and a list of untyped option maps. Arrays of
 * statements, depending questions and dependent sections link it to other parts of the form.
 * Accessors store and return arrays and maps as given, without copying or checking them, and min
 * and max have getters only.
 */
package com.brimerex.installs.models.formModel;

import java.util.Arrays;
import java.util.HashMap;

public  class Question{

    private String data_type;
    private String prompt;
    private String[] key;
    /**
     * Boxed Booleans may be null; unboxing one, as in if (getRequired()), then throws
     * NullPointerException.
     */
    private Boolean required;
    private Boolean default_checked;
    /**
     * Primitive int, so an unset max or min reads as 0, and callers cannot tell absent from zero.
     */
    private int max;
    private int min;
    /**
     * Each option is a raw HashMap, so its keys and values come back as Object and need casts.
     */
    private HashMap[] options;
    /**
     * Singular field name, exposed as getStatements and setStatements.
     */
    private Statements[] statement;
    private Depending_Questions[] depending_questions;
    private Dependent_section[] dependent_section;
    private Boolean hidden;

    public Dependent_section[] getDependent_section(){
        return dependent_section;
    }

    public void setDependent_section(Dependent_section[] dependent_section) {
        this.dependent_section = dependent_section;
    }

    public Depending_Questions[] getDepending_questions(){
        return depending_questions;
    }

    public void setDepending_questions(Depending_Questions[] depending_questions) {
        this.depending_questions = depending_questions;
    }


    public HashMap[] getOptions() {
        return options;
    }

    public void setOptions(HashMap[] options) {
        this.options = options;
    }

    public String getDataType() {
        return data_type;
    }

    public void setDataType(String data_type) {
        this.data_type = data_type;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String[] getKey() {
        return key;
    }

    public void setKey(String[] key) {
        this.key = key;
    }


    public Boolean getDefault_checked() {
         return default_checked;
    }

    public void setDefault_checked(Boolean default_checked) {
        this.default_checked = default_checked;
    }

    public Boolean getRequired() {
         return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    /**
     * There is no setter for min or max, so neither is assigned anywhere in this class and both
     * stay 0 unless filled from outside.
     */
    public int getMin(){
        return min;
    }

    public int getMax(){
        return max;
    }

    public Boolean getHidden() {
         return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Statements[] getStatements() {
        return statement;
    }

    public void setStatements(Statements[] statement) {
        this.statement = statement;
    }



    /**
     * Only statement is printed element by element; key and dependent_section print as array
     * identity strings, and options and depending_questions are left out.
     */
    @Override
    public String toString() {
        return "Question{" +
                "dependent_section='" + dependent_section + '\'' +
                "data_type='" + data_type + '\'' +
                ", prompt='" + prompt + '\'' +
                ", key='" + key + '\'' +
                ", required=" + required +
                ", min=" + min +
                ", max=" + max +
                ", hidden=" + hidden +
                ", default_checked=" + default_checked +
                ", statements=" + Arrays.toString(statement) +
                '}';
    }


}
