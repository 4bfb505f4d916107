/*
 * Rebuilds a row of equal-width labels each time the step is set, colouring the current one white
 * on green and the rest slate on a transparent background.
 */
package com.brimerex.installs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The job's steps in order, PreCall, EnRoute, OnSite and Complete (and Pickup when it is the
 * step), with the current one marked.
 */
public class JobDetailBreadcrumbView extends LinearLayout {

    private static final String[] STEPS = {"PreCall", "EnRoute", "OnSite", "Complete"};

    public JobDetailBreadcrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Starting with null draws the four steps with none marked, since no name equals null.
        setCurrentStep(null);
    }

    /**
     * A step that is neither one of the four nor "Pickup" draws all four unmarked.
     */
    public void setCurrentStep(String step) {
        removeAllViews();
        for (String name : STEPS) {
            addStep(name, name.equals(step));
        }
        if ("Pickup".equals(step)) {
            addStep(step, true);
        }
    }

    private void addStep(String name, boolean current) {
        TextView stepView = new TextView(getContext());
        stepView.setText(name);
        stepView.setGravity(Gravity.CENTER);
        // These padding values are raw pixels, not density-independent units.
        stepView.setPadding(8, 8, 8, 8);
        stepView.setSelected(current);
        stepView.setTextColor(current ? Color.WHITE : getResources().getColor(R.color.installs_slate, null));
        stepView.setBackgroundColor(current ? getResources().getColor(R.color.installs_green, null) : Color.TRANSPARENT);
        // Width 0 with weight 1 splits the row evenly: quarters for the four steps, fifths when
        // Pickup is appended.
        addView(stepView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
