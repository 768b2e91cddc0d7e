/*
 * Each row shows the mAddress text of the Address at its position. A click on the row's item
 * layout goes to the listener given to the constructor, together with the holder's layout
 * position, and the caller looks the Address up in its own list. The list is kept by reference,
 * not copied, so a caller that changes it must call the adapter's notify methods.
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
import com.dorsavan.relation.model.Address;

import java.util.List;

/**
 * One row per Address ("sido gungu dong"); a tap reports the row's position to the listener.
 */
public class SearchAddressRecyclerAdapter extends RecyclerView.Adapter<SearchAddressRecyclerAdapter.ViewHolder> {
    private OnRecyclerItemClickListener mClickListener;
    private List<Address> mItemList;

    /**
     * The context is not used; onCreateViewHolder inflates rows with the parent's context.
     */
    public SearchAddressRecyclerAdapter(Context context, List<Address> itemList, OnRecyclerItemClickListener listener) {
        mItemList = itemList;
        mClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_address_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mAddress.setText(mItemList.get(position).mAddress);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mItemLayout;
        public TextView mAddress;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            // The click listener is set once per holder rather than per bind, so the position is
            // read when the click happens instead of being captured.
            mItemLayout.setOnClickListener(this);
            mAddress = (TextView) itemView.findViewById(R.id.address);
        }

        @Override
        public void onClick(View v) {
            // The position is the one as currently laid out. The listener is called without a null
            // check, so one must always be supplied.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }
}
