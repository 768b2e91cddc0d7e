/*
 * Lists ConnectionRequest items one per row with no header, so an adapter position is also the
 * list index. Each row is shaped by mDelimiter. A sent request shows the send icon with the
 * request-again and cancel actions, and a received request shows the receive icon with the confirm
 * and reject actions. The main text joins the other party's name, a direction suffix and a message
 * taken from string resources. The subtitle date is formatted more or less fully depending on
 * whether it falls today or in the current year. Taps on the row and on all four action layouts
 * reach one listener together with the row's layout position.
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
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.ConnectionRequest;
import com.dorsavan.relation.util.DateUtils;

import java.util.List;

public class RequestListRecyclerAdapter extends RecyclerView.Adapter<RequestListRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private List<ConnectionRequest> mItemList;
    /**
     * Gets every click from every row, both the row body and its action buttons.
     */
    private OnRecyclerItemClickListener mClickListener;

    public interface OnRecyclerItemClickListener {

        public void onRecyclerItemClick(View view, int position);
    }

    public RequestListRecyclerAdapter(Context context, List<ConnectionRequest> itemList, OnRecyclerItemClickListener listener) {

        mContext = context;
        mItemList = itemList;
        mClickListener = listener;
    }

    /**
     * Five views share one onClick, so the listener tells the actions apart by the View it
     * receives, not by the position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout mItemLayout;
        public ImageView mStatusImage;
        public TextView mContent;
        public TextView mContentSub;
        public LinearLayout mRequestAgain;
        public LinearLayout mCancelLayout;
        public LinearLayout mConfirmLayout;
        public LinearLayout mRejectLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout)itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mStatusImage = (ImageView)itemView.findViewById(R.id.status_image);
            mContent = (TextView)itemView.findViewById(R.id.content);
            mContentSub = (TextView)itemView.findViewById(R.id.content_sub);
            mRequestAgain = (LinearLayout)itemView.findViewById(R.id.request_again_layout);
            mRequestAgain.setOnClickListener(this);
            mCancelLayout = (LinearLayout)itemView.findViewById(R.id.cancel_layout);
            mCancelLayout.setOnClickListener(this);
            mConfirmLayout = (LinearLayout)itemView.findViewById(R.id.confirm_layout);
            mConfirmLayout.setOnClickListener(this);
            mRejectLayout = (LinearLayout)itemView.findViewById(R.id.reject_layout);
            mRejectLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getLayoutPosition reflects the row's current place in the layout. With no header, it
            // can be used directly as an index into mItemList.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.request_list_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // No offset is needed here, because this adapter has no header row.
        ConnectionRequest item = mItemList.get(position);

        // In each branch all four action layouts are set explicitly, so a recycled holder that
        // switches between sent and received shows only the right pair.
        if(Constants.DELIMITER_SEND_REQUEST.equals(item.mDelimiter)) {

            holder.mStatusImage.setImageResource(R.drawable.ic_request_send);
            holder.mContent.setText(getContentStringToSendItem(item.mName));
            holder.mContentSub.setText(getContentSubString(item.mDate));
            holder.mRequestAgain.setVisibility(View.VISIBLE);
            holder.mCancelLayout.setVisibility(View.VISIBLE);
            holder.mConfirmLayout.setVisibility(View.GONE);
            holder.mRejectLayout.setVisibility(View.GONE);

        } else if(Constants.DELIMITER_RECEIVE_REQUEST.equals(item.mDelimiter)) {

            holder.mStatusImage.setImageResource(R.drawable.ic_request_receive);
            holder.mContent.setText(getContentStringToReceiveItem(item.mName));
            holder.mContentSub.setText(getContentSubString(item.mDate));
            holder.mRequestAgain.setVisibility(View.GONE);
            holder.mCancelLayout.setVisibility(View.GONE);
            holder.mConfirmLayout.setVisibility(View.VISIBLE);
            holder.mRejectLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Replaces the list reference without notifying the RecyclerView. The caller must trigger the
     * redraw.
     */
    public void setItem(List<ConnectionRequest> itemList) {

        mItemList = itemList;
    }

    /**
     * Builds name, then the "to" suffix, a space, and the sent-request message. The name is
     * appended as is, so a null name appends the text "null".
     */
    private String getContentStringToSendItem(String name) {

        StringBuilder resultString = new StringBuilder();
        resultString.append(name);
        resultString.append(mContext.getString(R.string.name_suffix_to));
        resultString.append(" ");
        resultString.append(mContext.getString(R.string.request_list_send_content));

        return resultString.toString();
    }

    /**
     * Parses the server date string into millis, then formats both that instant and the current
     * time with the same day and year patterns and compares the strings. The closest match picks
     * the display pattern.
     */
    private String getContentSubString(String date) {

        String contentSub = null;

        long timeMillis = DateUtils.dateFormatToMillis(date, mContext.getString(R.string.format_date_server));

        String itemDay = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_dialog_date));
        String today = DateUtils.getCurrentDateFormat(mContext.getString(R.string.format_date_dialog_date));
        String itemYear = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_year));
        String thisYear = DateUtils.getCurrentDateFormat(mContext.getString(R.string.format_date_year));

        // For example, a request from earlier this year differs from today's day string but equals
        // this year's string, so the format_date_match_this_year pattern is used. A request from a
        // previous year falls through to format_date_no_match.
        if(today.equals(itemDay)) {
            contentSub = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_match_today));
        } else if(thisYear.equals(itemYear)) {
            contentSub = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_match_this_year));
        } else {
            contentSub = DateUtils.millisToDateFormat(timeMillis, mContext.getString(R.string.format_date_no_match));
        }

        return contentSub;
    }

    /**
     * Works like getContentStringToSendItem, but uses the "from" suffix and the received-request
     * message.
     */
    private String getContentStringToReceiveItem(String name) {

        StringBuilder resultString = new StringBuilder();
        resultString.append(name);
        resultString.append(mContext.getString(R.string.name_suffix_from));
        resultString.append(" ");
        resultString.append(mContext.getString(R.string.request_list_receive_content));

        return resultString.toString();
    }
}
