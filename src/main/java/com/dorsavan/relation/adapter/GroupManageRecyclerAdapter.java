/*
 * Shows one row per GroupItem, with no header row, so adapter positions match list indices. Each
 * row shows the group image, name and member count; the image URL is built with the user's own
 * code from the GlobalState application object, and a default drawable is used when a group has no
 * image URL. The one listener object passed in receives both taps and long presses on a row.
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
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupManageRecyclerAdapter extends RecyclerView.Adapter<GroupManageRecyclerAdapter.ViewHolder> {
    private List<GroupItem>                     mItemList;
    private OnRecyclerItemClickListener         mClickListener;
    private OnRecyclerItemLongClickListener     mLongClickListener;
    private Context                             mContext;
    private GlobalState                         mGlobalState;

    /**
     * The listener is cast to both click interfaces and must implement both, or the constructor
     * throws ClassCastException.
     */
    public GroupManageRecyclerAdapter(Context context, List<GroupItem> itemList, Object listener) {
        mContext           = context;
        mItemList          = itemList;
        mClickListener     = (OnRecyclerItemClickListener)listener;
        mLongClickListener = (OnRecyclerItemLongClickListener)listener;
        mGlobalState       = (GlobalState)mContext.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context      = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view            = inflater.inflate(R.layout.group_manage_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GroupItem item = mItemList.get(position);
        String url;

        if (item.mGroupImageUrl != null && !item.mGroupImageUrl.isEmpty()) {
            // The URL is built from the signed-in user's code in GlobalState, not from a code
            // stored on the group item.
            url = StreamUtils.getContentUrl(mGlobalState.mMyProfile.mCode, item.mGroupImageUrl, true);
            ImageLoader.getInstance().displayImage(url, holder.mGroupImage);
        } else {
            // Cancels any image load still pending for this recycled ImageView, so it cannot later
            // overwrite the default drawable.
            ImageLoader.getInstance().cancelDisplayTask(holder.mGroupImage);
            holder.mGroupImage.setImageResource(R.drawable.ic_group_default);
        }
        holder.mGroupName.setText(item.mGroupName);
        holder.mMemberCount.setText(item.mMemberCount);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public LinearLayout mItemLayout;
        public ImageView mGroupImage;
        public TextView mGroupName;
        public TextView mMemberCount;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout) itemView.findViewById(R.id.group_list_content_layout);
            mItemLayout.setOnClickListener(this);
            mItemLayout.setOnLongClickListener(this);
            mGroupImage = (ImageView) itemView.findViewById(R.id.group_image);
            mGroupName = (TextView) itemView.findViewById(R.id.group_name);
            mMemberCount = (TextView) itemView.findViewById(R.id.member_count);
        }

        @Override
        public void onClick(View v) {
            // There is no header offset, so the position can be used directly as an index into
            // mItemList.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            mLongClickListener.onRecyclerItemLongClick(v, getLayoutPosition());
            // Returning true consumes the long press, so a normal click is not also delivered for
            // the same touch.
            return true;
        }
    }

    /**
     * Swaps the list reference only; the caller must notify the adapter afterwards.
     */
    public void setItem(List<GroupItem> items) {
        mItemList = items;
    }

    public interface OnRecyclerItemLongClickListener {
        public void onRecyclerItemLongClick(View v, int position);
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View v, int position);
    }
}
