/*
 * Shows a chain of LineHierarchy entries as rows inflated from line_list_item, one row per list
 * element in list order. Each row shows a name and mobile line (or the "me" string for the user's
 * own entry) over a company, position and role line. The row's background depends on two things:
 * whether the row is the last one, and whether the entry is on the user's own line. The adapter
 * keeps the caller's list reference, reads the user's profile from the GlobalState application,
 * and passes row clicks to the listener with the row's layout position.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.LineHierarchy;
import com.dorsavan.relation.util.Common;

import java.util.List;

public class ViewLineRecyclerAdapter extends RecyclerView.Adapter<ViewLineRecyclerAdapter.ViewHolder> {
    private static final String TAG = "ViewLineRecyclerAdapter";


    private OnRecyclerItemClickListener mClickListener;
    private List<LineHierarchy> mItemList;
    private Context mContext;
    private GlobalState mGlobalState;

    /**
     * The context must reach a GlobalState application, because the constructor casts
     * getApplicationContext() to it.
     */
    public ViewLineRecyclerAdapter(Context context, List<LineHierarchy> itemList, OnRecyclerItemClickListener listener) {
        mContext = context;
        mItemList = itemList;
        mClickListener = listener;
        mGlobalState = (GlobalState) mContext.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.line_list_item, parent, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is in 0 … getItemCount() - 1, so get() stays within the list.
        LineHierarchy item = mItemList.get(position);

        // The check matches by name only, so any entry whose name equals the stored profile name
        // shows as "me". item.mName and mGlobalState.mMyProfile must be non-null here.
        if (item.mName.equals(mGlobalState.mMyProfile.mName)) {
            holder.mContent.setText(mContext.getString(R.string.me));
        } else {
            holder.mContent.setText(Common.makeRelationContent(item.mName, item.mMobile));
        }

        holder.mContentSub.setText(Common.makeRecommendDescription(item.mCompany, item.mPosition, item.mRole));

        // Only the final row takes the plain "my" or "opponent" drawable. For example, with 3
        // items, position 2 gets view_line_my_bg or view_line_opponent_bg, while positions 0 and 1
        // get the "_line_" variants.
        if (position == getItemCount() - 1) {
            if (item.mIsMyLine) {
                holder.mViewLineLayout.setBackgroundResource(R.drawable.view_line_my_bg);
            } else {
                holder.mViewLineLayout.setBackgroundResource(R.drawable.view_line_opponent_bg);
            }
        } else {
            if (item.mIsMyLine) {
                holder.mViewLineLayout.setBackgroundResource(R.drawable.view_line_my_line_bg);
            } else {
                holder.mViewLineLayout.setBackgroundResource(R.drawable.view_line_opponent_line_bg);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mItemLayout;
        public LinearLayout mViewLineLayout;
        public TextView mContent;
        public TextView mContentSub;

        /**
         * The click handler sits on item_layout, not on the whole itemView, so only taps inside
         * that layout reach the listener.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mViewLineLayout = (LinearLayout) itemView.findViewById(R.id.view_line_layout);
            mContent = (TextView) itemView.findViewById(R.id.content);
            mContentSub = (TextView) itemView.findViewById(R.id.content_sub);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition() is the row's position as last laid out, which indexes the list
            // the caller passed in.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }
}
