/*
 * Hosts a two-page tabbed ViewPager, with one address fragment per page, and returns whichever
 * address a page picks. The pages control the toolbar search item through setActionSearch. The
 * activity stores the wanted visibility in mIsActionSearch, so a call made before
 * onCreateOptionsMenu still takes effect once the menu exists. A tap on the search item is routed
 * to performSearch of the fragment on the current page, and a page change hides the item until the
 * newly shown fragment sets it again. A fragment ends the flow by calling performSelectAddress.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.SearchAddressPagerAdapter;
import com.dorsavan.relation.fragment.NewAddressFragment;
import com.dorsavan.relation.fragment.OldAddressFragment;
import com.dorsavan.relation.model.Address;
import com.dorsavan.relation.util.Log;

/**
 * Address search with two tabs (old lot-number address, new road-name address). The chosen
 * Address goes back to the caller as the Serializable extra "address" with RESULT_OK.
 */
public class SearchAddressActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "SearchAddressActivity";

    private ViewPager mViewPager;
    /**
     * Assigned only in onAttachFragment, never from the adapter; the search and page callbacks
     * call into it through this field.
     */
    private OldAddressFragment mOldAddressFragment;
    private NewAddressFragment mNewAddressFragment;
    /**
     * Null until onCreateOptionsMenu runs, which is why setActionSearch checks it before touching
     * the item.
     */
    private Menu mMenu;
    /**
     * Last visibility requested for the search item, replayed when the menu is created.
     */
    private boolean mIsActionSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        setupToolbar();
        initLayout();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The pages in use: the adapter's own, or after recreation the ones the FragmentManager
        // restored.
        if (fragment instanceof OldAddressFragment) {
            mOldAddressFragment = (OldAddressFragment) fragment;
        } else if (fragment instanceof NewAddressFragment) {
            mNewAddressFragment = (NewAddressFragment) fragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_connection, menu);
        mMenu = menu;
        // The fragments may have set the search state before the menu existed.
        setActionSearch(mIsActionSearch);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                // The current pager position picks the fragment; any position other than
                // OLD_ADDRESS goes to the new-address page.
                if (mViewPager.getCurrentItem() == SearchAddressPagerAdapter.OLD_ADDRESS) {
                    mOldAddressFragment.performSearch();
                } else {
                    mNewAddressFragment.performSearch();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The search action follows the text (and region) of the page now shown.
        setActionSearch(false);
        if (position == SearchAddressPagerAdapter.OLD_ADDRESS) {
            mOldAddressFragment.setActionSearch();
        } else {
            mNewAddressFragment.setActionSearch();
        }
    }

    /**
     * Called by the fragments as well as by this activity; it stores the state first so it
     * outlives a missing menu, then toggles the item only if the menu already exists.
     */
    public void setActionSearch(boolean isActionSearch) {
        mIsActionSearch = isActionSearch;
        if (mMenu != null) {
            mMenu.findItem(R.id.action_search).setVisible(isActionSearch);
        }
    }

    /**
     * Called by a page once the user picks an address: logs it, puts it in a result Intent with
     * RESULT_OK, and closes the activity so the caller receives it in onActivityResult.
     */
    public void performSelectAddress(Address address) {
        Log.i(TAG, "Selected address: " + address.mAddress);

        Intent intent = new Intent();
        intent.putExtra("address", address);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Installs the layout's Toolbar as the action bar and shows the back image as the up button,
     * which onOptionsItemSelected handles under android.R.id.home by finishing.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        SearchAddressPagerAdapter pagerAdapter = new SearchAddressPagerAdapter(getSupportFragmentManager());
        // The tab titles must be set before the TabLayout asks for them.
        pagerAdapter.setTabTags(getResources().getStringArray(R.array.search_address_tab_tags));
        mViewPager.setAdapter(pagerAdapter);
        // Page changes come back to onPageSelected, which hands the search item to the page now
        // shown.
        mViewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Builds one tab per adapter page, using the titles the adapter was given above.
        tabLayout.setupWithViewPager(mViewPager);
    }
}
