package com.brimerex.installs.models.formModel;

/**
 * Gson model of the question that depends on another question's answer.
 */
public class Depending_Questions {

    /**
     * An array, so one question can carry several keys, e.g. ["notes","technician_notes"]; null if
     * the JSON leaves it out.
     */
    private String[] key;

    public String[] getKey() {
        return key;
    }
}
