package com.brimerex.installs.models.formModel;

/**
 * Gson model of a scope block: a heading over a list of items.
 */
public class Scope {

    private String heading;
    /**
     * Null, not empty, when the JSON gives no items.
     */
    private ScopeItem[] items;

    public String getHeading() {
        return heading;
    }

    public ScopeItem[] getItems() {
        return items;
    }
}
