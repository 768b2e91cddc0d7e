/*
 * Binds a list of chat Message objects into room_item rows. Each row holds both an own-message
 * layout and a member-message layout, and only one of them is made visible per item.
 * onBindViewHolder first resets a recycled holder through initializeViewHolder. It then compares
 * each item with the item just before it to decide whether to show a day divider and whether a
 * bubble joins the previous one with the same-time background. Clicks and long clicks on row views
 * go, with the layout position, to the one listener object given to the constructor, and the
 * holder then adjusts link handling on message text. setItem swaps the list that every read goes
 * through.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.Message;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.DateUtils;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RoomRecyclerAdapter extends RecyclerView.Adapter<RoomRecyclerAdapter.ViewHolder> {

    private static final String TAG = "RoomRecyclerAdapter";

    private Context mContext;
    /**
     * Holds the caller's list reference itself, not a copy. Every position lookup, including
     * position - 1 for the previous item, reads from it, so caller changes show on the next bind.
     */
    private List<Message> mItemList;

    /**
     * Both listener fields hold the same object passed to the constructor, cast to each interface.
     */
    private OnRecyclerItemClickListener mClickListener;
    private OnRecyclerItemLongClickListener mLongClickListener;

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View view, int position);
    }

    public interface OnRecyclerItemLongClickListener {
        public void onRecyclerItemLongClick(View view, int position);
    }

    /**
     * Constructor.
     *
     * @param context  the activity context.
     * @param itemList the item list.
     * @param listener the click listener.
     */
    public RoomRecyclerAdapter(Context context, List<Message> itemList, Object listener) {
        mContext = context;
        mItemList = itemList;
        // listener must implement both OnRecyclerItemClickListener and
        // OnRecyclerItemLongClickListener, or one of these casts throws ClassCastException. A null
        // listener passes both casts but then throws NullPointerException on the first click or
        // long click.
        mClickListener = (OnRecyclerItemClickListener) listener;
        mLongClickListener = (OnRecyclerItemLongClickListener) listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        // Inflated with attachToRoot false so that RecyclerView adds the row itself. The parent is
        // passed only so the layout's own layout params are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.room_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Must run before the branches below. They set only some of the holder's views, so without
        // this reset a recycled row could keep text, backgrounds or icons from the item it showed
        // before.
        initializeViewHolder(holder);

        Message item = mItemList.get(position);
        if (item.mIsMyMessage) {
            holder.mLayoutChatMe.setVisibility(View.VISIBLE);
            holder.mLayoutChatMember.setVisibility(View.GONE);

            // The first row always gets a divider because there is no previous item to compare it
            // with.
            if (position == 0 || getItemCount() == 1) {
                long timeMillis = DateUtils.dateFormatToMillis(item.mDate, mContext.getString(R.string.format_date_messenger_server));
                String dateDivider = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_divider));
                holder.mLayoutDateDividerMe.setVisibility(View.VISIBLE);
                holder.mDateDividerMe.setText(dateDivider);
            } else {

                // Both dates are parsed with the server format and re-rendered with the divider
                // format. A divider is hidden only when the two rendered strings match, and the
                // previous item is compared whoever sent it. Example: two messages that render to
                // the same divider string show one divider, above the first of them.
                long timeMillis = DateUtils.dateFormatToMillis(mItemList.get(position - 1).mDate, mContext.getString(R.string.format_date_messenger_server));
                String previousItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_divider));
                timeMillis = DateUtils.dateFormatToMillis(item.mDate, mContext.getString(R.string.format_date_messenger_server));
                String currentItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_divider));
                if (previousItemDate.compareTo(currentItemDate) == 0) {
                    holder.mLayoutDateDividerMe.setVisibility(View.GONE);
                } else {
                    holder.mLayoutDateDividerMe.setVisibility(View.VISIBLE);
                    holder.mDateDividerMe.setText(currentItemDate);
                }
            }

            // Only a successfully sent own message shows its unread count and time. A failed one
            // keeps the empty texts from initializeViewHolder, and any other status sets neither
            // these views nor the retry icons.
            if (Constants.MESSAGE_STATUS_SUCCESS.equals(item.mMessageStatus)) {
                // The count is a string. A value equal to UNREAD_ZERO is shown as blank rather
                // than as a zero.
                if (item.mUnreadCount.equals(Constants.UNREAD_ZERO)) {
                    holder.mUnreadCountMe.setText("");
                } else {
                    holder.mUnreadCountMe.setText(item.mUnreadCount);
                }

                // mMessageItemDate must not be null here, since isEmpty is called on it. An empty
                // value hides the date view.
                if (item.mMessageItemDate.isEmpty()) {
                    holder.mDateMe.setVisibility(View.GONE);
                } else {
                    holder.mDateMe.setVisibility(View.VISIBLE);
                    holder.mDateMe.setText(item.mMessageItemDate);
                }

            } else if (Constants.MESSAGE_STATUS_FAIL.equals(item.mMessageStatus)) {

                // Stores the bound position as the resend area's tag. The retry and delete icons
                // are set on every bind because initializeViewHolder clears both bitmaps.
                holder.mReSendLayout.setTag(position);
                holder.mRetryMe.setImageResource(R.drawable.ic_chat_resend);

                holder.mRemoveMe.setImageResource(R.drawable.ic_chat_delete);
            }

            // Exit and invite items are shown as a notice in mLayoutExitRoom, with the member name
            // formatted into a string resource. mMessageMe then keeps the empty text and
            // transparent background from the reset.
            if (item.mMessageKey.equals(Constants.CONTENT_TYPE_EXIT_ROOM)) {
                holder.mLayoutExitRoom.setVisibility(View.VISIBLE);

                String exitRoom = String.format(mContext.getString(R.string.room_exit), item.mMemberName);

                holder.mExitRoomDescription.setText(exitRoom);
            } else if (item.mMessageKey.equals(Constants.CONTENT_TYPE_INVITE_ROOM)) {
                holder.mLayoutExitRoom.setVisibility(View.VISIBLE);

                String inviteMessage = String.format(mContext.getString(R.string.room_invite_message), item.mMemberName);

                holder.mExitRoomDescription.setText(inviteMessage);
            } else {
                setMessageTextSize(holder.mMessageMe);
                holder.mMessageMe.setText(item.mMessage);

                // A bubble gets the same-time background only when the previous item is also mine,
                // is not an exit or invite notice, and renders to the same string as this item
                // under the sent-time format. In every other case the plain background starts a
                // new group.
                if (position == 0 || getItemCount() == 1) {
                    holder.mMessageMe.setBackgroundResource(R.drawable.chat_list_item_my_message_back);
                } else {
                    Message previousItem = mItemList.get(position - 1);
                    if (previousItem.mMessageKey.equals(Constants.CONTENT_TYPE_EXIT_ROOM) || previousItem.mMessageKey.equals(Constants.CONTENT_TYPE_INVITE_ROOM)) {
                        holder.mMessageMe.setBackgroundResource(R.drawable.chat_list_item_my_message_back);
                    } else {
                        if (previousItem.mIsMyMessage) {

                            // Example: if both dates render to the same sent-time string, this
                            // bubble joins the previous one. Any difference in that string starts
                            // a new group, even when the divider date is the same.
                            long timeMillis = DateUtils.dateFormatToMillis(previousItem.mDate, mContext.getString(R.string.format_date_messenger_server));
                            String previousItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_sent));
                            timeMillis = DateUtils.dateFormatToMillis(item.mDate, mContext.getString(R.string.format_date_messenger_server));
                            String currentItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_sent));

                            if (previousItemDate.equals(currentItemDate)) {
                                holder.mMessageMe.setBackgroundResource(R.drawable.chat_list_item_my_message_same_time_back);
                            } else {
                                holder.mMessageMe.setBackgroundResource(R.drawable.chat_list_item_my_message_back);
                            }
                        } else {
                            holder.mMessageMe.setBackgroundResource(R.drawable.chat_list_item_my_message_back);
                        }
                    }
                }
            }

        } else {
            // Member branch: shows only the member layout. The exit/invite notice is never made
            // visible here, so it stays hidden from the reset.
            holder.mLayoutChatMember.setVisibility(View.VISIBLE);
            holder.mLayoutChatMe.setVisibility(View.GONE);

            // Same divider rule as for own messages: the first row always gets one, and later rows
            // get one only when the rendered divider date differs from the previous item's.
            if (position == 0 || getItemCount() == 1) {
                long timeMillis = DateUtils.dateFormatToMillis(item.mDate, mContext.getString(R.string.format_date_messenger_server));
                String dateDivider = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_divider));
                holder.mLayoutDateDividerMember.setVisibility(View.VISIBLE);
                holder.mDateDividerMember.setText(dateDivider);
            } else {
                long timeMillis = DateUtils.dateFormatToMillis(mItemList.get(position - 1).mDate, mContext.getString(R.string.format_date_messenger_server));
                String previousItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_divider));
                timeMillis = DateUtils.dateFormatToMillis(item.mDate, mContext.getString(R.string.format_date_messenger_server));
                String currentItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_divider));
                if (previousItemDate.compareTo(currentItemDate) == 0) {
                    holder.mLayoutDateDividerMember.setVisibility(View.GONE);
                } else {
                    holder.mLayoutDateDividerMember.setVisibility(View.VISIBLE);
                    holder.mDateDividerMember.setText(currentItemDate);
                }
            }

            // The default profile image is set first, so that when there is no profile URL the row
            // shows the default instead of the picture left from its earlier item.
            Common.setProfileDefault(Constants.SEX_MAN, holder.mProfileImageMember);
            if (item.mProfileUrl != null && !item.mProfileUrl.isEmpty()) {
                // StreamUtils.getContentUrl builds the URL from the member code and the stored
                // profile path, and ImageLoader loads it into the view.
                String url = StreamUtils.getContentUrl(item.mMemberCode, item.mProfileUrl, true);
                ImageLoader.getInstance().displayImage(url, holder.mProfileImageMember);
            }

            holder.mNameMember.setText(item.mMemberName);

            // Unlike own messages, member rows show the unread count and the date whatever the
            // message status.
            if (item.mUnreadCount.equals(Constants.UNREAD_ZERO)) {
                holder.mUnreadCountMember.setText("");
            } else {
                holder.mUnreadCountMember.setText(item.mUnreadCount);
            }

            if (item.mMessageItemDate.isEmpty()) {
                holder.mDateMember.setVisibility(View.GONE);
            } else {
                holder.mDateMember.setVisibility(View.VISIBLE);
                holder.mDateMember.setText(item.mMessageItemDate);
            }

            setMessageTextSize(holder.mMessageMember);
            holder.mMessageMember.setText(item.mMessage);

            // The profile image, name and plain background are shown unless the previous item is
            // from a member, is not an exit or invite notice, renders to the same sent-time string
            // and has the same member code.
            if (position == 0 || getItemCount() == 1) {
                holder.mProfileImageMember.setVisibility(View.VISIBLE);
                holder.mNameMember.setVisibility(View.VISIBLE);
                holder.mMessageMember.setBackgroundResource(R.drawable.chat_list_item_member_message_back);
            } else {
                Message previousItem = mItemList.get(position - 1);
                if (previousItem.mMessageKey.equals(Constants.CONTENT_TYPE_EXIT_ROOM) || previousItem.mMessageKey.equals(Constants.CONTENT_TYPE_INVITE_ROOM)) {
                    holder.mProfileImageMember.setVisibility(View.VISIBLE);
                    holder.mNameMember.setVisibility(View.VISIBLE);
                    holder.mMessageMember.setBackgroundResource(R.drawable.chat_list_item_member_message_back);
                } else {
                    if (!previousItem.mIsMyMessage) {
                        long timeMillis = DateUtils.dateFormatToMillis(previousItem.mDate, mContext.getString(R.string.format_date_messenger_server));
                        String previousItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_sent));
                        timeMillis = DateUtils.dateFormatToMillis(item.mDate, mContext.getString(R.string.format_date_messenger_server));
                        String currentItemDate = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_sent));

                        // Example: two messages from member code A that render to the same
                        // sent-time string collapse, and the second hides its header. A message
                        // from member B at that same time shows its own profile and name.
                        if (previousItemDate.equals(currentItemDate)) {
                            if (previousItem.mMemberCode.equals(item.mMemberCode)) {
                                // INVISIBLE keeps the image's space so the bubble stays indented
                                // like the first one. The name is removed with GONE.
                                holder.mProfileImageMember.setVisibility(View.INVISIBLE);
                                holder.mNameMember.setVisibility(View.GONE);
                                holder.mMessageMember.setBackgroundResource(R.drawable.chat_list_item_member_message_same_time_back);
                            } else {
                                holder.mProfileImageMember.setVisibility(View.VISIBLE);
                                holder.mNameMember.setVisibility(View.VISIBLE);
                                holder.mMessageMember.setBackgroundResource(R.drawable.chat_list_item_member_message_back);
                            }
                        } else {
                            holder.mProfileImageMember.setVisibility(View.VISIBLE);
                            holder.mNameMember.setVisibility(View.VISIBLE);
                            holder.mMessageMember.setBackgroundResource(R.drawable.chat_list_item_member_message_back);
                        }
                    } else {
                        holder.mProfileImageMember.setVisibility(View.VISIBLE);
                        holder.mNameMember.setVisibility(View.VISIBLE);
                        holder.mMessageMember.setBackgroundResource(R.drawable.chat_list_item_member_message_back);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the current list, so after setItem the count follows the new list.
        return mItemList.size();
    }

    /**
     * Looks up every room_item view once. It registers itself as the click listener on the row
     * root, resend area, profile image and both message texts, and as the long-click listener on
     * the two message texts only.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public RelativeLayout mRoomItemRoot;
        public RelativeLayout mLayoutChatMe;
        public LinearLayout mLayoutDateDividerMe;
        public TextView mDateDividerMe;
        public LinearLayout mLayoutExitRoom;
        public TextView mExitRoomDescription;
        public TextView mUnreadCountMe;
        public TextView mDateMe;
        public RelativeLayout mReSendLayout;
        public ImageView mRetryMe;
        public ImageView mRemoveMe;
        public TextView mMessageMe;
        public RelativeLayout mLayoutChatMember;
        public ImageView mProfileImageMember;
        public TextView mNameMember;
        public LinearLayout mLayoutDateDividerMember;
        public TextView mDateDividerMember;
        public TextView mUnreadCountMember;
        public TextView mDateMember;
        public TextView mMessageMember;

        public ViewHolder(View itemView) {
            super(itemView);

            // The casts require room_item to declare each of these ids with the view type it is
            // cast to.
            mRoomItemRoot = (RelativeLayout) itemView.findViewById(R.id.room_item_root);
            mRoomItemRoot.setOnClickListener(this);

            mLayoutChatMe = (RelativeLayout) itemView.findViewById(R.id.layout_chat_me);

            mLayoutDateDividerMe = (LinearLayout) itemView.findViewById(R.id.layout_date_divider_me);
            mDateDividerMe = (TextView) itemView.findViewById(R.id.date_divider_me);

            mLayoutExitRoom = (LinearLayout) itemView.findViewById(R.id.layout_exit_room);
            mExitRoomDescription = (TextView) itemView.findViewById(R.id.exit_room_description);

            mUnreadCountMe = (TextView) itemView.findViewById(R.id.unread_count_me);
            mDateMe = (TextView) itemView.findViewById(R.id.date_me);

            mReSendLayout = (RelativeLayout) itemView.findViewById(R.id.resend_layout);
            mReSendLayout.setOnClickListener(this);

            mRetryMe = (ImageView) itemView.findViewById(R.id.retry_me);
            mRemoveMe = (ImageView) itemView.findViewById(R.id.remove_me);

            mMessageMe = (TextView) itemView.findViewById(R.id.message_me);
            mMessageMe.setOnClickListener(this);
            mMessageMe.setOnLongClickListener(this);

            mLayoutChatMember = (RelativeLayout) itemView.findViewById(R.id.layout_chat_member);

            mProfileImageMember = (ImageView) itemView.findViewById(R.id.profile_image_member);
            mProfileImageMember.setOnClickListener(this);

            mNameMember = (TextView) itemView.findViewById(R.id.name_member);

            mLayoutDateDividerMember = (LinearLayout) itemView.findViewById(R.id.layout_date_divider_member);
            mDateDividerMember = (TextView) itemView.findViewById(R.id.date_divider_member);

            mUnreadCountMember = (TextView) itemView.findViewById(R.id.unread_count_member);
            mDateMember = (TextView) itemView.findViewById(R.id.date_member);

            mMessageMember = (TextView) itemView.findViewById(R.id.message_member);
            mMessageMember.setOnClickListener(this);
            mMessageMember.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "Room Recycler Adapter - On click - position: " + getLayoutPosition());

            // The outer listener is told first, for every clicked view, with the layout position.
            // The switch below then does work local to that view.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());

            switch (v.getId()) {
                case R.id.room_item_root:
                    // A tap on the row background hides the soft keyboard.
                    Common.hideKeyboard(mContext, mRoomItemRoot);
                    break;
                case R.id.message_me:
                case R.id.message_member:
                    TextView contentText = (TextView) v;
                    // Link detection and the link movement method are switched on only when a
                    // message text is tapped, so links in it become active from that tap on.
                    contentText.setAutoLinkMask(Linkify.ALL);
                    contentText.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            Log.i(TAG, "Room Recycler Adapter - On Long click - position: " + getLayoutPosition());

            mLongClickListener.onRecyclerItemLongClick(v, getLayoutPosition());

            switch (v.getId()) {
                case R.id.message_me:
                case R.id.message_member:
                    TextView contentText = (TextView) v;
                    // Removes the link movement method set on click, then registers this holder
                    // again for click and long click so the text view keeps reporting both events.
                    contentText.setMovementMethod(null);
                    contentText.setOnClickListener(this);
                    contentText.setOnLongClickListener(this);
                    break;
                default:
                    break;
            }
            // Returning true consumes the long press, so no click event follows it.
            return true;
        }
    }

    /**
     * Replaces the item list.
     *
     * @param itemList the new item list.
     */
    public void setItem(List<Message> itemList) {
        // Only swaps the reference. The caller must still notify the adapter for visible rows to
        // be bound again.
        mItemList = itemList;
    }

    /**
     * Resets the views that onBindViewHolder sets in only some branches. These are the notice
     * layout, both message texts and backgrounds, the own unread count and date, and the retry and
     * delete icons.
     */
    private void initializeViewHolder(ViewHolder holder) {
        holder.mLayoutExitRoom.setVisibility(View.GONE);
        holder.mExitRoomDescription.setText("");
        holder.mMessageMe.setText("");
        holder.mMessageMe.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        holder.mUnreadCountMe.setText("");
        holder.mDateMe.setText("");
        holder.mRetryMe.setImageBitmap(null);
        holder.mRemoveMe.setImageBitmap(null);
        holder.mMessageMember.setText("");
        holder.mMessageMember.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
    }

    private void setMessageTextSize(TextView textView) {
        // Reads the index from preferences on every call, so a changed setting applies to each row
        // as it is bound. Sizes are in scaled pixels. An index matching no case leaves the size
        // unchanged, which on a recycled row can be the size from its earlier bind.
        int textSizeIndex = Common.getRoomTextSizeFromPreference(mContext);
        switch (textSizeIndex) {
            case Constants.ROOM_TEXT_SIZE_INDEX_SMALL:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.ROOM_TEXT_SIZE_VALUE_SMALL);
                break;
            case Constants.ROOM_TEXT_SIZE_INDEX_NORMAL:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.ROOM_TEXT_SIZE_VALUE_NORMAL);
                break;
            case Constants.ROOM_TEXT_SIZE_INDEX_LARGE:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.ROOM_TEXT_SIZE_VALUE_LARGE);
                break;
            case Constants.ROOM_TEXT_SIZE_INDEX_VERY_LARGE:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.ROOM_TEXT_SIZE_VALUE_VERY_LARGE);
                break;
            default:
                break;
        }
    }
}
