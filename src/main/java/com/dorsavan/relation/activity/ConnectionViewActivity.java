/*
 * Shows a person's connections in a two-page ViewPager, one page per level, with previous and next
 * arrows and a title naming the person and the current level. initData reads the code and name
 * from the Intent, builds the pager, then sets the arrows and title for page 0. Page changes go
 * through onPageSelected, whether they come from a swipe or the arrows. It keeps mLevel one above
 * the page index and refreshes the arrows and title.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.ConnectionViewPagerAdapter;

public class ConnectionViewActivity extends AppCompatActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {
    private static final String TAG = "ConnectionViewActivity";

    private TextView mNavigationTitle;
    private ImageView mPreviousLevel;
    private ImageView mNextLevel;

    private ViewPager mViewPager;

    private String mCode;
    private String mName;
    /**
     * mPageCount sizes the adapter and bounds the next arrow. mLevel counts from 1 while pager
     * positions count from 0, so position 1 means level 2.
     */
    private int mPageCount = 2;
    private int mLevel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_view);

        initLayout();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previous:
                performPreviousLevel();
                break;

            case R.id.next:
                performNextLevel();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Arrow clicks only move the pager; mLevel, the icons and the title are updated here once the
     * page changes.
     */
    @Override
    public void onPageSelected(int position) {
        mLevel = position+1;
        setNavigationIcon(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Both arrows start disabled until setNavigationIcon sets them for the first page.
     */
    private void initLayout() {
        mNavigationTitle = (TextView) findViewById(R.id.navigation_title);

        mPreviousLevel = (ImageView) findViewById(R.id.previous);
        mPreviousLevel.setOnClickListener(this);
        mPreviousLevel.setEnabled(false);

        mNextLevel = (ImageView) findViewById(R.id.next);
        mNextLevel.setOnClickListener(this);
        mNextLevel.setEnabled(false);

    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.connection_view_pager);

        ConnectionViewPagerAdapter pagerAdapter = new ConnectionViewPagerAdapter(getSupportFragmentManager(), mCode, mPageCount);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Without an Intent, no pager adapter is set and both arrows stay disabled.
     */
    private void initData() {
        Intent intent = getIntent();

        if (intent != null) {
            mCode = intent.getStringExtra("code");
            mName = intent.getStringExtra("name");

            initViewPager();
            setNavigationIcon(0);
        }
    }

    /**
     * The title is the name, name_suffix, a space, the level number and the level string; for
     * level 2 the number part reads "2".
     */
    private void setNavigationTitle() {
        StringBuilder builder = new StringBuilder();
        builder.append(mName);
        builder.append(getString(R.string.name_suffix));
        builder.append(" ");
        builder.append(String.valueOf(mLevel));
        builder.append(getString(R.string.level));

        mNavigationTitle.setText(builder.toString());
    }

    /**
     * Previous is dimmed and disabled on the first page, and next on the last. With two pages,
     * position 0 enables only next and position 1 enables only previous.
     */
    private void setNavigationIcon(int position) {
        if (position == 0) {
            mPreviousLevel.setImageResource(R.drawable.btn_next_previous_dim);
            mPreviousLevel.setEnabled(false);
        } else {
            mPreviousLevel.setImageResource(R.drawable.btn_prev_nor);
            mPreviousLevel.setEnabled(true);
        }

        if (position == mPageCount - 1) {
            mNextLevel.setImageResource(R.drawable.btn_next_previous_dim);
            mNextLevel.setEnabled(false);
        } else {
            mNextLevel.setImageResource(R.drawable.btn_next_nor);
            mNextLevel.setEnabled(true);
        }

        setNavigationTitle();
    }

    /**
     * The mLevel check matches the disabled arrow, so a click on the first page moves nothing.
     */
    private void performPreviousLevel() {
        if (mLevel > 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Stops at the last page, where mLevel equals mPageCount.
     */
    private void performNextLevel() {
        if (mLevel < mPageCount) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }
}
