/*
 * Backs a member-picking list whose position 0 is a search header and whose other positions show
 * one FirstLevel each, offset by one from the backing list. The single object passed to the
 * constructor receives both text changes from the search box and clicks from the header's clear
 * icon and from rows; both report the adapter position. Row binding fills profile image, name,
 * company line, brief and check state, and greys out and disables excluded members. Typing in the
 * search box also switches on a search flag so a rebound header takes focus again.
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

public class RoomMemberChoiceRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;

	/**
	 * Set whenever a header holder is created, so outside code can reach the search box; it holds
	 * the most recently created header.
	 */
	public ViewHolderHeader mViewHolderHeader;

	/**
	 * Only ever set to true here, on the first text change; nothing in this class sets it back to
	 * false.
	 */
	private boolean mIsSearchMode = false;
	private Context mContext;
	private List<FirstLevel> mItemList;
	private OnTextChangedListener mOnTextChangedListener;
	private OnRecyclerItemClickListener mItemClickListener;

	public class ViewHolderHeader extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener {
		public EditText mSearchEdit;
		public ImageView mSearchRemove;

		public ViewHolderHeader(View itemView) {
			super(itemView);
			mSearchEdit = (EditText)itemView.findViewById(R.id.search_edit);
			mSearchEdit.addTextChangedListener(this);
			mSearchRemove = (ImageView)itemView.findViewById(R.id.search_remove);
			mSearchRemove.setOnClickListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The listener is called before the flag is set, so during this callback the flag may
			// still be false on the first keystroke.
			mOnTextChangedListener.onTextChanged();
			mIsSearchMode = true;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void onClick(View v) {
			// Only the clear icon gets this listener, and the header sits at layout position 0, so
			// the callback receives position 0 for it.
			mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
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
			mItemLayout = (LinearLayout)itemView.findViewById(R.id.item_layout);
			mItemLayout.setOnClickListener(this);
			mProfileImage = (ImageView)itemView.findViewById(R.id.profile_image);
			mContent = (TextView)itemView.findViewById(R.id.content);
			mContentSub = (TextView)itemView.findViewById(R.id.content_sub);
			mIntroduceLayout = (LinearLayout)itemView.findViewById(R.id.introduce_layout);
			mIntroduceText = (TextView)itemView.findViewById(R.id.introduce_text);
			mCheckBox = (CheckBox)itemView.findViewById(R.id.check_box);
		}

		@Override
		public void onClick(View v) {
			// Layout positions include the header, so list index i arrives as position i + 1.
			mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
		}
	}

	/**
	 * The listener must implement both interfaces; either cast throws ClassCastException
	 * otherwise.
	 */
	public RoomMemberChoiceRecyclerAdapter(Context context, List<FirstLevel> itemList, Object listener) {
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

		if(viewType == VIEW_TYPE_HEADER) {
			View view = inflater.inflate(R.layout.common_sound_search_header_item, parent, false);
			viewHolder = new ViewHolderHeader(view);
			mViewHolderHeader = (ViewHolderHeader)viewHolder;
		} else if(viewType == VIEW_TYPE_ITEM) {
			View view = inflater.inflate(R.layout.member_choice_list_item, parent, false);
			viewHolder = new ViewHolderItem(view);
		}

		// Stays null for any other view type, but getItemViewType only produces the two known
		// types.
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof ViewHolderHeader) {
			ViewHolderHeader viewHolderHeader = (ViewHolderHeader)holder;
			// After a rebind, for example when the list refreshes while the user types, this puts
			// focus back on the search box.
			if(mIsSearchMode == true) {
				viewHolderHeader.mSearchEdit.requestFocus();
			}
		} else if(holder instanceof ViewHolderItem) {
			// Subtracts the header slot: adapter position 3 reads list index 2.
			FirstLevel item = mItemList.get(position - 1);
			ViewHolderItem viewHolderItem = (ViewHolderItem)holder;

			// The default image is set first so a recycled row never keeps the previous member's
			// photo when this member has no URL.
			Common.setProfileDefault(item.mSex, viewHolderItem.mProfileImage);

			if (item.mProfileUrl != null && !item.mProfileUrl.isEmpty() ) {
				String url = StreamUtils.getContentUrl(item.mCode, item.mProfileUrl, true);
				ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
			}

			viewHolderItem.mContent.setText(item.mName);

			String companyDescription = Common.makeCompanyDescription(item.mCompany, item.mDuty);
			if (companyDescription != null && !companyDescription.isEmpty()) {
				viewHolderItem.mContentSub.setVisibility(View.VISIBLE);
				viewHolderItem.mContentSub.setText(companyDescription);
			} else {
				viewHolderItem.mContentSub.setVisibility(View.GONE);
			}

			if (item.mBrief != null && !item.mBrief.isEmpty()) {
				viewHolderItem.mIntroduceLayout.setVisibility(View.VISIBLE);
				viewHolderItem.mIntroduceText.setText(item.mBrief);
			} else {
				// INVISIBLE rather than GONE keeps the brief's space, so rows with and without a
				// brief keep the same layout.
				viewHolderItem.mIntroduceLayout.setVisibility(View.INVISIBLE);
			}

			if (item.mIsChecked == true) {
				viewHolderItem.mCheckBox.setChecked(true);
			} else {
				viewHolderItem.mCheckBox.setChecked(false);
			}

			if(item.mIsExcluded == true) {
				viewHolderItem.mItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_gray));
				// A disabled layout does not deliver clicks, so excluded members cannot be picked.
				viewHolderItem.mItemLayout.setEnabled(false);
			} else {
				// Looks up the theme's selectable background so enabled rows show touch feedback.
				// A missing attribute yields 0, which clears the background.
				int[] attrs = new int[] { android.R.attr.selectableItemBackground };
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
		// Adds one for the header, so an empty list still shows the search box.
		return mItemList.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return (position == 0)?VIEW_TYPE_HEADER:VIEW_TYPE_ITEM;
	}

	/**
	 * Does not notify the RecyclerView; callers must trigger a refresh themselves.
	 */
	public void setItem(List<FirstLevel> itemList) {
		mItemList = itemList;
	}

	public interface OnTextChangedListener {
		void onTextChanged();
	}

	public interface OnRecyclerItemClickListener {
		void onRecyclerItemClick(View view, int position);
	}
}
