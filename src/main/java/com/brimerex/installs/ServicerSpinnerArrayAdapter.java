package com.brimerex.installs;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brimerex.installs.models.User;

import java.util.List;

/**
 * Spinner adapter for technicians; each row shows the servicer's formatted name.
 */
public class ServicerSpinnerArrayAdapter extends ArrayAdapter<User.Servicer> {

    /**
     * Rows show each servicer's toString(). As ArrayAdapter requires, resource must be a layout
     * whose root is a TextView.
     */
    public ServicerSpinnerArrayAdapter(Context context, int resource, List<User.Servicer> servicers) {
        super(context, resource, servicers);
    }
}
