package com.brimerex.installs;

import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Date;

/**
 * The calendar inside CalendarDetailFragment. A tapped date becomes the parent's date and its jobs
 * are listed. Caldroid draws day marks only on refreshView(); a day's text colour is set after its
 * background, so the calendar is redrawn then and marks set after it is shown are drawn at once.
 */
public class CustomCaldroidFragment extends CaldroidFragment {

    public CustomCaldroidFragment() {
        setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // This works only when nested in a CalendarDetailFragment; under any other parent
                // the cast throws.
                CalendarDetailFragment parent = (CalendarDetailFragment) getParentFragment();
                // The parent's date is set before its views are refilled, so the refill and later
                // reads use the tapped day.
                parent.date = date;
                parent.populateCalendarAndListViews(parent.getSelectedTechnician(), parent.formatter.format(date));
            }
        });
    }

    @Override
    public void setTextColorForDate(int textColorRes, Date date) {
        super.setTextColorForDate(textColorRes, date);
        refreshView();
    }
}
