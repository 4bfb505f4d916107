package com.brimerex.installs.models.formModel;

import java.util.HashMap;

/**
 * Gson model of one scope item: its text, the word ranges to format, and its sub-items.
 */
public class ScopeItem {

    private String content;
    /**
     * Raw maps, so Gson reads the range numbers as Double, e.g. 3 comes back as 3.0.
     */
    private HashMap[] formatting;
    /**
     * Same type as the item, so sub-items can nest to any depth.
     */
    private ScopeItem[] items;

    public String getContent() {
        return content;
    }

    public HashMap[] getFormatting() {
        return formatting;
    }

    public ScopeItem[] getItems() {
        return items;
    }
}
