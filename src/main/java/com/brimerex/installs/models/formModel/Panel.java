package com.brimerex.installs.models.formModel;

/**
 * Gson model of one form panel; JSON keys match the snake_case field names.
 */
public class Panel {

    private String panel_id;
    private String title;
    /**
     * Boxed, so a panel whose JSON has no position reads as null rather than 0.
     */
    private Integer position;
    private Section[] section;

    public String getPanelId() {
        return panel_id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getPosition() {
        return position;
    }

    public Section[] getSection() {
        return section;
    }
}
