/*
 * Wraps a single Jobs.Job as a JobItem that always reports itself as a non-section entry; the
 * no-argument constructor leaves job null.
 */
package com.brimerex.installs.models;

import com.brimerex.installs.interfaces.JobItem;

public class JobEntryItem implements JobItem {

	public Jobs.Job job = null;

	public JobEntryItem() {}

	public JobEntryItem(Jobs.Job job) {
		this.job = job;
	}

	public Jobs.Job getJob() {
		return job;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
