/*
 * Supplies the four main tab fragments in a fixed order, with tab titles taken by position from
 * the array the caller passes. The fragments are created up front. The array is then overwritten
 * with whatever instantiateItem returns, so later lookups by position reach the fragments actually
 * on screen.
 */
package com.dorsavan.relation.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dorsavan.relation.fragment.ConnectionsFragment;
import com.dorsavan.relation.fragment.ContactsFragment;
import com.dorsavan.relation.fragment.RoomListFragment;
import com.dorsavan.relation.fragment.WeddingListFragment;

/*
    메인 화면 4개 탭(인맥, 대화, 연락처, 결혼) View Pager Adapter
 */
public class RelationViewPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] mFragments;
    private String[] mTabTitles;

    /**
     * tabTitles needs at least four entries, because getPageTitle indexes it with the same
     * positions as the fragment array.
     */
    public RelationViewPagerAdapter(FragmentManager fm, String[] tabTitles) {
        super(fm);
        mTabTitles = tabTitles;
        mFragments = new Fragment[] {
                new ConnectionsFragment(),
                new RoomListFragment(),
                new ContactsFragment(),
                new WeddingListFragment()
        };
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
        // position yet.
        return mFragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A recreated activity gets back the fragments the FragmentManager restored, so keep those.
        mFragments[position] = (Fragment) super.instantiateItem(container, position);
        return mFragments[position];
    }

    @Override
    public int getCount() {
        // The count comes from the fragment array, not from the titles.
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTitles[position];
    }
}
