/*
 * Gives a ViewPager the fragments of a caller-supplied list: page n is list entry n, and the page
 * count is the list's size.
 */
package com.quavinor.digicode.install.data;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of menu tiles.
 */
public class BoxMenuPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is held by reference, not copied, so changing it outside changes what getItem and
     * getCount report.
     */
    private final List<Fragment> fragments;

    public BoxMenuPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
