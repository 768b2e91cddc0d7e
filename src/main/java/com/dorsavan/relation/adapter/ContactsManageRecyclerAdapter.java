/*
 * Shows ContactsItem rows under a single search header in a RecyclerView, where adapter position 0
 * is the header and each later position maps to list index position minus 1. The header reports
 * text edits through OnTextChangedListener. Both the header's clear icon and each row's option
 * button report clicks through OnRecyclerItemClickListener, and both listeners come from one
 * object. setOptionType picks the option label and setItem swaps the list. Neither notifies the
 * RecyclerView, so the caller must refresh after calling them.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import com.dorsavan.relation.model.ContactsItem;

import java.util.List;

/*
    連絡先管理 RecyclerView Adapter クラス
 */
public class ContactsManageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;  // ヘッダー ViewType
    private static final int VIEW_TYPE_ITEM = 1;    // Item ViewType（ヘッダー以外全部）

    private Context mContext;
    private List<ContactsItem> mItemList;
    private OnTextChangedListener mOnTextChangedListener;
    private OnRecyclerItemClickListener mItemClickListener;
    /**
     * -1 matches neither option constant checked in onBindViewHolder, so until setOptionType is
     * called the option text keeps whatever the layout or a recycled holder already had.
     */
    private int mOptionType = -1;
    /**
     * Turns true on the first text change and is not reset in this class, so once the user has
     * typed, the header requests focus on every later bind.
     */
    private boolean mIsSearchMode = false;
    /**
     * Points at the header holder most recently created in onCreateViewHolder, so callers can
     * reach the search field. It stays null until the header is created.
     */
    public ViewHolderHeader mViewHolderHeader;  // ヘッダー ViewHolder

    // Text Changed Listener
    public interface OnTextChangedListener {
        void onTextChanged();
    }

    // Recycler Item Click Listener
    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(View v, int position);
    }

    // Item ViewHolder
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private TextView mMobile;
        private LinearLayout mOptionLayout;
        private TextView mOptionText;

        public ViewHolderItem(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.name);
            mMobile = (TextView) itemView.findViewById(R.id.mobile);
            mOptionLayout = (LinearLayout) itemView.findViewById(R.id.option_layout);
            mOptionLayout.setOnClickListener(this);
            mOptionText = (TextView) itemView.findViewById(R.id.option_text);
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    // ヘッダー ViewHolder
    public class ViewHolderHeader extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener {
        public EditText mSearchEdit;    // 検索EditText
        public ImageView mSearchRemove; // 検索文字列削除

        public ViewHolderHeader(View itemView) {
            super(itemView);

            // 検索EditText
            mSearchEdit = (EditText) itemView.findViewById(R.id.search_edit);
            mSearchEdit.addTextChangedListener(this);

            // 検索文字列削除
            mSearchRemove = (ImageView) itemView.findViewById(R.id.search_remove);
            mSearchRemove.setOnClickListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs for every change, including clearing the text. The listener is called before
            // the search flag is set.
            mOnTextChangedListener.onTextChanged();
            mIsSearchMode = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onClick(View v) {
            // The clear icon reports the header's layout position, normally 0, so the listener can
            // tell it apart from item rows at 1 and above.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    // Constructor
    public ContactsManageRecyclerAdapter(Context context, Object listener) {
        mContext = context;
        // The same object must implement both interfaces, otherwise one of the casts throws
        // ClassCastException during construction.
        mOnTextChangedListener = (OnTextChangedListener) listener;
        mItemClickListener = (OnRecyclerItemClickListener) listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // ヘッダーを作成する
        if (viewType == VIEW_TYPE_HEADER) {
            View view = layoutInflater.inflate(R.layout.common_sound_search_header_item, parent, false);
            viewHolder = new ViewHolderHeader(view);
            mViewHolderHeader = (ViewHolderHeader) viewHolder;

        // ヘッダー以外全部
        } else if (viewType == VIEW_TYPE_ITEM) {
            View view = layoutInflater.inflate(R.layout.contacts_manage_list_item, parent, false);
            viewHolder = new ViewHolderItem(view);
        }

        // Returns null for any view type other than the two constants, though getItemViewType only
        // yields those two.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderHeader) {
            ViewHolderHeader holder = (ViewHolderHeader) viewHolder;

            if (mIsSearchMode == true) {
                holder.mSearchEdit.requestFocus();
            }

        } else if (viewHolder instanceof ViewHolderItem) {
            ViewHolderItem holder = (ViewHolderItem) viewHolder;
            // For example, adapter position 3 binds mItemList index 2, since the header takes
            // position 0.
            ContactsItem item = mItemList.get(position - 1);

            holder.mName.setText(item.mName);
            holder.mMobile.setText(item.mMobile);

            if (mOptionType == Constants.OPTION_EDIT) {
                holder.mOptionText.setText(mContext.getString(R.string.contacts_manage_option_delete));
            } else if (mOptionType == Constants.OPTION_MANAGE) {
                holder.mOptionText.setText(mContext.getString(R.string.contacts_manage_option_restore));
            }

            // Itemを選択する
            if (item.mIsSelected == true) {
                // Either the selected color or the selector is set on every bind, so a recycled
                // row does not keep another item's highlight.
                holder.mOptionLayout.setBackgroundColor(mContext.getResources().getColor(R.color.pure_orange));
            } else {
                holder.mOptionLayout.setBackgroundResource(R.drawable.contacts_manage_option_selector);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0, so not even the header is shown. An empty list gives 1, which shows
        // only the header.
        return mItemList == null ? 0 : mItemList.size() + 1; // ヘッダー分を加える
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        return viewType;
    }

    public void setItem(List<ContactsItem> itemList) {
        mItemList = itemList;
    }

    public void setOptionType(int optionType) {
        mOptionType = optionType;
    }
}
