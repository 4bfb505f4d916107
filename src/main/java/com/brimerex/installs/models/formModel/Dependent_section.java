package com.brimerex.installs.models.formModel;

/**
 * Gson model of the section that a question's answer shows or hides.
 */
public class Dependent_section {

    /**
     * The section this answer shows or hides, named by its section id.
     */
    private String section_id;
    private String answer;

    public String getSection_id() {
        return section_id;
    }

    public String getAnswer() {
        return answer;
    }
}
