package com.brimerex.installs.models.formModel;

/**
 * Gson model of one section of a panel; JSON keys match the snake_case field names.
 */
public class Section {

    private String section_id;
    /**
     * Primitive, so a missing is_repeatable reads as false, while a missing hidden stays null.
     */
    private boolean is_repeatable;
    private Boolean hidden;
    private Integer position;
    private Block[] blocks;

    public String getSectionId() {
        return section_id;
    }

    public boolean getIsRepeatable() {
        return is_repeatable;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public Integer getPosition() {
        return position;
    }

    public Block[] getBlocks() {
        return blocks;
    }
}
