/*
 * Turns a list of FirstLevel contacts into a RecyclerView in which position 0 is a single header
 * and every later position is one contact row. The header shows the user's own profile from
 * GlobalState, a search field, a rebuilt list of group views and a section title. One listener
 * object passed to the constructor receives search text changes, row and header clicks, and group
 * view clicks and long clicks. Search mode is set by the header's text watcher and read when the
 * header is bound. The group list and level type are set from outside and read at bind time, so
 * set them before the header is first bound.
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
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.dorsavan.relation.widget.AddGroupView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FirstLevelRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both holder types report clicks through this. The position is the holder's layout position,
     * so header views report 0 and contact rows report their index in mItemList plus one.
     */
    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(View view, int position);
    }

    /**
     * Carries no text, so a receiver that needs the query must read it itself, for example from
     * mViewHolderHeader.mSearchEdit.
     */
    public interface OnTextChangedListener {
        void onTextChanged();
    }

    /**
     * getItemViewType returns the header type only for position 0, so exactly one header holder is
     * expected per list.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private Context mContext;

    private List<FirstLevel> mItemList;
    private OnRecyclerItemClickListener mItemClickListener;
    private OnTextChangedListener mOnTextChangedListener;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;
    private GlobalState mGlobalState;
    /**
     * Compared against Constants.LEVEL_FIRST and LEVEL_SECOND. It stays 0 until setLevelType is
     * called, and a value matching neither leaves the section title as it was.
     */
    private int mLevelType;

    private boolean mIsSearchMode = false;
    private ArrayList<GroupItem> mGroupItemList;

    /**
     * Holds the most recently created header holder. setGroupView, addGroupView and the
     * search-focus step write through this field rather than through the holder being bound, so it
     * must be non-null before any of them run.
     */
    public ViewHolderHeader mViewHolderHeader;


    // The listener object must implement all four listener interfaces.
    public FirstLevelRecyclerAdapter(Context context, List<FirstLevel> itemList, Object listener) {
        mContext = context;
        mItemList = itemList;
        // Each cast throws ClassCastException here if the listener lacks that interface. The
        // GlobalState cast also requires the application object to be a GlobalState.
        mOnTextChangedListener = (OnTextChangedListener) listener;
        mItemClickListener = (OnRecyclerItemClickListener) listener;
        mOnClickListener = (View.OnClickListener) listener;
        mOnLongClickListener = (View.OnLongClickListener) listener;
        mGlobalState = (GlobalState) mContext.getApplicationContext();
    }

    /**
     * Acts as its own text watcher and click listener. The remove icon, the profile content and
     * the notification center all send position 0 to mItemClickListener, so the receiver can tell
     * them apart only by the clicked view.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder implements
            TextWatcher, View.OnClickListener {

        public EditText mSearchEdit;
        public ImageView mSearchRemove;

        public LinearLayout mMyProfileLayout;
        public LinearLayout mMyProfileContentLayout;
        public ImageView mMyProfileImage;
        public TextView mContent;

        public LinearLayout mIntroduceLayout;
        public TextView mIntroduce;

        public RelativeLayout mNotificationCenterLayout;

        public LinearLayout mGroupListLayout;
        public ViewGroup mGroupListViewGroup;

        public TextView mItemListSectionTitle;

        public ViewHolderHeader(View itemView) {
            super(itemView);

            mSearchEdit = (EditText) itemView.findViewById(R.id.search_edit);
            mSearchEdit.addTextChangedListener(this);

            mSearchRemove = (ImageView)itemView.findViewById(R.id.search_remove);
            mSearchRemove.setOnClickListener(this);


            mMyProfileLayout = (LinearLayout) itemView.findViewById(R.id.my_profile_layout);

            mMyProfileContentLayout = (LinearLayout) itemView.findViewById(R.id.my_profile_content_layout);
            mMyProfileContentLayout.setOnClickListener(this);
            mMyProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            mContent = (TextView) itemView.findViewById(R.id.content);

            mIntroduceLayout = (LinearLayout) itemView.findViewById(R.id.introduce_layout);
            mIntroduce = (TextView) itemView.findViewById(R.id.introduce_text);

            mNotificationCenterLayout = (RelativeLayout) itemView.findViewById(R.id.notification_center_layout);
            mNotificationCenterLayout.setOnClickListener(this);

            mGroupListLayout = (LinearLayout) itemView.findViewById(R.id.group_list_layout);
            mGroupListViewGroup = (ViewGroup)itemView.findViewById(R.id.add_group_layout);

            mItemListSectionTitle = (TextView) itemView.findViewById(R.id.item_list_section_title);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The listener is called before the flag is updated, so work it does synchronously
            // still runs while the old search-mode value is in effect.
            mOnTextChangedListener.onTextChanged();
            // Search mode lasts while there is text; later header binds in it skip rebuilding the
            // group list and instead move focus back to the search field.
            mIsSearchMode = s.length() > 0;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    /**
     * The whole row and the connection icon share one click handler, so the receiver tells them
     * apart by the view passed in.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout mItemLayout;

        public ImageView mProfileImage;

        public TextView mContent;
        public TextView mContentSub;
        public TextView mContentRecommend;


        public LinearLayout mGradeLayout;
        public ImageView mGradeC;
        public ImageView mGradeB;
        public ImageView mGradeA;

        public LinearLayout mIntroduceLayout;
        public TextView mIntroduceText;

        public RelativeLayout mViewConnectionLayout;
        public ImageView mViewConnectionImage;
        public RelativeLayout mBadgeLayout;
        public TextView mBadgeText;


        public ViewHolderItem(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);

            mProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            mContent = (TextView) itemView.findViewById(R.id.content);
            mContentSub = (TextView) itemView.findViewById(R.id.content_sub);
            mContentRecommend = (TextView) itemView.findViewById(R.id.content_recommend);


            mGradeLayout = (LinearLayout) itemView.findViewById(R.id.grade_layout);
            mGradeC = (ImageView) itemView.findViewById(R.id.grade_c);
            mGradeB = (ImageView) itemView.findViewById(R.id.grade_b);
            mGradeA = (ImageView) itemView.findViewById(R.id.grade_a);

            mIntroduceLayout = (LinearLayout) itemView.findViewById(R.id.introduce_layout);
            mIntroduceText = (TextView) itemView.findViewById(R.id.introduce_text);

            mViewConnectionLayout = (RelativeLayout) itemView.findViewById(R.id.view_connection_layout);
            mViewConnectionLayout.setOnClickListener(this);
            mViewConnectionImage = (ImageView) itemView.findViewById(R.id.view_connection_image);
            mBadgeLayout = (RelativeLayout) itemView.findViewById(R.id.badge_layout);
            mBadgeText = (TextView) itemView.findViewById(R.id.badge_count);
        }

        @Override
        public void onClick(View v) {
            // To index mItemList, the receiver subtracts 1 from this position, because the header
            // takes position 0.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // Any view type other than these two returns a null holder. getItemViewType produces only
        // these two values.
        if (viewType == VIEW_TYPE_HEADER) {
            view = inflater.inflate(R.layout.first_level_header_item, parent, false);
            viewHolder = new ViewHolderHeader(view);

            // Kept so that group list rebuilding and search-field focus can reach the header's
            // views later.
            mViewHolderHeader = (ViewHolderHeader)viewHolder;

        } else if (viewType == VIEW_TYPE_ITEM) {
            view = inflater.inflate(R.layout.first_level_list_item, parent, false);
            viewHolder = new ViewHolderItem(view);
        }

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderHeader) {
            ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;

            // The default image, chosen by sex, is applied on every bind. A recycled holder
            // therefore never keeps the last profile's picture, and the loader replaces the
            // default only when a profile URL exists.
            Common.setProfileDefault(mGlobalState.mMyProfile.mSex, viewHolderHeader.mMyProfileImage);

            if(mGlobalState.mMyProfile.mProfileUrl != null && !mGlobalState.mMyProfile.mProfileUrl.isEmpty()) {
                final String url = StreamUtils.getContentUrl(mGlobalState.mMyProfile.mCode, mGlobalState.mMyProfile.mProfileUrl, true);
                ImageLoader.getInstance().displayImage(url, viewHolderHeader.mMyProfileImage);
            }
            viewHolderHeader.mContent.setText(mGlobalState.mMyProfile.mName);

            if (mGlobalState.mMyProfile.mIntroduce != null && !mGlobalState.mMyProfile.mIntroduce.isEmpty()) {
                viewHolderHeader.mIntroduceLayout.setVisibility(View.VISIBLE);
                viewHolderHeader.mIntroduce.setText(mGlobalState.mMyProfile.mIntroduce);
            } else {
                // INVISIBLE keeps the layout's space, so the header keeps the same height whether
                // or not an introduction is shown.
                viewHolderHeader.mIntroduceLayout.setVisibility(View.INVISIBLE);
            }

            // Skipping the rebuild while searching keeps the existing group views as they are.
            // setGroupView removes and re-adds every group view, so without this skip each
            // keystroke would rebuild them.
            if(!mIsSearchMode) {
                setGroupView();
            }

            if(mLevelType == Constants.LEVEL_FIRST) {
                viewHolderHeader.mItemListSectionTitle.setText(mContext.getString(R.string.first_level_title));
            } else if(mLevelType == Constants.LEVEL_SECOND) {
                viewHolderHeader.mItemListSectionTitle.setText(mContext.getString(R.string.connections_fragment_second_level));
            }

            if (mIsSearchMode) {
                // A header rebind can take focus away from the search field, so focus is requested
                // again. This goes through the stored header field, which is the same holder as
                // long as only one header has been created.
                mViewHolderHeader.mSearchEdit.requestFocus();
            }



        } else if (holder instanceof ViewHolderItem) {
            // Position 0 is the header, so list items start at index 0 from position 1.
            final FirstLevel item = mItemList.get(position - 1);

            ViewHolderItem viewHolderItem = (ViewHolderItem) holder;

            Common.setProfileDefault(item.mSex, viewHolderItem.mProfileImage);

            if(item.mProfileUrl != null && !item.mProfileUrl.isEmpty()) {
                final String url = StreamUtils.getContentUrl(item.mCode, item.mProfileUrl, true);
                ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
            }


            viewHolderItem.mContent.setText(item.mName);

            // When the helper yields null or empty text, the subtitle is removed with GONE so the
            // row collapses.
            final String companyDescription = Common.makeCompanyDescription(item.mCompany, item.mDuty);

            if (companyDescription != null && !companyDescription.isEmpty()) {
                viewHolderItem.mContentSub.setVisibility(View.VISIBLE);
                viewHolderItem.mContentSub.setText(companyDescription);
            } else {
                viewHolderItem.mContentSub.setVisibility(View.GONE);
            }


            // The recommend line appears only for levels other than LEVEL_FIRST, and only when a
            // link name exists. If the recommend string is R, the text is built as "R - " followed
            // by the link name.
            if(mLevelType == Constants.LEVEL_FIRST) {
                viewHolderItem.mContentRecommend.setVisibility(View.GONE);
            } else {
                if (item.mLinkManName != null && !item.mLinkManName.isEmpty()) {
                    viewHolderItem.mContentRecommend.setVisibility(View.VISIBLE);
                    StringBuilder recommendSb = new StringBuilder(mContext.getString(R.string.recommend));
                    recommendSb.append(" ");
                    recommendSb.append("-");
                    recommendSb.append(" ");
                    recommendSb.append(item.mLinkManName);
                    viewHolderItem.mContentRecommend.setText(recommendSb.toString());
                } else {
                    viewHolderItem.mContentRecommend.setVisibility(View.GONE);
                }
            }


            // Grade A shows three icons, B shows two and C shows one. A non-empty grade matching
            // none of these leaves the icons as the recycled holder last set them.
            if (item.mGrade != null && !item.mGrade.isEmpty()) {
                viewHolderItem.mGradeLayout.setVisibility(View.VISIBLE);

                if (item.mGrade.equals(Constants.GRADE_A)) {
                    viewHolderItem.mGradeC.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeB.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeA.setVisibility(View.VISIBLE);
                } else if (item.mGrade.equals(Constants.GRADE_B)) {
                    viewHolderItem.mGradeC.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeB.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeA.setVisibility(View.GONE);
                } else if (item.mGrade.equals(Constants.GRADE_C)) {
                    viewHolderItem.mGradeC.setVisibility(View.VISIBLE);
                    viewHolderItem.mGradeB.setVisibility(View.GONE);
                    viewHolderItem.mGradeA.setVisibility(View.GONE);
                }

            } else {
                viewHolderItem.mGradeLayout.setVisibility(View.GONE);
            }


            if(item.mBrief != null && !item.mBrief.isEmpty()) {
                viewHolderItem.mIntroduceLayout.setVisibility(View.VISIBLE);
                viewHolderItem.mIntroduceText.setText(item.mBrief);
            } else {
                // As with the header introduction, INVISIBLE keeps the row height stable when
                // there is no brief.
                viewHolderItem.mIntroduceLayout.setVisibility(View.INVISIBLE);
            }


            // The count is a String. Only null or exactly "0" disables the connection button and
            // hides the badge; any other string, such as "12", enables the button and shows that
            // text in the badge.
            if (item.mConnectionCount != null && !item.mConnectionCount.equals("0")) {
                viewHolderItem.mViewConnectionLayout.setEnabled(true);
                viewHolderItem.mViewConnectionImage.setImageResource(R.drawable.ic_view_connection);
                viewHolderItem.mBadgeLayout.setVisibility(View.VISIBLE);
                viewHolderItem.mBadgeText.setText(item.mConnectionCount);
            } else {
                viewHolderItem.mViewConnectionLayout.setEnabled(false);
                viewHolderItem.mViewConnectionImage.setImageResource(R.drawable.ic_first_level_empty);
                viewHolderItem.mBadgeLayout.setVisibility(View.GONE);
                // The badge text is cleared so a recycled row keeps no earlier count.
                viewHolderItem.mBadgeText.setText("");
            }

        }

    }

    @Override
    public int getItemCount() {
        // The extra 1 is for the header. An empty contact list still yields one row, so the header
        // always shows.
        return mItemList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return ((position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so the caller must trigger a
     * refresh for the change to appear.
     */
    public void setItem(List<FirstLevel> itemList) {
        mItemList = itemList;
    }

    public void setLevelType(int levelType) {
        mLevelType = levelType;
    }


    /**
     * The list is kept by reference and read on later header binds. setGroupView calls size() on
     * it, so it must be set before the first non-search header bind.
     */
    public void setGroupItemList(ArrayList<GroupItem> groupItemList) {
        mGroupItemList = groupItemList;
    }

    /**
     * Inflating against the group container supplies that container's layout params, while
     * attach=false lets addView attach the view exactly once. The position passed to setPosition
     * tells the click and long-click handlers which GroupItem was touched.
     */
    private void addGroupView(GroupItem item, int pos) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        AddGroupView addGroupView = (AddGroupView) inflater.inflate(R.layout.connections_list_group, mViewHolderHeader.mGroupListViewGroup, false);
        addGroupView.initLayout(mOnClickListener, mOnLongClickListener, item);
        addGroupView.setPosition(pos);

        // The divider is hidden only on the last entry, so with three groups only the view at pos
        // 2 loses its divider.
        if(pos == mGroupItemList.size() - 1) {
            addGroupView.getDivider().setVisibility(View.GONE);
        }
        mViewHolderHeader.mGroupListViewGroup.addView(addGroupView);
        mViewHolderHeader.mGroupListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches clear the container first, so repeated header binds never stack duplicate
     * group views. An empty group list also hides the whole section with GONE.
     */
    private void setGroupView() {
        if(mGroupItemList.size() > 0) {
            mViewHolderHeader.mGroupListLayout.setVisibility(View.VISIBLE);
            mViewHolderHeader.mGroupListViewGroup.removeAllViews();
            for(int i=0; i < mGroupItemList.size();i++) {
                GroupItem item = mGroupItemList.get(i);
                addGroupView(item, i);
            }
        } else {
            mViewHolderHeader.mGroupListViewGroup.removeAllViews();
            mViewHolderHeader.mGroupListLayout.setVisibility(View.GONE);
        }
    }
}
