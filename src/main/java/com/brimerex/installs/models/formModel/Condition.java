/*
 * Carries a condition made of a section id, an expected answer, a key array, a match type and a
 * panel id. No setters are declared, so fields stay null unless something outside this class fills
 * them.
 */
package com.brimerex.installs.models.formModel;

import java.util.Arrays;

public class Condition {

    private String section_id;
    private String answer;
    private String[] key;
    private String match_type;
    private String panel_id;


    public String getSectionId(){
        return section_id;
    }

    public String getAnswer() {
        return answer;
    }

    public String getMatch_type() {
        return match_type;
    }

    public String getPanel_id() {
        return panel_id;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show up in this object.
     */
    public String[] getKey() {
        return key;
    }

    /**
     * Arrays.toString prints key element by element; a null key prints as null.
     */
    @Override
    public String toString() {
        return "Section{" + ", section_id='" + section_id + '\'' +
                ", answer=" + answer + ", key='" + Arrays.toString(key) + '\'' + ", match_type=" + match_type + ", panel_id=" + panel_id +
                '}';
    }


}
