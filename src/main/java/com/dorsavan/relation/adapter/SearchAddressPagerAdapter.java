/*
 * Supplies the two pages of an address search tab view, the old-address and new-address fragments,
 * with tab titles supplied from outside through setTabTags.
 */
package com.dorsavan.relation.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorsavan.relation.fragment.NewAddressFragment;
import com.dorsavan.relation.fragment.OldAddressFragment;

/**
 * Adapter used for search address tab view(old map, new map).
 */
public class SearchAddressPagerAdapter extends FragmentPagerAdapter {

    public static final int SEARCH_ADDRESS_FRAGMENT_COUNT = 2;
    public static final int OLD_ADDRESS = 0;
    public static final int NEW_ADDRESS = 1;

    /**
     * Both fragments are created once in the constructor and indexed by OLD_ADDRESS and
     * NEW_ADDRESS. getItem returns these same instances rather than new ones.
     */
    private Fragment[] mFragments = new Fragment[SEARCH_ADDRESS_FRAGMENT_COUNT];
    private String[] mTabTags;

    public SearchAddressPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragments[OLD_ADDRESS] = new OldAddressFragment();
        mFragments[NEW_ADDRESS] = new NewAddressFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than OLD_ADDRESS and NEW_ADDRESS return null.
        Fragment fragment = null;
        switch (position) {
            case OLD_ADDRESS:
                fragment = mFragments[OLD_ADDRESS];
                break;
            case NEW_ADDRESS:
                fragment = mFragments[NEW_ADDRESS];
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return SEARCH_ADDRESS_FRAGMENT_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // setTabTags must be called with at least SEARCH_ADDRESS_FRAGMENT_COUNT titles before
        // titles are requested. Otherwise this throws on the null array or on an index out of
        // range.
        return mTabTags[position];
    }

    public void setTabTags(String[] tabTags) {
        mTabTags = tabTags;
    }
}
