/*
 * Binds PrivateManageItem entries to RecyclerView rows. Each row shows a profile image, a name, a
 * company/duty line, and an option area whose background marks the item as selected. There is no
 * header, so a position is also the list index. The whole item layout and the option area both
 * forward taps to the same listener, passing the tapped view and the layout position.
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
import com.dorsavan.relation.model.PrivateManageItem;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PrivateManageRecyclerAdapter extends RecyclerView.Adapter<PrivateManageRecyclerAdapter.ViewHolder> {

	public interface OnRecyclerItemClickListener {
		public abstract void onRecyclerItemClick(View view, int position);
	}
 
	private Context mContext;
	private List<PrivateManageItem> mItemList;
	private OnRecyclerItemClickListener mClickListener;
	
	public PrivateManageRecyclerAdapter(Context context, List<PrivateManageItem> itemList, OnRecyclerItemClickListener listener) {
		mContext = context;
		mItemList = itemList;
		mClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.private_manage_list_item, parent, false);
		 
		ViewHolder holder = new ViewHolder(view);
		 
		return holder;
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		PrivateManageItem item = mItemList.get(position);
		
		// Called before the optional URL load, so the image loader only replaces this image when
		// the item has a non-empty profile URL.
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
		// GONE removes the company line's space when there is no company or duty text. Both
		// branches run because holders are reused.
		if (content != null && !content.isEmpty()) {
			holder.mContentSub.setVisibility(View.VISIBLE);
			holder.mContentSub.setText(content);
		} else {
			holder.mContentSub.setVisibility(View.GONE);
		}
		
		// Selection is shown only on the option area: orange when selected, otherwise the selector
		// drawable. Both branches reset a recycled holder.
		if (item.mIsSelected) {
			holder.mOptionLayout.setBackgroundColor(mContext.getResources().getColor(R.color.pure_orange));
		} else {
			holder.mOptionLayout.setBackgroundResource(R.drawable.contacts_manage_option_selector);
		}
	}
	
	@Override
	public int getItemCount() {
		return mItemList.size();
	}
	 
	/**
	 * Swaps only the list reference. The row count and bindings follow the new list on the next
	 * layout pass.
	 */
	public void setItem(List<PrivateManageItem> itemList) {
		mItemList = itemList;
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public LinearLayout mItemLayout;
		public ImageView mProfileImage;
		public TextView mContent;
		public TextView mContentSub;
		
		/**
		 * Kept private, but the enclosing adapter still reaches it in onBindViewHolder because
		 * ViewHolder is an inner class.
		 */
		private LinearLayout mOptionLayout;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
			mItemLayout.setOnClickListener(this);
			
			mProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
			mContent = (TextView) itemView.findViewById(R.id.content);
			mContentSub = (TextView) itemView.findViewById(R.id.content_sub);
			
			mOptionLayout = (LinearLayout) itemView.findViewById(R.id.option_layout);
			mOptionLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			 
			// One handler serves both registered views, so the view argument is either mItemLayout
			// or mOptionLayout, and the position is the list index.
			mClickListener.onRecyclerItemClick(view, getLayoutPosition());
		}
		
	}
}
