/*
 * Hands a view pager the three main-screen fragments, creating a fresh fragment each time
 * FragmentPagerAdapter asks getItem for a position.
 */
package com.pelvalin.taxi.client.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvalin.taxi.client.controller.FreeOrdersFragment;
import com.pelvalin.taxi.client.controller.MessagesFragment;
import com.pelvalin.taxi.client.controller.MyOrdersFragment;

/**
 * Pages of the main screen, in tab order: free orders, my orders, messages.
 */
public class MainTabPagerAdapter extends FragmentPagerAdapter {

    public MainTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FreeOrdersFragment();
            case 1:
                return new MyOrdersFragment();
            // Every position other than 0 and 1 lands here, so getCount's 3 is what keeps
            // positions 0 to 2 on distinct pages.
            default:
                return new MessagesFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
