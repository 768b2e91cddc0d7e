/*
 * Binds SearchConnection results into search_connection_list_item rows, each showing a profile
 * picture, the name, a subtitle built from role and level, and a connection-request area. The
 * request area's visibility depends on the connection status. Every clickable part of a row
 * reports to one OnRecyclerItemClickListener with the row's layout position, so the listener tells
 * the parts apart by the view it receives.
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
import com.dorsavan.relation.model.SearchConnection;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Recycler View Adapter that sets the search connection data.
 */
public class SearchConnectRecyclerAdapter extends RecyclerView.Adapter<SearchConnectRecyclerAdapter.ViewHolder> {

    private static final String TAG = "ViewLineRecyclerAdapter";

    private Context mContext;
    private List<SearchConnection> mItemList;

    private OnRecyclerItemClickListener mClickListener;

    /**
     * Constructor.
     *
     * @param context  the activity context.
     * @param itemList the item list.
     * @param listener the click listener.
     */
    public SearchConnectRecyclerAdapter(Context context, List<SearchConnection> itemList, OnRecyclerItemClickListener listener) {
        mContext = context;
        mItemList = itemList;
        // Stored as given and called on every click, so it must be non-null before the first tap.
        mClickListener = listener;
    }

    /**
     * Create view holder
     * @param viewGroup parent view group
     * @param viewType view type
     * @return the created view holder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.search_connection_list_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Set items
     * @param holder item view holder
     * @param position item position
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchConnection item = mItemList.get(position);

        // The default image for the item's sex is set first, so a row whose item has no profile
        // URL does not keep the picture from its earlier bind.
        Common.setProfileDefault(item.mSex, holder.mProfileImage);
        if (item.mProfileUrl != null && !item.mProfileUrl.isEmpty()) {
            String url = StreamUtils.getContentUrl(item.mCode, item.mProfileUrl, true);
            ImageLoader.getInstance().displayImage(url, holder.mProfileImage);
        }

        holder.mContent.setText(item.mName);

        // Builds the subtitle from role and level, each used only when non-null and non-empty.
        // Example: role "Manager" with level "3" gives "Manager, 3 " followed by the level string.
        // Role alone gives "Manager, ", and level alone gives "3 " plus the level string.
        StringBuilder contentSubBuilder = new StringBuilder();
        if (item.mRole != null && !item.mRole.isEmpty()) {
            contentSubBuilder.append(item.mRole);
            contentSubBuilder.append(",");
            contentSubBuilder.append(" ");
        }
        if (item.mLevel != null && !item.mLevel.isEmpty()) {
            contentSubBuilder.append(item.mLevel);
            contentSubBuilder.append(" ");
            contentSubBuilder.append(mContext.getString(R.string.level));
        }

        int length = contentSubBuilder.toString().length();
        String result = "";
        // An empty builder skips the regex and leaves result empty, which hides the subtitle
        // below.
        if (length != 0) {
            // Drops the trailing ", " separator left when only a role is present.
            result = contentSubBuilder.toString().replaceAll(", $", "");
        }

        if (result.isEmpty()) {
            holder.mContentSub.setVisibility(View.GONE);
        } else {
            holder.mContentSub.setVisibility(View.VISIBLE);
            holder.mContentSub.setText(result);
        }

        // The request area is hidden for the STAND_BY, ACCEPT and FIRST_LEVEL statuses and shown
        // for any other value. A null status also shows it, because equals is called on the
        // constants.
        if (Constants.CONNECTION_STAND_BY.equals(item.mStatus)
                || Constants.CONNECTION_ACCEPT.equals(item.mStatus)
                || Constants.CONNECTION_FIRST_LEVEL.equals(item.mStatus)) {
            holder.mRequestConnectionLayout.setVisibility(View.GONE);
        } else {
            holder.mRequestConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Registers itself as the click listener on the whole row, the view-line area and the request
     * area.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public LinearLayout mItemLayout;
        public ImageView mProfileImage;
        public TextView mContent;
        public TextView mContentSub;
        public LinearLayout mViewLineLayout;
        public LinearLayout mRequestConnectionLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);

            mProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            mContent = (TextView) itemView.findViewById(R.id.content);
            mContentSub = (TextView) itemView.findViewById(R.id.content_sub);
            mViewLineLayout = (LinearLayout) itemView.findViewById(R.id.view_line_layout);
            mViewLineLayout.setOnClickListener(this);

            mRequestConnectionLayout = (LinearLayout) itemView.findViewById(R.id.request_connection_layout);
            mRequestConnectionLayout.setOnClickListener(this);
        }

        /**
         * Item click event.
         * @param v clicked item view
         */
        @Override
        public void onClick(View v) {
            // All three views report the same position, and only the view argument distinguishes
            // them.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View view, int position);
    }
}
