/*
 * Shows one DetailInfoItem as a title and content pair by copying its two strings into TextViews
 * found by id among this view's children.
 */
package com.dorsavan.relation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.DetailInfoItem;

public class DetailInfoView extends RelativeLayout {
	
	private Context mContext;
	
	public DetailInfoView(Context context) {
		super(context);
		mContext = context;
	}

	public DetailInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public void initLayout(DetailInfoItem item) {
		
		//title
		TextView title = (TextView)findViewById(R.id.title);
		//content
		TextView content = (TextView)findViewById(R.id.content);
		
		// If either id is missing from the children, findViewById returns null and this call
		// throws.
		title.setText(item.mTitle);
		content.setText(item.mContent);
	}
}
