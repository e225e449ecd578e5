package com.belsadex.sujithaparna.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.belsadex.sujithaparna.fragments.AboutUsFragment;
import com.belsadex.sujithaparna.fragments.ImageViewerFragment;
import com.belsadex.sujithaparna.models.MediaItem;
import com.belsadex.sujithaparna.utils.AppUtils;
import com.belsadex.sujithaparna.utils.Logger;

import java.util.ArrayList;

/**
 * Pager over count pages: the last page (count - 1) is always AboutUsFragment, and each earlier
 * page is an ImageViewerFragment for the MediaItem at the same index.
 */
public class HomePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private int count;
    Bundle fragmentArgs = new Bundle();

    public HomePagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Example: count 5 gives image pages for items 0–3 and the about page at position 4, so
        // items must hold at least count - 1 entries before paging starts.
        Logger.log("HomePageAdapter", "position::" + position);
        // The last page is the about page, all others show an item
        if(position == (count - 1)){
            fragment = new AboutUsFragment();
        }else{
            fragment = new ImageViewerFragment();
            // A new Bundle for each page keeps one fragment's arguments from being changed by a
            // later getItem call.
            fragmentArgs = new Bundle();
            fragmentArgs.putInt(AppUtils.viewPagerPositionKey, position);
            fragmentArgs.putParcelable(AppUtils.SELECTED_PHOTO, items.get(position));
            fragment.setArguments(fragmentArgs);
        }
        return fragment;
    }


    /**
     * Replaces the list reference but does not call notifyDataSetChanged, so pages already built
     * keep their old arguments.
     */
    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return count;
    }
}
