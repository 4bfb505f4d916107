package com.brimerex.installs.models;

import com.brimerex.installs.interfaces.JobItem;

/**
 * List row that heads a section: a bucket title in the job lists, or a store with its address in
 * the equipment pick-up list.
 */
public class JobSectionItem implements JobItem {

	private final String title;
	private final String subTitle;

	/**
	 * No subtitle; an empty string stands in.
	 */
	public JobSectionItem(String title) {
		this(title, "");
	}

	public JobSectionItem(String title, String subTitle) {
		this.title = title;
		// getSubTitle never returns null.
		this.subTitle = subTitle == null ? "" : subTitle;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
