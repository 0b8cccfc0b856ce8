/*
 * Pages the tutorial fragments with exactly the behaviour of BoxMenuPagerAdapter, which it extends
 * unchanged.
 */
package com.quavinor.digicode.install.data;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pager adapter over the tutorial pages.
 */
public class TutoPagerAdapter extends BoxMenuPagerAdapter {

    public TutoPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }
}
