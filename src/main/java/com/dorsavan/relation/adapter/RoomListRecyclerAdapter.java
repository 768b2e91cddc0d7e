/*
 * Shows a search box header at position 0, then one chat-room row for each Room, with row p
 * binding list index p - 1. Each row shows a title, an image, the latest message, a date and an
 * unread badge. Group room types get fixed icons. Other rooms look up their member's photo in the
 * application's GlobalState, where mFirstLevelMap gives an index into mFirstLevelList. The date
 * shows a time-style pattern for messages from today and a date pattern otherwise. Header typing,
 * search-mode focus and click forwarding work exactly as in the profile list, through one host
 * object cast to both listener interfaces.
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
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.DateUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RoomListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Room> mItemList;
    /**
     * Always the header holder created last, exposed so the host can reach the search box.
     */
    public ViewHolderHeader mViewHolderHeader;
    private OnTextChangedListener mOnTextChangedListener;
    private OnRecyclerItemClickListener mItemClickListener;
    /**
     * Becomes true on the first header text change and is never cleared here. While it is true,
     * header binds request focus.
     */
    private boolean mIsSearchMode = false;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Shared application state that supplies the member lookup map and list used for row images.
     */
    private GlobalState mGlobalState;

    public interface OnTextChangedListener {
        public void onTextChanged();
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View view, int position);
    }

    /**
     * The listener must implement both interfaces, or a cast throws ClassCastException. The
     * application context must be a GlobalState for the cast at the end to succeed.
     */
    public RoomListRecyclerAdapter(Context context, List<Room> itemList, Object listener) {

        mContext = context;
        mItemList = itemList;
        mOnTextChangedListener = (OnTextChangedListener)listener;
        mItemClickListener = (OnRecyclerItemClickListener)listener;
        mGlobalState = (GlobalState)mContext.getApplicationContext();

    }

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
            view = inflater.inflate(R.layout.room_list_item, parent, false);
            viewHolder = new ViewHolderItem(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof ViewHolderHeader) {

            ViewHolderHeader viewHolderHeader = (ViewHolderHeader)holder;

            if(mIsSearchMode) {
                viewHolderHeader.mSearchEdit.requestFocus();
            }

        } else if(holder instanceof ViewHolderItem){

            // Skips the header. For example, position 1 shows mItemList.get(0).
            final Room item = mItemList.get(position - 1);

            String roomName = "";

            // A null or empty room name falls back to the room_title_no_member string, so the
            // title is never blank.
            if(item.mRoomName != null && !item.mRoomName.isEmpty()) {
                roomName = item.mRoomName;
            } else {
                roomName = mContext.getString(R.string.room_title_no_member);
            }

            ViewHolderItem viewHolderItem = (ViewHolderItem)holder;
            
            // Room types "M" and "G" use fixed icons. Any other type takes the photo of the member
            // in mMemberCode. A load still pending for the recycled row is cancelled first.
            ImageLoader.getInstance().cancelDisplayTask(viewHolderItem.mProfileImage);
            if(Constants.ROOM_TYPE_GROUP.equals(item.mRoomType)){

                viewHolderItem.mProfileImage.setImageResource(R.drawable.ic_chat_group_default);
            } else if(Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(item.mRoomType)) {

                viewHolderItem.mProfileImage.setImageResource(R.drawable.ic_group_default);
            } else {

                // A member code missing from the map gets the default male placeholder and no
                // photo load.
                if(mGlobalState.mFirstLevelMap.get(item.mMemberCode) == null) {

                    Common.setProfileDefault(Constants.SEX_MAN, viewHolderItem.mProfileImage);

                } else {

                    if(mGlobalState.mFirstLevelMap.get(item.mMemberCode) != null) {

                        // The map value is used as the index into mFirstLevelList. The map and the
                        // list must stay in step, or this either picks the wrong member or throws
                        // IndexOutOfBoundsException.
                        FirstLevel firstLevel = mGlobalState.mFirstLevelList.get(mGlobalState.mFirstLevelMap.get(item.mMemberCode));

                        // The placeholder matching the member's sex is shown first, and the photo
                        // load below replaces it only when a URL exists.
                        Common.setProfileDefault(firstLevel.mSex, viewHolderItem.mProfileImage);

                        if(firstLevel.mProfileUrl != null && !firstLevel.mProfileUrl.isEmpty()) {

                            // The content URL is built from the room's member code together with
                            // the first-level entry's profile path.
                            String url = StreamUtils.getContentUrl(item.mMemberCode, firstLevel.mProfileUrl, true);

                            ImageLoader.getInstance().displayImage(url, viewHolderItem.mProfileImage);
                        }

                    } else {
                        Common.setProfileDefault(Constants.SEX_MAN, viewHolderItem.mProfileImage);
                    }
                }
            }

            viewHolderItem.mName.setText(roomName);

            String itemDate;
            // Both today and the message are formatted with format_date_message, and the two
            // strings are compared. For example, a message sent today matches and shows the
            // format_date_sent pattern, while one from yesterday differs and shows
            // format_date_message.
            String currentDate = DateUtils.getCurrentDateFormat(mContext.getString(R.string.format_date_message));
            // Room dates are parsed with the messenger server pattern, not the general server
            // pattern used for requests.
            long contentTimeMillis = DateUtils.dateFormatToMillis(item.mDate, mContext.getString(R.string.format_date_messenger_server));
            String contentDate = DateUtils.millisToDateFormat(contentTimeMillis, mContext.getString(R.string.format_date_message));

            if(currentDate.equals(contentDate)) {

                itemDate = DateUtils.millisToDateFormat(contentTimeMillis, mContext.getString(R.string.format_date_sent));
            } else {
                itemDate = DateUtils.millisToDateFormat(contentTimeMillis, mContext.getString(R.string.format_date_message));
            }

            viewHolderItem.mDate.setText(itemDate);
            viewHolderItem.mLatestMessage.setText(item.mMessage);

            // The unread count arrives as a string. For example, "3" shows the badge with the text
            // "3" and "0" hides it, while a null or non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            if(Integer.parseInt(item.mUnReadCount) > 0) {

                viewHolderItem.mBadgeLayout.setVisibility(View.VISIBLE);
                viewHolderItem.mBadgeCount.setText(item.mUnReadCount);

            } else {
                // The badge is hidden explicitly so a recycled row does not keep another room's
                // count.
                viewHolderItem.mBadgeLayout.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        // Adds 1 for the header, so an empty room list still shows the search box.
        return 1 + mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is always the header, and every other position is a room row.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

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
            // Fires on every edit, deletions included, and then turns on search mode.
            mOnTextChangedListener.onTextChanged();
            mIsSearchMode = true;
        }

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void onClick(View v) {
            // The remove icon reports the header's layout position, normally 0.
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    /**
     * Only item_layout is clickable. The position it reports includes the header offset, so the
     * matching room is at position - 1.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout mItemLayout;
        public ImageView mProfileImage;
        public TextView mName;
        public TextView mDate;
        public TextView mLatestMessage;
        public RelativeLayout mBadgeLayout;
        public TextView mBadgeCount;

        public ViewHolderItem(View itemView) {
            super(itemView);
            mItemLayout = (LinearLayout)itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mProfileImage = (ImageView)itemView.findViewById(R.id.profile_image);
            mName = (TextView)itemView.findViewById(R.id.name);
            mDate = (TextView)itemView.findViewById(R.id.date);
            mLatestMessage = (TextView)itemView.findViewById(R.id.latest_message);
            mBadgeLayout = (RelativeLayout)itemView.findViewById(R.id.badge_layout);
            mBadgeCount = (TextView)itemView.findViewById(R.id.badge_count);
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    /**
     * Replaces the list only. The caller must notify the RecyclerView for rows to change.
     */
    public void setItem(List<Room> itemList) {

        mItemList = itemList;
    }
}
