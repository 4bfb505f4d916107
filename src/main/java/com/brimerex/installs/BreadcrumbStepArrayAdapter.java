/*
 * Renders each string of a list as its own row, inflating the breadcrumb step status layout and
 * writing the string into that layout's text view.
 */
package com.brimerex.installs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BreadcrumbStepArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Same list handed to the superclass; getView reads rows straight from it by position.
     */
    private List<String> breadcrumbStepStatusList;

    public BreadcrumbStepArrayAdapter(Context context, int textViewResourceId, List<String> breadcrumbStepStatusList) {
        super(context, textViewResourceId, breadcrumbStepStatusList);
        this.context = context;
        this.breadcrumbStepStatusList = breadcrumbStepStatusList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String breadcrumbStepStatus = breadcrumbStepStatusList.get(position);
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // A fresh row is inflated on every call, so convertView is never reused, and the null
        // parent means the layout's root parameters are not resolved against the list.
        View breadcrumbStepStatusLayout = inflater.inflate(R.layout.breadcrumb_step_status_spinner_layout, null);
        TextView breadcrumbStepStatusTV = (TextView) breadcrumbStepStatusLayout.findViewById(R.id.tvBreadcrumbStepStatusContent);
        breadcrumbStepStatusTV.setText(breadcrumbStepStatus);
        return breadcrumbStepStatusLayout;
    }



}
