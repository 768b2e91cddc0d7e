/*
 * Builds a fixed set of ConnectionViewFragment pages up front for a FragmentPagerAdapter, each
 * created from the same code and its own page number, and hands them back by position.
 */
package com.dorsavan.relation.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorsavan.relation.fragment.ConnectionViewFragment;

/*
    상대 연락처를 보여주는 View Pager Adapter
 */
public class ConnectionViewPagerAdapter extends FragmentPagerAdapter {
    private int mPageCount;
    private Fragment[] mFragments;

    public ConnectionViewPagerAdapter(FragmentManager fm, String code, int pageCount) {
        super(fm);
        mPageCount = pageCount;
        mFragments = new Fragment[mPageCount];

        for (int i = 0; i < mPageCount; i++) {
            // Page numbers passed to the fragments start at 1, so position 0 holds page 1 and
            // position pageCount - 1 holds page pageCount.
            mFragments[i] = ConnectionViewFragment.newInstance(code, i + 1);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mPageCount;
    }
}
