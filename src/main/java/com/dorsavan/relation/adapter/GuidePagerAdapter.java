/*
 * Shows one inflated text page per entry of the guide_pages string array. The page count is the
 * array length; each page view is added to the container when created and removed when destroyed,
 * and the view itself is the key object the pager tracks.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsavan.relation.R;

/*
    가이드 화면 Pager Adapter (페이지마다 안내 문구 한 개)
 */
public class GuidePagerAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private String[] mPages;

    public GuidePagerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // Read once here, so the number of pages stays fixed for the adapter's life.
        mPages = context.getResources().getStringArray(R.array.guide_pages);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = (TextView) mInflater.inflate(R.layout.guide_page_item, container, false);
        page.setText(mPages[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the very view it added, so the key object and
        // the page view are the same.
        return view == object;
    }
}
