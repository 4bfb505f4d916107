/*
 * Adapts a flat list of section and job items for the job list, holding the full list and the
 * currently shown subset. getCount, getItem and getView all read the subset. The filter replaces
 * it with a new list built from the full one, so clearing the search brings back every row.
 */
package com.brimerex.installs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.brimerex.installs.interfaces.JobItem;
import com.brimerex.installs.models.JobEntryItem;
import com.brimerex.installs.models.JobSectionItem;
import com.brimerex.installs.models.Jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Job list rows: a section header, a job, or the "no jobs" row under an empty section. The search
 * filter matches job number, customer name and client name, and keeps the headers.
 */
public class JobsArrayAdapter extends ArrayAdapter<JobItem> {

    /** The filter type of the list that built these rows. */
    public int bucket;
    /**
     * The list given at construction; the filter reads it and never changes it.
     */
    private final List<JobItem> jobItems;
    private List<JobItem> shownItems;

    public JobsArrayAdapter(Context context, int resource, List<JobItem> jobItems) {
        super(context, resource, jobItems);
        this.jobItems = jobItems;
        // Until a filter has run, the shown list is the full list itself.
        this.shownItems = jobItems;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public JobItem getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled across kinds, so each bind sets the visibility of all three parts
        // rather than only the one it shows.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.job_listitem, parent, false);
        JobItem item = getItem(position);
        Jobs.Job job = item.isSection() ? null : ((JobEntryItem) item).getJob();
        TextView sectionTitle = (TextView) row.findViewById(R.id.sectionTitle);
        sectionTitle.setVisibility(item.isSection() ? View.VISIBLE : View.GONE);
        // An entry item with no job is the "no jobs" row, and only its label is visible.
        row.findViewById(R.id.noJobsLabel).setVisibility(!item.isSection() && job == null ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.jobContainer).setVisibility(job != null ? View.VISIBLE : View.GONE);
        if (item.isSection()) {
            sectionTitle.setText(((JobSectionItem) item).getTitle());
        } else if (job != null) {
            ((TextView) row.findViewById(R.id.jobNumber)).setText(job.getJob_number());
            ((TextView) row.findViewById(R.id.customerNameContent)).setText(job.getCustomer().getFormattedName());
            ((TextView) row.findViewById(R.id.clientNameContent)).setText(job.getFormattedClientName());
            ((TextView) row.findViewById(R.id.jobAppointmentContent)).setText(job.getAppointment().getFormattedWindowToDisplay());
        }
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or blank query becomes "" and keeps every item; matching ignores case
                // under Locale.US.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.US);
                List<JobItem> matches = new ArrayList<>();
                for (JobItem item : jobItems) {
                    Jobs.Job job = item.isSection() ? null : ((JobEntryItem) item).getJob();
                    // Headers are kept for every query, so a search can leave a header with
                    // nothing under it. The three fields are joined with spaces, so a query may
                    // span them: job "1042" for customer "Jo Smith" gives "1042 jo smith ...",
                    // which contains "42 jo". Entries without a job are dropped whenever the query
                    // is not empty.
                    if (query.isEmpty() || item.isSection() || (job != null && (job.getJob_number() + " "
                            + job.getCustomer().getFormattedName() + " " + job.getFormattedClientName())
                            .toLowerCase(Locale.US).contains(query))) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers this on the main thread, where the shown list is swapped and the
                // view redrawn.
                shownItems = (List<JobItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
