/*
 * Binds one group row from a GroupItem: initLayout finds the child views by id, gives the caller's
 * click and long-click listeners to the content area and the caller's click listener to the
 * conversation area, and fills in the image, name and member count. setPosition then tags both
 * clickable areas with the row index so the shared listeners can tell rows apart. initLayout must
 * run first, because setPosition and getDivider use the fields it assigns.
 */
package com.dorsavan.relation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AddGroupView extends RelativeLayout {
	    
	private Context mContext;
	private GlobalState mGlobalState;
	private LinearLayout mContentLayout;
	private RelativeLayout mConversationLayout;
	private View mDivider;
	
	public AddGroupView(Context context) {
		super(context);
		mContext = context;
		// The cast only works if the application object is a GlobalState, whose profile code is
		// later needed to build image URLs.
		mGlobalState = (GlobalState) mContext.getApplicationContext();
	}

	public AddGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mGlobalState = (GlobalState) mContext.getApplicationContext();
	}
	
	public void initLayout(OnClickListener clickListener, OnLongClickListener longClickListener, GroupItem item) {
		
		mContentLayout = (LinearLayout)findViewById(R.id.group_list_content_layout);
		mContentLayout.setOnClickListener(clickListener);
		mContentLayout.setOnLongClickListener(longClickListener);
		
		//photo
		ImageView photo = (ImageView)findViewById(R.id.group_image);
		
		mConversationLayout = (RelativeLayout)findViewById(R.id.group_conversation_layout);
		mConversationLayout.setOnClickListener(clickListener);
		
		
		// The image is requested only for a non-null, non-empty URL; otherwise the ImageView is
		// left as it was.
		if (item.mGroupImageUrl != null && !item.mGroupImageUrl.isEmpty()) {
			String photoUrl = StreamUtils.getContentUrl(mGlobalState.mMyProfile.mCode, item.mGroupImageUrl, true);
			ImageLoader.getInstance().displayImage(photoUrl, photo);
		}
		
		//group name
		TextView groupName = (TextView)findViewById(R.id.group_name);
		groupName.setText(item.mGroupName);
		
		//member count
		TextView memberCount = (TextView)findViewById(R.id.member_count);
		memberCount.setText(item.mMemberCount);
		
		mDivider = findViewById(R.id.divider);
	}
	
	public void setPosition(int position) {
		// Both areas carry the same position, so either click leads a listener to the same row.
		mContentLayout.setTag(position);
		mConversationLayout.setTag(position);
	}
	
	public View getDivider() {
		return mDivider;
	}
}
