/*
 * Pairs a page name with a required flag and an untyped breadcrumb map, through plain getters and
 * setters.
 */
package com.brimerex.installs.models.formModel;

import java.util.HashMap;

public class ValidationRule {

    private String page;
    private Boolean required;
    /**
     * Raw HashMap, so keys and values come back as Object.
     */
    private HashMap breadcrumb_information;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public Boolean getRequired() {
        return required;
    }


    /**
     * Stores the Boolean as given, so null is accepted and leaves the rule with no required value.
     */
    public void setRequired(Boolean set) {
        this.required = set;
    }

    /**
     * The accessor name drops the underscore, so bean-style tools see a property named
     * breadcrumbinformation while the field keeps breadcrumb_information.
     */
    public HashMap getBreadcrumbinformation() {
        return breadcrumb_information;
    }

    public void setBreadcrumbinformation(HashMap breadcrumb_information) {
        this.breadcrumb_information = breadcrumb_information;
    }


    @Override
    public String toString() {
        return "ValidationRule{" +
                "page='" + page + '\'' +
                ", required=" + required +
                ", breadcrumbinformation=" + breadcrumb_information +
                '}';
    }


}
