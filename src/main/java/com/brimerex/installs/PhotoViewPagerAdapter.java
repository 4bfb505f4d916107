package com.brimerex.installs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.io.File;
import java.util.List;

/**
 * Pages of a job's photos, each a PhotoDetailFragment. It reads the live photo list, so a
 * notifyDataSetChanged after a photo is added or removed redraws the pages.
 */
public class PhotoViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<File> photos;

    /**
     * count is the number of photos at the start; the pages follow the list itself.
     */
    public PhotoViewPagerAdapter(FragmentManager fm, int count, List<File> photos) {
        super(fm);
        this.photos = photos;
    }

    @Override
    public Fragment getItem(int position) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle args = new Bundle();
        // Only the path is handed over; the page loads the file itself.
        args.putString(JobDetailFragment.PHOTO_FILE_BUNDLE_KEY, photos.get(position).getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, so a removed photo's page does not linger
        // at an old position.
        return POSITION_NONE;
    }
}
