/*
 * Binds a list of Connection items to rows that show a profile image, a name, an optional company
 * line and a request-connection button, and reports row clicks to a listener. The ViewHolder sends
 * clicks on both the whole row and the request button to the same callback with the row's layout
 * position, so the listener tells them apart by the View it receives. The list is held by
 * reference and swapped through setItem. The adapter does not notify the RecyclerView itself, so
 * the caller must trigger a refresh after replacing the list.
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
import com.dorsavan.relation.model.Connection;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/*
    연락처 View Fragment RecyclerView Adapter 클래스
 */
public class ConnectionViewRecyclerAdapter extends RecyclerView.Adapter<ConnectionViewRecyclerAdapter.ViewHolder> {
    /**
     * Held by reference, so changes the caller makes to this list show up on the next bind.
     */
    private List<Connection> mItemList;
    private Context mContext;
    private OnRecyclerItemClickListener mClickListener;

    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mItemLayout;
        public ImageView mProfileImage;
        public TextView mContent;
        public TextView mContentSub;
        public LinearLayout mRequestConnectionLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            mContent = (TextView) itemView.findViewById(R.id.content);
            mContentSub = (TextView) itemView.findViewById(R.id.content_sub);
            mRequestConnectionLayout = (LinearLayout) itemView.findViewById(R.id.request_connection_layout);
            mRequestConnectionLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener passed to the constructor must be non-null, since it is called here
            // without a check.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    public ConnectionViewRecyclerAdapter(Context context, List<Connection> itemList, OnRecyclerItemClickListener listener) {
        mContext = context;
        this.mItemList = itemList;
        mClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.connection_view_list_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Connection connection = mItemList.get(position);

        // プロフィール
        Common.setProfileDefault(connection.mSex, viewHolder.mProfileImage);
        // setProfileDefault runs on every bind, and the remote image is requested into the same
        // ImageView only for a non-null, non-empty URL.
        if (connection.mProfileUrl != null && !connection.mProfileUrl.isEmpty()) {
            String url = StreamUtils.getContentUrl(connection.mCode, connection.mProfileUrl, true);
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(url, viewHolder.mProfileImage);
        }

        // 名前
        if (connection.mName.equals(mContext.getString(R.string.me))) {
            // mName must be non-null, since equals is called on it directly. Both branches set the
            // same text.
            viewHolder.mContent.setText(connection.mName);
            viewHolder.mRequestConnectionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.mContent.setText(connection.mName);
            viewHolder.mRequestConnectionLayout.setVisibility(View.VISIBLE);
        }

        // 会社説明
        String companyDescription = Common.makeCompanyDescription(connection.mCompany, connection.mDuty);
        // A null or empty description hides the sub line, so the row collapses to the name alone
        // instead of showing a blank line.
        if (companyDescription != null && !companyDescription.isEmpty()) {
            viewHolder.mContentSub.setVisibility(View.VISIBLE);
            viewHolder.mContentSub.setText(companyDescription);
        } else {
            viewHolder.mContentSub.setVisibility(View.GONE);
        }

        // This status check runs after the name check and overrides it. Status "0", "1", "A1",
        // "97" or "99" (me) hides the request button; any other status, including null, shows it.
        if (Constants.CONNECTION_STAND_BY.equals(connection.mStatus) || Constants.CONNECTION_ACCEPT.equals(connection.mStatus) || Constants.CONNECTION_AUTO_ACCEPT.equals(connection.mStatus)
                || Constants.CONNECTION_FIRST_LEVEL.equals(connection.mStatus) || Constants.CONNECTION_ME.equals(connection.mStatus)) {
            viewHolder.mRequestConnectionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.mRequestConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // mItemList must be non-null here, since its size is read without a check.
        return mItemList.size();
    }

    /**
     * Replaces the list reference only. The caller must notify the adapter after this call for the
     * rows to reflect the new list.
     */
    public void setItem(List<Connection> itemList) {
        this.mItemList = itemList;
    }

}
