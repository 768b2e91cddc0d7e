/*
 * Runs a paged guide with a row of dots that marks the current page and is rebuilt on every page
 * change. Closing it checks a preference flag. On the first close the flag is set and
 * RelationActivity is started; later closes only finish this activity.
 */
package com.dorsavan.relation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.GuidePagerAdapter;
import com.dorsavan.relation.content.Constants;

public class GuideActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener,
                   View.OnClickListener {
    private static final String TAG = "GuideActivity";

    private GuidePagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        initLayout();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        initDotPanel(mPagerAdapter.getCount(), position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_image:
                performFinish();
                break;
            default:
                break;
        }
    }

    private void initLayout() {
        ImageView closeImage = (ImageView) findViewById(R.id.close_image);
        closeImage.setOnClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        mPagerAdapter = new GuidePagerAdapter(this);
        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // Marks page 0 at start; after that, onPageSelected redraws the dots.
        initDotPanel(mPagerAdapter.getCount(), 0);
    }

    /**
     * Removes all dots and adds count new ones each time, so the panel matches the adapter's page
     * count; for example, with 4 pages and position 2, the third dot gets the selected drawable.
     */
    private void initDotPanel(int count, int position) {
        LinearLayout dotPanelLayout = (LinearLayout) findViewById(R.id.dot_panel);
        dotPanelLayout.removeAllViews();

        for (int i = 0; i < count; i++) {
            ImageView dotImageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);

            params.width = (int) getResources().getDimension(R.dimen.guide_dot_width);
            params.height = (int) getResources().getDimension(R.dimen.guide_dot_height);

            if (i == position) {
                dotImageView.setImageResource(R.drawable.guide_dot_selected);
            } else {
                dotImageView.setImageResource(R.drawable.guide_dot_normal);
            }

            dotPanelLayout.addView(dotImageView, params);
        }
    }

    /**
     * The flag reads false until the first close. That close saves it as true with apply and opens
     * RelationActivity; once the flag is set, closing only finishes.
     */
    private void performFinish() {
        SharedPreferences pref = getSharedPreferences(Constants.PREFS_GUIDE,
                Activity.MODE_PRIVATE);

        boolean isGuideView = pref.getBoolean(Constants.KEY_GUIDE, false);
        if (isGuideView) {
            finish();
        } else {
            SharedPreferences prefs = getSharedPreferences(Constants.PREFS_GUIDE,
                    Activity.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Constants.KEY_GUIDE, true);
            editor.apply();

            Intent intent = new Intent(GuideActivity.this, RelationActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
