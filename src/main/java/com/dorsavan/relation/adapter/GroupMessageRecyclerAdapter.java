/*
 * Binds a list of FirstLevel entries to RecyclerView rows. Each row shows a profile image, a name,
 * an optional company/duty line, an optional self-introduction and a check box that mirrors the
 * entry's checked flag. Every row comes from one layout through the nested ViewHolder. Taps on a
 * row's item layout go to the listener given at construction, along with the row's layout
 * position. There is no header row, so a position maps straight to a list index.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupMessageRecyclerAdapter extends RecyclerView.Adapter<GroupMessageRecyclerAdapter.ViewHolder> {

	/**
	 * Implemented by the host to receive row taps. The position passed is the holder's layout
	 * position, which equals the list index in this adapter.
	 */
	public interface OnRecyclerItemClickListener {
		public abstract void onRecyclerItemClick(View view, int position);
	}
 
	private Context mContext;
	private List<FirstLevel> mItemList;
	private OnRecyclerItemClickListener mClickListener;
	
	public GroupMessageRecyclerAdapter(Context context, List<FirstLevel> itemList, OnRecyclerItemClickListener listener) {
		mContext = context;
		mItemList = itemList;
		mClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.group_message_list_item, parent, false);
		 
		ViewHolder holder = new ViewHolder(view);
		 
		return holder;
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		FirstLevel item = mItemList.get(position);
		 
		// Called on every bind, before the optional URL load, so the image loader only replaces
		// this image when the entry has a non-empty profile URL.
		Common.setProfileDefault(item.mSex, holder.mProfileImage);
		
		// 사용자 프로파일 이미지 경로 세팅
		if (item.mProfileUrl != null && !item.mProfileUrl.isEmpty()) {
			String url = StreamUtils.getContentUrl(item.mCode, item.mProfileUrl, true);
			ImageLoader.getInstance().displayImage(url, holder.mProfileImage);
		}
		
		// 이름
		holder.mContent.setText(item.mName);
		
		// 소속회사, 직위
		String content = Common.makeCompanyDescription(item.mCompany, item.mDuty);
		// The line is hidden with GONE when neither company nor duty yields text. Both branches
		// run on every bind because holders are reused for other entries.
		if (content != null && !content.isEmpty()) {
			holder.mContentSub.setVisibility(View.VISIBLE);
			holder.mContentSub.setText(content);
		} else {
			holder.mContentSub.setVisibility(View.GONE);
		}
		
		// 자기소개말
		if (item.mBrief != null && !item.mBrief.isEmpty()) {
			holder.mIntroduceLayout.setVisibility(View.VISIBLE);
			holder.mIntroduceText.setText(item.mBrief);
		} else {
			// INVISIBLE rather than GONE keeps the introduction area's space, so rows stay the
			// same height whether or not a brief exists.
			holder.mIntroduceLayout.setVisibility(View.INVISIBLE);
		}
		
		// The check box is set in both branches so a recycled holder never keeps the previous
		// entry's checked state.
		if (item.mIsChecked) {
			holder.mCheckBox.setChecked(true);
		} else {
			holder.mCheckBox.setChecked(false);
		}
	}
	
	@Override
	public int getItemCount() {
		return mItemList.size();
	}
	 
	/**
	 * Replaces only the list reference. getItemCount and binding read the new list on the next
	 * layout pass.
	 */
	public void setItem(List<FirstLevel> itemList) {
		mItemList = itemList;
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public LinearLayout mItemLayout;
		public ImageView mProfileImage;
		public TextView mContent;
		public TextView mContentSub;
		public LinearLayout mIntroduceLayout;
		public TextView mIntroduceText;
		public CheckBox mCheckBox;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
			// Only the item layout is registered, so the view handed to the listener is always
			// that layout.
			mItemLayout.setOnClickListener(this);
			
			mProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
			mContent = (TextView) itemView.findViewById(R.id.content);
			mContentSub = (TextView) itemView.findViewById(R.id.content_sub);
			mIntroduceLayout = (LinearLayout) itemView.findViewById(R.id.introduce_layout);
			mIntroduceText = (TextView) itemView.findViewById(R.id.introduce_text);
			mCheckBox = (CheckBox) itemView.findViewById(R.id.check_box);
		}

		@Override
		public void onClick(View view) {
			 
			mClickListener.onRecyclerItemClick(view, getLayoutPosition());
		}
		
	}
}
