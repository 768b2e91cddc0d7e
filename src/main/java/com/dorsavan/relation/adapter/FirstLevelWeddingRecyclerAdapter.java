/*
 * Shows a list whose first row is a header with a search box and the user's own profile, read from
 * the GlobalState application object, followed by one row per FirstLevel entry. Position 0 is
 * always the header, so the item count is the list size plus one and item rows subtract one before
 * indexing the list. The one listener object passed to the constructor receives every search-text
 * change and every click on header or item views, each with the holder's layout position. The
 * first text change turns on a search flag, and from then on each header bind requests focus for
 * the search field.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FirstLevelWeddingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder to choose the
     * layout and holder class.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM   = 1;

    private Context                   mContext;
    private List<FirstLevel>          mItemList;
    private OnRecyclerItemClickListener mItemClickListener;
    private OnTextChangedListener     mOnTextChangedListener;
    /**
     * Set each time a header holder is created, so it refers to the latest one, and read in
     * onBindViewHolder to move focus to the search field.
     */
    public  ViewHolderHeader          mViewHolderHeader;
    /**
     * Set to true by the header's TextWatcher; nothing in this class sets it back to false, so
     * after the first keystroke every header bind requests focus.
     */
    private boolean                   mIsSearchMode = false;
    private GlobalState               mGlobalState;

    /**
     * The listener object is cast to both callback interfaces and must implement both or
     * construction throws ClassCastException; the application context must likewise be a
     * GlobalState.
     */
    public FirstLevelWeddingRecyclerAdapter(Context context, List<FirstLevel> itemList, Object listener) {
        mContext                = context;
        mItemList               = itemList;
        mOnTextChangedListener  = (OnTextChangedListener)listener;
        mItemClickListener      = (OnRecyclerItemClickListener)listener;
        mGlobalState            = (GlobalState)mContext.getApplicationContext();
    }

    // ビューホルダの作成(実体化されたレイアウトを保持)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder  = null;
        Context context                     = parent.getContext();
        LayoutInflater inflater             = LayoutInflater.from(context);

        // A viewType other than the two constants leaves viewHolder null, but getItemViewType
        // never returns any other value.
        if (viewType == VIEW_TYPE_HEADER) {
            View view       = inflater.inflate(R.layout.first_level_header_item, parent, false);
            viewHolder      = new ViewHolderHeader(view);
            // Stores the header holder so onBindViewHolder can reach its search field.
            mViewHolderHeader = (ViewHolderHeader)viewHolder;
        } else if (viewType == VIEW_TYPE_ITEM) {
            View view       = inflater.inflate(R.layout.first_level_wedding_list_item, parent, false);
            viewHolder      = new ViewHolderItem(view);
        }

        return viewHolder;
    }

    // ビューホルダのデータ更新
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String url;

        if (holder instanceof ViewHolderHeader) {
            ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;

            /* 自分のプロフィール写真 */
            Common.setProfileDefault(mGlobalState.mMyProfile.mSex, viewHolderHeader.mMyProfileImage);

            // The default from Common.setProfileDefault is applied first, and the remote photo is
            // requested only when the profile URL is non-null and non-empty.
            if (mGlobalState.mMyProfile.mProfileUrl != null && !mGlobalState.mMyProfile.mProfileUrl.isEmpty()) {
                url = StreamUtils.getContentUrl(mGlobalState.mMyProfile.mCode, mGlobalState.mMyProfile.mProfileUrl, true);
                ImageLoader.getInstance().displayImage(url, viewHolderHeader.mMyProfileImage);
            }

            /* 自分の名前 */
            viewHolderHeader.mContent.setText(mGlobalState.mMyProfile.mName);

            /* 自己紹介 */
            if (mGlobalState.mMyProfile.mIntroduce != null && !mGlobalState.mMyProfile.mIntroduce.isEmpty()) {
                viewHolderHeader.mIntroduceLayout.setVisibility(View.VISIBLE);
                viewHolderHeader.mIntroduce.setText(mGlobalState.mMyProfile.mIntroduce);

            } else {
                // INVISIBLE rather than GONE keeps the introduction area's space, so the header
                // height does not change when there is no self-introduction.
                viewHolderHeader.mIntroduceLayout.setVisibility(View.INVISIBLE);
            }

            /* 通知センター */
            viewHolderHeader.mNotificationCenterLayout.setVisibility(View.GONE);

            // Lets the search field take focus again whenever the header is bound anew after
            // typing has started.
            if (mIsSearchMode)
                mViewHolderHeader.mSearchEdit.requestFocus();

        } else if (holder instanceof FirstLevelWeddingRecyclerAdapter.ViewHolderItem) {
            // Removes the header offset: adapter position 1 reads mItemList index 0, and position
            // N reads index N-1.
            position              = position - 1;
            FirstLevel firstLevel = mItemList.get(position);
            ViewHolderItem viewHolderItem = (ViewHolderItem) holder;

            /* プロフィール写真 */
            Common.setProfileDefault(firstLevel.mSex, viewHolderItem.mProfileImage);

            if (firstLevel.mProfileUrl != null && !firstLevel.mProfileUrl.isEmpty()) {
                url = StreamUtils.getContentUrl(firstLevel.mCode, firstLevel.mProfileUrl, true);
                ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
            }

            /* 名前 */
            viewHolderItem.mContent.setText(firstLevel.mName);

            /* 役職 */
            String description = Common.makeCompanyDescription(firstLevel.mCompany, firstLevel.mDuty);
            // The company/duty line is shown only when Common.makeCompanyDescription returns a
            // non-empty string; otherwise GONE removes its space.
            if (description != null && !description.isEmpty()) {
                viewHolderItem.mContentSub.setVisibility(View.VISIBLE);
                viewHolderItem.mContentSub.setText(description);
            } else {
                viewHolderItem.mContentSub.setVisibility(View.GONE);
            }

            /* Graded */
            if (firstLevel.mGrade != null && !firstLevel.mGrade.isEmpty()) {
                viewHolderItem.mGradeLayout.setVisibility(View.VISIBLE);
                // Grades fill icons upward: GRADE_A shows C, B and A, GRADE_B shows C and B,
                // GRADE_C shows only C. A non-empty grade matching none of these makes the layout
                // visible but leaves the three icons as the recycled holder last set them.
                if (firstLevel.mGrade.equals(Constants.GRADE_A)) {
                    viewHolderItem.mGradeC.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeB.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeA.setVisibility(View.VISIBLE);
                } else if (firstLevel.mGrade.equals(Constants.GRADE_B)) {
                    viewHolderItem.mGradeC.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeB.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeA.setVisibility(View.GONE);
                } else if (firstLevel.mGrade.equals(Constants.GRADE_C)) {
                    viewHolderItem.mGradeC.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeB.setVisibility(View.GONE);
                    viewHolderItem.mGradeA.setVisibility(View.GONE);
                }
            } else {
                viewHolderItem.mGradeLayout.setVisibility(View.GONE);
            }

            /* 自己紹介 */
            if (firstLevel.mBrief != null && !firstLevel.mBrief.isEmpty()) {
                viewHolderItem.mIntroduceLayout.setVisibility(View.VISIBLE);
                viewHolderItem.mIntroduceText.setText(firstLevel.mBrief);
            } else {
                // INVISIBLE keeps the row height the same whether or not a brief is present.
                viewHolderItem.mIntroduceLayout.setVisibility(View.INVISIBLE);
            }

            /* 人脈網 */
            if (firstLevel.mConnectionCount != null && !firstLevel.mConnectionCount.equals("0")) {
                // The connection count is compared as a string, so only null or exactly "0" take
                // the empty branch; for "12" the link is enabled, the full icon is set and the
                // badge shows "12".
                viewHolderItem.mViewWeddingListLayout.setEnabled(true);
                viewHolderItem.mViewWeddingImage.setImageResource(R.drawable.ic_view_wedding);
                viewHolderItem.mBadgeLayout.setVisibility(View.VISIBLE);
                viewHolderItem.mBadgeText.setText(firstLevel.mConnectionCount);
            } else {
                // With no connections the link layout is disabled so its click listener does not
                // fire, and the badge is hidden and cleared so a recycled holder shows no earlier
                // count.
                viewHolderItem.mViewWeddingListLayout.setEnabled(false);
                viewHolderItem.mViewWeddingImage.setImageResource(R.drawable.ic_view_wedding_empty);
                viewHolderItem.mBadgeLayout.setVisibility(View.GONE);
                viewHolderItem.mBadgeText.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still yields a count of 1.
        return mItemList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is an item row.
        return (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    /**
     * Watches the search text and handles clicks on the clear icon and the own-profile content
     * area, passing both to the adapter's listeners.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener {
        public EditText     mSearchEdit;
        public ImageView    mSearchRemove;

        public LinearLayout mMyProfileLayout;
        public LinearLayout mMyProfileContentLayout;
        public ImageView    mMyProfileImage;
        public TextView     mContent;
        public LinearLayout mIntroduceLayout;
        public TextView     mIntroduce;
        public RelativeLayout mNotificationCenterLayout;
        public TextView     mItemListSectionTitle;

        public ViewHolderHeader(View itemView) {
            super(itemView);

            mSearchEdit = (EditText)itemView.findViewById(R.id.search_edit);
            mSearchEdit.addTextChangedListener(this);

            mSearchRemove = (ImageView)itemView.findViewById(R.id.search_remove);
            mSearchRemove.setOnClickListener(this);

            mMyProfileLayout = (LinearLayout)itemView.findViewById(R.id.my_profile_layout);
            mMyProfileContentLayout = (LinearLayout)itemView.findViewById(R.id.my_profile_content_layout);
            mMyProfileContentLayout.setOnClickListener(this);
            mMyProfileImage = (ImageView)itemView.findViewById(R.id.profile_image);
            mContent = (TextView)itemView.findViewById(R.id.content);
            mIntroduceLayout = (LinearLayout)itemView.findViewById(R.id.introduce_layout);
            mIntroduce = (TextView)itemView.findViewById(R.id.introduce_text);
            mNotificationCenterLayout = (RelativeLayout)itemView.findViewById(R.id.notification_center_layout);
            mItemListSectionTitle = (TextView)itemView.findViewById(R.id.item_list_section_title);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change notifies the listener, not only the first.
            mOnTextChangedListener.onTextChanged();
            mIsSearchMode = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onClick(View v) {
            // A header holder's layout position is 0, so both header click targets report position
            // 0 and the listener tells them apart by the view passed in.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mItemLayout;
        public ImageView    mProfileImage;
        public TextView     mContent;
        public TextView     mContentSub;
        public LinearLayout mGradeLayout;
        public ImageView    mGradeC;
        public ImageView    mGradeB;
        public ImageView    mGradeA;
        public LinearLayout mIntroduceLayout;
        public TextView     mIntroduceText;
        public RelativeLayout mViewWeddingListLayout;
        public ImageView      mViewWeddingImage;
        public RelativeLayout mBadgeLayout;
        public TextView       mBadgeText;

        public ViewHolderItem(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout)itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mProfileImage = (ImageView)itemView.findViewById(R.id.profile_image);
            mContent = (TextView)itemView.findViewById(R.id.content);
            mContentSub = (TextView)itemView.findViewById(R.id.content_sub);
            mGradeLayout = (LinearLayout)itemView.findViewById(R.id.grade_layout);
            mGradeC = (ImageView)itemView.findViewById(R.id.grade_c);
            mGradeB = (ImageView)itemView.findViewById(R.id.grade_b);
            mGradeA = (ImageView)itemView.findViewById(R.id.grade_a);
            mIntroduceLayout = (LinearLayout)itemView.findViewById(R.id.introduce_layout);
            mIntroduceText = (TextView)itemView.findViewById(R.id.introduce_text);
            mViewWeddingListLayout = (RelativeLayout)itemView.findViewById(R.id.view_wedding_list_layout);
            mViewWeddingListLayout.setOnClickListener(this);
            mViewWeddingImage = (ImageView)itemView.findViewById(R.id.view_wedding_image);
            mBadgeLayout = (RelativeLayout)itemView.findViewById(R.id.badge_layout);
            mBadgeText = (TextView)itemView.findViewById(R.id.badge_count);
        }

        @Override
        public void onClick(View v) {
            // The reported position counts the header row, so the listener must subtract 1 to
            // index mItemList.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }


    /**
     * Replaces the list reference only and calls no notify method, so the caller must notify the
     * adapter for the RecyclerView to redraw.
     */
    public void setItem(List<FirstLevel> items) {
        mItemList = items;
    }

    /**
     * Called on each search-text change in the header.
     */
    public interface OnTextChangedListener {
        public void onTextChanged();
    }

    /**
     * Receives clicks from header and item views with the clicked holder's layout position.
     */
    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View v, int position);
    }
}
