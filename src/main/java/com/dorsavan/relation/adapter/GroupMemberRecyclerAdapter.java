/*
 * Shows a list whose first row is a search header, followed by one row per GroupMember, so item
 * rows use adapter position minus one as their list index. The one listener object passed to the
 * constructor receives search-text changes, taps and long presses, each with the holder's layout
 * position, which counts the header. The first keystroke turns on a search flag, after which each
 * header bind requests focus for the search field. Item rows show photo, name, an optional
 * company/duty line and an optional brief.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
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
import com.dorsavan.relation.model.GroupMember;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupMemberRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM   = 1;

    private Context                   mContext;
    private List<GroupMember>         mItemList;
    private OnRecyclerItemClickListener mItemClickListener;
    private OnRecyclerItemLongClickListener mItemLongClickListener;
    private OnTextChangedListener     mOnTextChangedListener;
    public  ViewHolderHeader          mViewHolderHeader;
    /**
     * Set to true by the header's TextWatcher and never cleared in this class; makes later header
     * binds request focus for the search field.
     */
    private boolean                   mIsSearchMode = false;

    /**
     * The listener object is cast to all three callback interfaces, so it must implement each of
     * them or construction fails with ClassCastException.
     */
    public GroupMemberRecyclerAdapter(Context context, List<GroupMember> itemList, Object listener) {
        mContext                = context;
        mItemList               = itemList;
        mOnTextChangedListener  = (OnTextChangedListener)listener;
        mItemClickListener      = (OnRecyclerItemClickListener)listener;
        mItemLongClickListener  = (OnRecyclerItemLongClickListener)listener;
    }

    // ビューホルダの作成(実体化されたレイアウトを保持)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder  = null;
        Context context                     = parent.getContext();
        LayoutInflater inflater             = LayoutInflater.from(context);

        // The header row uses a search-only layout; a viewType other than the two constants would
        // return null, but getItemViewType produces only these two.
        if (viewType == VIEW_TYPE_HEADER) {
            View view       = inflater.inflate(R.layout.common_sound_search_header_item, parent, false);
            viewHolder      = new ViewHolderHeader(view);
            // Stores the header holder, replacing any earlier one, for outside access through the
            // public field.
            mViewHolderHeader = (ViewHolderHeader)viewHolder;
        } else if (viewType == VIEW_TYPE_ITEM) {
            View view       = inflater.inflate(R.layout.group_member_list_item, parent, false);
            viewHolder      = new ViewHolderItem(view);
        }

        return viewHolder;
    }

    // ビューホルダのデータ更新
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has no data to bind; it only gets focus back for the search field once
        // searching has begun.
        if (holder instanceof ViewHolderHeader) {
            ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;

            /* 検索 */
            if (mIsSearchMode)
                viewHolderHeader.mSearchEdit.requestFocus();

        } else if (holder instanceof GroupMemberRecyclerAdapter.ViewHolderItem) {
            // Removes the header offset: adapter position 1 reads list index 0.
            position            = position - 1;
            GroupMember member  = mItemList.get(position);
            ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
            String url;

            /* プロフィール写真 */
            Common.setProfileDefault(member.mSex, viewHolderItem.mProfileImage);

            // The default photo is applied first, and a remote photo is requested only when the
            // member has a non-empty profile URL.
            if (member.mProfileUrl != null && !member.mProfileUrl.isEmpty()) {
                url = StreamUtils.getContentUrl(member.mCode, member.mProfileUrl, true);
                ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
            }

            /* 名前 */
            viewHolderItem.mContent.setText(member.mName);

            /* 役職 */
            String description = Common.makeCompanyDescription(member.mCompany, member.mDuty);
            // The description line is hidden with GONE when Common.makeCompanyDescription returns
            // null or an empty string.
            if (description != null && !description.isEmpty()) {
                viewHolderItem.mContentSub.setVisibility(View.VISIBLE);
                viewHolderItem.mContentSub.setText(description);
            } else {
                viewHolderItem.mContentSub.setVisibility(View.GONE);
            }

            /* 自己紹介 */
            if (member.mBrief != null && !member.mBrief.isEmpty()) {
                viewHolderItem.mIntroduceLayout.setVisibility(View.VISIBLE);
                viewHolderItem.mIntroduceText.setText(member.mBrief);
            } else {
                // INVISIBLE keeps the brief area's space so rows stay the same height.
                viewHolderItem.mIntroduceLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener {
        public EditText     mSearchEdit;
        public ImageView    mSearchRemove;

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
            // Every text change notifies the listener, and then the search flag is set.
            mOnTextChangedListener.onTextChanged();
            mIsSearchMode = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onClick(View v) {
            // Only the clear icon is wired to this handler, and it reports position 0, the
            // header's layout position.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public LinearLayout mItemLayout;
        public ImageView    mProfileImage;
        public TextView     mContent;
        public TextView     mContentSub;
        public LinearLayout mIntroduceLayout;
        public TextView     mIntroduceText;
        public CheckBox     mCheckBox;

        public ViewHolderItem(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout)itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mItemLayout.setOnLongClickListener(this);
            mProfileImage = (ImageView)itemView.findViewById(R.id.profile_image);
            mContent = (TextView)itemView.findViewById(R.id.content);
            mContentSub = (TextView)itemView.findViewById(R.id.content_sub);
            mIntroduceLayout = (LinearLayout)itemView.findViewById(R.id.introduce_layout);
            mIntroduceText = (TextView)itemView.findViewById(R.id.introduce_text);

            mCheckBox = (CheckBox)itemView.findViewById(R.id.check_box);
        }

        @Override
        public void onClick(View v) {
            // The reported position includes the header, so index mItemList with position minus
            // one.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            mItemLongClickListener.onRecyclerItemLongClick(v, getLayoutPosition());
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }
    }


    /**
     * Only replaces the list reference; call a notify method on the adapter afterwards so the
     * RecyclerView rebinds.
     */
    public void setItem(List<GroupMember> items) {
        mItemList = items;
    }

    public interface OnTextChangedListener {
        public void onTextChanged();
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View v, int position);
    }

    public interface OnRecyclerItemLongClickListener {
        public void onRecyclerItemLongClick(View v, int position);
    }
}
