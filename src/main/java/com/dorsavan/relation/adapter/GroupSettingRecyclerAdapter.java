/*
 * Presents a group's settings as one RecyclerView. Position 0 is a header with the group image and
 * name from a GroupItem, and each later position is a GroupMember row with a profile image, a name
 * and an option area that turns orange when the member is selected. getItemViewType picks the
 * holder kind by position, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * subtracts one from the position to index the member list. setGroupItem has to be called before
 * the header is bound, since binding reads mGroupItem directly.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.model.GroupMember;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupSettingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnRecyclerItemClickListener {
		public abstract void onRecyclerItemClick(View view, int position);
	}
	
	public interface OnTextChangedListener {
		public abstract void onTextChanged();
	}
	
	/**
	 * The two values getItemViewType returns and onCreateViewHolder tests: 0 for the header slot,
	 * 1 for member rows.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;
	 
	private Context mContext;
	private List<GroupMember> mItemList;
	private OnRecyclerItemClickListener mItemClickListener;
	
	/**
	 * Public handle to the most recently created header holder, so callers can reach the header's
	 * image and name views directly.
	 */
	public ViewHolderHeader mViewHolderHeader;
	
	private GroupItem mGroupItem;
	private GlobalState mGlobalState;
	
	/**
	 * The listener arrives as Object and is cast here, so an argument that does not implement
	 * OnRecyclerItemClickListener throws ClassCastException at construction. The application
	 * context is cast to GlobalState, whose profile code is later used for the group image URL.
	 */
	public GroupSettingRecyclerAdapter(Context context, List<GroupMember> itemList, Object listener) {
		mContext = context;
		mItemList = itemList;
		mItemClickListener = (OnRecyclerItemClickListener)listener;
		
		mGlobalState = (GlobalState) mContext.getApplicationContext();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		
		RecyclerView.ViewHolder viewHolder = null;
		
		if (viewType == VIEW_TYPE_HEADER) {
			View view = inflater.inflate(R.layout.group_setting_header_item, parent, false);
			viewHolder = new ViewHolderHeader(view);
			// Set when the header holder is created, not when it is bound. A newly created header
			// replaces the earlier reference.
			mViewHolderHeader = (ViewHolderHeader)viewHolder;
			
		} else if (viewType == VIEW_TYPE_ITEM) {
			View view = inflater.inflate(R.layout.group_setting_list_item, parent, false);
			viewHolder = new ViewHolderItem(view);
		}
		 
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		// Dispatches on the holder's class, which matches the view type that getItemViewType chose
		// for this position.
		if (holder instanceof ViewHolderHeader) {
			
			ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
			
			// 그룹 이미지 경로 설정
			if (mGroupItem.mGroupImageUrl != null && !mGroupItem.mGroupImageUrl.isEmpty()) {
				// The group image URL is built with the current user's profile code from
				// GlobalState, not with a member's code.
				String url = StreamUtils.getContentUrl(mGlobalState.mMyProfile.mCode, mGroupItem.mGroupImageUrl, true);
				ImageLoader.getInstance().displayImage(url, viewHolderHeader.mGroupImage);
			}
			
			if (mGroupItem.mGroupName != null) {
				viewHolderHeader.mGroupName.setText(mGroupItem.mGroupName);
			}

		} else if (holder instanceof ViewHolderItem) {
			
			// Position 0 is the header, so the member index is position minus one. For example,
			// position 3 shows mItemList.get(2).
			GroupMember item = mItemList.get(position - 1);
			ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
			
			Common.setProfileDefault(item.mSex, viewHolderItem.mProfileImage);
			
			// 사용자 프로파일 이미지 경로 설정
			if (item.mProfileUrl != null && !item.mProfileUrl.isEmpty()) {
				String url = StreamUtils.getContentUrl(item.mCode, item.mProfileUrl, true);
				ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
			}
			
			viewHolderItem.mName.setText(item.mName);
			
			// A selected member gets a solid orange option area; otherwise the selector drawable
			// is put back. Both branches are needed because holders are recycled.
			if (item.mIsSelected) {
				viewHolderItem.mOptionLayout.setBackgroundColor(mContext.getResources().getColor(R.color.pure_orange));
			} else {
				viewHolderItem.mOptionLayout.setBackgroundResource(R.drawable.contacts_manage_option_selector);
			}
		}
	}
	
	@Override
	public int getItemCount() {
		// One extra slot for the header, so an empty member list still produces one row.
		return mItemList.size() + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		int viewType;
		
		if (position == 0) {
			viewType = VIEW_TYPE_HEADER;
		} else {
			viewType = VIEW_TYPE_ITEM;
		}
		
		return viewType;
	}
	
	public void setGroupItem(GroupItem groupItem) {
		mGroupItem = groupItem;
	}
	 
	public void setItem(List<GroupMember> itemList) {
		mItemList = itemList;
	}
	
	public class ViewHolderHeader extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public ImageView mGroupImage;
		public TextView mGroupName;
		
		public ViewHolderHeader(View itemView) {
			super(itemView);
			
			mGroupImage = (ImageView) itemView.findViewById(R.id.group_image);
			mGroupImage.setOnClickListener(this);
			
			mGroupName = (TextView) itemView.findViewById(R.id.group_name);
			mGroupName.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			
			// Both the image and the name report layout position 0, so the host tells the two
			// apart by the view argument.
			mItemClickListener.onRecyclerItemClick(view, getLayoutPosition());
		}
	}
	
	public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public ImageView mProfileImage;
		public TextView mName;
		
		private LinearLayout mOptionLayout;
		
		public ViewHolderItem(View itemView) {
			super(itemView);
			
			mProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
			 
			mName = (TextView) itemView.findViewById(R.id.name);
			
			mOptionLayout = (LinearLayout) itemView.findViewById(R.id.option_layout);
			mOptionLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			 
			// The layout position includes the header, so the host must subtract one to find the
			// tapped member in its list.
			mItemClickListener.onRecyclerItemClick(view, getLayoutPosition());
		}
		
	}
}
