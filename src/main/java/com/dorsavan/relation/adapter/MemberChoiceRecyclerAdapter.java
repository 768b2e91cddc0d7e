/*
 * Lists FirstLevel members for selection below a search header. Position 0 holds a search field
 * with a clear button, and each later position is a member row with profile image, name, company
 * line, introduction and check box. An excluded member's row is grayed and disabled. One listener
 * object acts as both the text-change and the click listener and is cast to both interfaces in the
 * constructor. Typing in the search field notifies that listener and turns on search mode, after
 * which each header bind requests focus for the field. Member rows read mItemList at position
 * minus one to skip the header.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MemberChoiceRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnRecyclerItemClickListener {
		public abstract void onRecyclerItemClick(View view, int position);
	}
	
	/**
	 * Called with no arguments on every edit of the search field. The host reads the text itself,
	 * for example through mViewHolderHeader.
	 */
	public interface OnTextChangedListener {
		public abstract void onTextChanged();
	}
	
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;
	 
	private Context mContext;
	private List<FirstLevel> mItemList;
	private OnRecyclerItemClickListener mItemClickListener;
	/**
	 * Points at the most recently created header holder, so the host can read mSearchEdit or clear
	 * it.
	 */
	public ViewHolderHeader mViewHolderHeader;
	
	private OnTextChangedListener mOnTextChangedListener;
	
	/**
	 * Starts false and is set true by the first text change. Nothing in this class resets it, so
	 * from then on every header bind requests focus.
	 */
	private boolean mIsSearchMode = false;
	
	/**
	 * The same object must implement OnTextChangedListener and OnRecyclerItemClickListener; if
	 * either is missing, this constructor throws ClassCastException.
	 */
	public MemberChoiceRecyclerAdapter(Context context, List<FirstLevel> itemList, Object listener) {
		mContext = context;
		mItemList = itemList;
		mOnTextChangedListener = (OnTextChangedListener)listener;
		mItemClickListener = (OnRecyclerItemClickListener)listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		
		RecyclerView.ViewHolder viewHolder = null;
		
		if (viewType == VIEW_TYPE_HEADER) {
			View view = inflater.inflate(R.layout.common_sound_search_header_item, parent, false);
			viewHolder = new ViewHolderHeader(view);
			mViewHolderHeader = (ViewHolderHeader)viewHolder;
			
		} else if (viewType == VIEW_TYPE_ITEM) {
			View view = inflater.inflate(R.layout.member_choice_list_item, parent, false);
			viewHolder = new ViewHolderItem(view);
		}
		 
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		if (holder instanceof ViewHolderHeader) {
			
			ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
			
			// When the list is rebound after a keystroke, this puts focus back on the search
			// field.
			if (mIsSearchMode) {
				viewHolderHeader.mSearchEdit.requestFocus();
			}
			
		} else if (holder instanceof ViewHolderItem) {
			
			// Position 0 is the header, so position 1 shows mItemList.get(0), position 2 shows
			// index 1, and so on.
			FirstLevel item = mItemList.get(position - 1);
			ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
			
			Common.setProfileDefault(item.mSex, viewHolderItem.mProfileImage);
			
			// 사용자 프로파일 이미지
			if (item.mProfileUrl != null && !item.mProfileUrl.isEmpty()) {
				String url = StreamUtils.getContentUrl(item.mCode, item.mProfileUrl, true);
				ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
			}
			
			viewHolderItem.mContent.setText(item.mName);
			
			// 소속회사, 직위
			String content = Common.makeCompanyDescription(item.mCompany, item.mDuty);
			if (content != null && !content.isEmpty()) {
				viewHolderItem.mContentSub.setVisibility(View.VISIBLE);
				viewHolderItem.mContentSub.setText(content);
			} else {
				viewHolderItem.mContentSub.setVisibility(View.GONE);
			}
			
			if (item.mBrief != null && !item.mBrief.isEmpty()) {
				viewHolderItem.mIntroduceLayout.setVisibility(View.VISIBLE);
				viewHolderItem.mIntroduceText.setText(item.mBrief);
			} else {
				// INVISIBLE keeps the introduction area's space, so row height does not depend on
				// whether a brief exists.
				viewHolderItem.mIntroduceLayout.setVisibility(View.INVISIBLE);
			}
			
			if (item.mIsChecked) {
				viewHolderItem.mCheckBox.setChecked(true);
			} else {
				viewHolderItem.mCheckBox.setChecked(false);
			}
			
			// Excluded members get a gray background, and the item layout is disabled so touch
			// taps on it do not trigger its click listener.
			if (item.mIsExcluded) {
				viewHolderItem.mItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_gray));
				viewHolderItem.mItemLayout.setEnabled(false);
			} else {
				// For other members, the theme's selectableItemBackground is resolved on each bind
				// and applied, which brings back the touch feedback a recycled excluded row had
				// lost. getResourceId falls back to 0 if the attribute is absent. The TypedArray
				// is recycled once the id has been read.
				int [] attrs = new int [] {android.R.attr.selectableItemBackground};
				TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
				int backgroundResource = typedArray.getResourceId(0, 0);
				typedArray.recycle();
				viewHolderItem.mItemLayout.setBackgroundResource(backgroundResource);
				viewHolderItem.mItemLayout.setEnabled(true);
			}
		}
	}
	
	@Override
	public int getItemCount() {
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
	
	public void setItem(List<FirstLevel> itemList) {
		mItemList = itemList;
	}
	
	public class ViewHolderHeader extends RecyclerView.ViewHolder implements TextWatcher,
																				View.OnClickListener {
		
		public EditText mSearchEdit;
		public ImageView mSearchRemove;
		
		public ViewHolderHeader(View itemView) {
			super(itemView);
			
			mSearchEdit = (EditText) itemView.findViewById(R.id.search_edit);
			mSearchEdit.addTextChangedListener(this);
			
			mSearchRemove = (ImageView) itemView.findViewById(R.id.search_remove);
			mSearchRemove.setOnClickListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		 
			// The host callback runs before mIsSearchMode is set, so a header bind triggered
			// synchronously inside the callback still sees the earlier flag value.
			mOnTextChangedListener.onTextChanged();
			mIsSearchMode = true;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
		@Override
		public void onClick(View view) {
			// The clear button's tap reports position 0 through the same listener as member rows,
			// so the host separates them by view or position.
			mItemClickListener.onRecyclerItemClick(view, getLayoutPosition());
		}
	}
	
	public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public LinearLayout mItemLayout;
		public ImageView mProfileImage;
		public TextView mContent;
		public TextView mContentSub;
		public LinearLayout mIntroduceLayout;
		public TextView mIntroduceText;
		public CheckBox mCheckBox;
		
		public ViewHolderItem(View itemView) {
			super(itemView);
			
			mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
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
			 
			// The layout position includes the header row, so the host subtracts one to reach the
			// member's list index.
			mItemClickListener.onRecyclerItemClick(view, getLayoutPosition());
		}
		
	}
}
