/*
 * Shows one RelationViewItem as title and content, and makes the content's links clickable when
 * the title matches one of three localized labels.
 */
package com.dorsavan.relation.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.RelationViewItem;

public class RelationGroupView extends RelativeLayout {
	    
	private Context mContext;
	
	public RelationGroupView(Context context) {
		super(context);
		mContext = context;
	}

	public RelationGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public void initLayout(RelationViewItem item) {
		
		//title
		TextView title = (TextView)findViewById(R.id.title);
		//content
		TextView content = (TextView)findViewById(R.id.content);
		
		title.setText(item.mTitle);
		// Exact string match against the mobile, email and company number labels; any other title
		// leaves the content as plain text.
		if (item.mTitle.equals(mContext.getString(R.string.mobile)) || item.mTitle.equals(mContext.getString(R.string.email)) || item.mTitle.equals(mContext.getString(R.string.company_number))) {
			content.setAutoLinkMask(Linkify.ALL);
        	content.setLinksClickable(true);
		}
		// The auto-link mask is set before setText because links are found when the text is
		// assigned.
		content.setText(item.mContent);
	}
}
