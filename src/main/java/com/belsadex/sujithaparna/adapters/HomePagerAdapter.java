package com.belsadex.sujithaparna.adapters;

import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.r;

import com.belsadex.sujithaparna.fragments.AboutUsFragment;
import com.belsadex.sujithaparna.fragments.ImageViewerFragment;
import com.belsadex.sujithaparna.models.MediaItem;
import com.belsadex.sujithaparna.utils.AppUtils;
import com.belsadex.sujithaparna.utils.Logger;

import java.util.ArrayList;

public class HomePagerAdapter extends r {

    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private int count;
    Bundle fragmentArgs = new Bundle();

    public HomePagerAdapter(m fm, int count) {
        super(fm);
        this.count = count;
        items = items;
    }

    @Override
    public h a(int position) {
        h fragment = null;
        Logger.log("HomePageAdapter", "position::" + position);
        // The last page is the about page, all others show an item
        if(position == (count - 1)){
            fragment = new AboutUsFragment();
        }else{
            fragment = new ImageViewerFragment();
            fragmentArgs = new Bundle();
            fragmentArgs.putInt(AppUtils.EXTRA_POSITION, position);
            fragmentArgs.putParcelable(AppUtils.EXTRA_ITEM, items.get(position));
            fragment.b(fragmentArgs);
        }
        return fragment;
    }


    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }

    @Override
    public int b() {
        return count;
    }
}
