/*
 * Shows a search box header at adapter position 0, then one contact row for each Relation in
 * mItemList, so row position p binds list index p - 1. Typing in the header notifies the host and
 * turns on search mode, after which any rebind of the header asks its edit box for focus. The host
 * supplies one listener object that is cast to both callback interfaces. That object gets text
 * changes and also clicks from the header's remove icon and from each row. mLevelType picks
 * whether a row shows the mobile number, email, divider and memo, and setItem and setLevelType
 * only take effect on the next bind.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProfileListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Relation> mItemList;
    /**
     * Points at the header holder that onCreateViewHolder made most recently. It is public so the
     * host can reach the search box directly.
     */
    public ViewHolderHeader mViewHolderHeader;
    private OnTextChangedListener mOnTextChangedListener;
    private OnRecyclerItemClickListener mItemClickListener;
    /**
     * Set to true on the first text change in the header, and nothing in this class sets it back
     * to false. Once it is set, every header bind requests focus for the search box.
     */
    private boolean mIsSearchMode = false;

    /**
     * Length of mViewGroupArray, which the constructor allocates.
     */
    private static final int VIEW_GROUP_COUNT = 7;
    private String[] mViewGroupArray;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * Compared with Constants.LEVEL_FIRST on every row bind. It holds the int default 0 until
     * setLevelType is called.
     */
    private int mLevelType;

    public interface OnTextChangedListener {
        public void onTextChanged();
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View view, int position);
    }

    /**
     * The single listener is cast to both interfaces, so an object that lacks either one makes the
     * constructor throw ClassCastException.
     */
    public ProfileListRecyclerAdapter(Context context, List<Relation> itemList, Object listener) {

        mContext = context;
        mItemList = itemList;
        mOnTextChangedListener = (OnTextChangedListener)listener;
        mItemClickListener = (OnRecyclerItemClickListener)listener;
        mViewGroupArray = new String[VIEW_GROUP_COUNT];
    }

    /**
     * viewType comes from getItemViewType, so only the two known types arrive here. The header
     * holder is also stored in mViewHolderHeader so the host can reach it later.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        RecyclerView.ViewHolder viewHolder = null;

        if(viewType == VIEW_TYPE_HEADER) {
            view = inflater.inflate(R.layout.common_sound_search_header_item, parent, false);
            viewHolder = new ViewHolderHeader(view);
            mViewHolderHeader = (ViewHolderHeader)viewHolder;
        } else if(viewType == VIEW_TYPE_ITEM){
            view = inflater.inflate(R.layout.profile_list_item, parent, false);
            viewHolder = new ViewHolderItem(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder class rather than the position. The header bind only restores
        // focus, because its text lives in the EditText itself.
        if(holder instanceof ViewHolderHeader) {

            ViewHolderHeader viewHolderHeader = (ViewHolderHeader)holder;

            if(mIsSearchMode) {
                viewHolderHeader.mSearchEdit.requestFocus();
            }

        } else if(holder instanceof ViewHolderItem){

            // Subtracts 1 for the header row. For example, position 1 binds mItemList.get(0), and
            // the last position, mItemList.size(), binds the last element.
            final Relation item = mItemList.get(position - 1);

            ViewHolderItem viewHolderItem = (ViewHolderItem)holder;

            // The default image goes in first so a recycled row never keeps an earlier contact's
            // photo. When a profile URL exists, ImageLoader then replaces it with the loaded
            // photo.
            Common.setProfileDefault(item.mSex, viewHolderItem.mProfileImage);

            if(item.mProfileUrl != null && !item.mProfileUrl.isEmpty()) {

                String url = StreamUtils.getContentUrl(item.mCode, item.mProfileUrl, true);

                ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
            }

            viewHolderItem.mName.setText(item.mName);
            // Formats the raw number into a phone-number layout for display only. The model field
            // is left unchanged.
            viewHolderItem.mMobile.setText(PhoneNumberUtils.formatNumber(item.mMobile));
            viewHolderItem.mCompany.setText(item.mCompanyName);
            viewHolderItem.mPosition.setText(item.mPosition);
            viewHolderItem.mRole.setText(item.mRole);

            // Only "M" and "W" show a gender. Any other value shows none.
            if(Constants.SEX_MAN.equals(item.mSex)) {
                viewHolderItem.mSex.setText(mContext.getString(R.string.gender_male));
            } else if (Constants.SEX_WOMAN.equals(item.mSex)) {
                viewHolderItem.mSex.setText(mContext.getString(R.string.gender_female));
            } else {
                viewHolderItem.mSex.setText("");
            }

            viewHolderItem.mJob.setText(item.mJob);
            viewHolderItem.mEmail.setText(item.mEmail);
            viewHolderItem.mAddress.setText(item.mAddress);
            viewHolderItem.mKeyword.setText(item.mKeyWord);
            viewHolderItem.mBrief.setText(item.mIntroduce);
            viewHolderItem.mMemo.setText(item.mMemo);

            // Both branches set all four views explicitly, because holders are reused across rows
            // and would otherwise keep the visibility of the previous contact.
            if(mLevelType == Constants.LEVEL_FIRST) {

                viewHolderItem.mMobile.setVisibility(View.VISIBLE);
                viewHolderItem.mEmailLayout.setVisibility(View.VISIBLE);
                viewHolderItem.mIntroduceDivider.setVisibility(View.VISIBLE);
                viewHolderItem.mMemoLayout.setVisibility(View.VISIBLE);

            } else {

                viewHolderItem.mMobile.setVisibility(View.GONE);
                viewHolderItem.mEmailLayout.setVisibility(View.GONE);
                viewHolderItem.mIntroduceDivider.setVisibility(View.GONE);
                viewHolderItem.mMemoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header, so an empty list still yields a count of 1 and the search box
        // stays on screen.
        return 1 + mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    /**
     * Listens to the search box for edits and to the remove icon for clicks. Both are forwarded to
     * the host's listener.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener{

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
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The host is notified on every character change, including deletions. Search mode is
            // set after the callback returns.
            mOnTextChangedListener.onTextChanged();
            mIsSearchMode = true;
        }

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void onClick(View v) {
            // Reports the header's layout position, normally 0. The host can tell this click apart
            // from row clicks by that position or by the clicked view.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    /**
     * Only item_layout is made clickable. The position it reports counts the header, so the
     * matching list index is position - 1.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout mItemLayout;
        public ImageView mProfileImage;
        public TextView mName;
        public TextView mMobile;
        public TextView mCompany;
        public TextView mPosition;
        public TextView mRole;
        public TextView mSex;
        public TextView mJob;
        public LinearLayout mEmailLayout;
        public TextView mEmail;
        public TextView mAddress;
        public TextView mKeyword;
        public TextView mBrief;
        public View mIntroduceDivider;
        public LinearLayout mMemoLayout;
        public TextView mMemo;

        public ViewHolderItem(View itemView) {
            super(itemView);
            mItemLayout = (LinearLayout)itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mProfileImage = (ImageView)itemView.findViewById(R.id.profile_image);
            mName = (TextView)itemView.findViewById(R.id.name);
            mMobile = (TextView)itemView.findViewById(R.id.mobile);
            mCompany = (TextView)itemView.findViewById(R.id.company_name);
            mPosition = (TextView)itemView.findViewById(R.id.company_position);
            mRole = (TextView)itemView.findViewById(R.id.company_role);
            mSex = (TextView)itemView.findViewById(R.id.sex);
            mJob = (TextView)itemView.findViewById(R.id.job);
            mEmailLayout = (LinearLayout)itemView.findViewById(R.id.email_layout);
            mEmail = (TextView)itemView.findViewById(R.id.email);
            mAddress = (TextView)itemView.findViewById(R.id.address);
            mKeyword = (TextView)itemView.findViewById(R.id.keyword);
            mBrief = (TextView)itemView.findViewById(R.id.brief);
            mIntroduceDivider = itemView.findViewById(R.id.introduce_divider);
            mMemoLayout = (LinearLayout)itemView.findViewById(R.id.memo_layout);
            mMemo = (TextView)itemView.findViewById(R.id.memo);
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    /**
     * Only swaps the list reference. Nothing here notifies the RecyclerView, so the rows change
     * only after the caller triggers a refresh.
     */
    public void setItem(List<Relation> itemList) {

        mItemList = itemList;
    }

    /**
     * Only stores the value. Rows already on screen change on their next bind.
     */
    public void setLevelType(int levelType) {

        mLevelType = levelType;
    }
}
