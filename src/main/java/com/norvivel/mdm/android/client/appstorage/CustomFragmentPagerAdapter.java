/*
 * Pager adapter over an ordered list of PageItems, one page each. A RELATIVE page becomes a
 * recommendation fragment; any other kind becomes a grid fragment fed the page's app list.
 */
package com.norvivel.mdm.android.client.appstorage;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvivel.mdm.android.client.appstorage.entity.PageItem;

import java.util.ArrayList;

public class CustomFragmentPagerAdapter
    extends FragmentPagerAdapter
{
    /**
     * Pages in the order addItem was called; position i in the pager is index i here.
     */
    private final ArrayList<PageItem> mList = new ArrayList<>();

    public CustomFragmentPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    /**
     * Builds a new fragment for each call; for grid pages the app list travels in the arguments
     * under "list", the key GridViewFragment reads back.
     */
    @Override
    public Fragment getItem(int i) {

        final PageItem pageItem = mList.get(i);

        if (PageItem.RELATIVE == pageItem.fragmentKind) {
            return new RecommendFragment();
        } else {
            final GridViewFragment fragment = new GridViewFragment();
            final Bundle arguments = new Bundle();
            arguments.putSerializable("list", pageItem.appList);

            fragment.setArguments(arguments);

            return fragment;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mList.get(position).title;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Observers are not notified, so pages are expected to be added before a pager uses this
     * adapter, or notifyDataSetChanged must follow.
     */
    public void addItem(final PageItem pageItem) {
        mList.add(pageItem);
    }
}
