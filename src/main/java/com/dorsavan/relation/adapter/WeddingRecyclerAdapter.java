/*
 * Shows Wedding records as rows inflated from wedding_list_item. Each row has a default profile
 * image chosen by sex, a title and a subtitle. makeContentText builds the title: the name alone
 * for the user's own records, or the recommender's name followed by APPEND_CONTENT and the name
 * for other people's records, always ending in a sex and age suffix. makeContentSubText builds the
 * subtitle from the region name, when present, and the registration date. setItem swaps the
 * backing list, and the caller must then call a notify method so RecyclerView redraws. Row clicks
 * go to the listener with the layout position.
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
import com.dorsavan.relation.model.Wedding;
import com.dorsavan.relation.util.Common;

import java.util.List;

public class WeddingRecyclerAdapter extends RecyclerView.Adapter<WeddingRecyclerAdapter.ViewHolder> {
    /**
     * A record whose recommender name equals this literal is the user's own, so its title leaves
     * out the recommender.
     */
    private static final String RECOMMEND_ME = "본인";
    /**
     * Placed between the recommender's name and the member's name in titles for records registered
     * by others.
     */
    public static final String APPEND_CONTENT = "님이 등록한 ";

    private OnRecyclerItemClickListener mClickListener;
    private List<Wedding> mWeddingList;
    private Context mContext;

    public WeddingRecyclerAdapter(Context context, List<Wedding> weddingList, OnRecyclerItemClickListener listener) {
        mContext = context;
        mWeddingList = weddingList;
        mClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.wedding_list_item, parent, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Wedding item = mWeddingList.get(position);

        Common.setProfileDefault(item.mSex, holder.mProfileImage);
        holder.mContent.setText(makeContentText(item));
        holder.mContentSub.setText(makeContentSubText(item));
    }

    @Override
    public int getItemCount() {
        return mWeddingList.size();
    }

    /**
     * Only replaces the reference; nothing is redrawn until the caller notifies the adapter.
     */
    public void setItem(List<Wedding> weddingList) {
        mWeddingList = weddingList;
    }

    private String makeContentText(Wedding wedding) {
        StringBuilder contentText = new StringBuilder();

        // mRecommendName must be non-null, because equals is called on it.
        if (wedding.mRecommendName.equals(RECOMMEND_ME)) {
            contentText.append(wedding.mName);

            // ( 성별 , 나이 )
            contentText.append("(");
            // The SEX constant is the receiver of equals, so a null mSex just fails both tests and
            // no sex text is added, giving for example "Name(, 30)".
            if (Constants.SEX_MAN.equals(wedding.mSex)) {
                // Drops the last character of the gender resource string, so that string must have
                // at least one character or substring throws. The same trimmed text appears in
                // both branches.
                contentText.append(mContext.getString(R.string.gender_male).substring(0, mContext.getString(R.string.gender_male).length() - 1));
            } else if (Constants.SEX_WOMAN.equals(wedding.mSex)) {
                contentText.append(mContext.getString(R.string.gender_female).substring(0, mContext.getString(R.string.gender_female).length() - 1));
            }
            contentText.append(",");
            contentText.append(" ");
            contentText.append(wedding.mAge);
            contentText.append(")");

        } else {
            // For age 30 and a male record, the result reads recommender + APPEND_CONTENT + name +
            // "(" + trimmed male string + ", 30)".
            contentText.append(wedding.mRecommendName);
            contentText.append(APPEND_CONTENT);
            contentText.append(wedding.mName);

            // ( 성별 , 나이 )
            contentText.append("(");
            if (Constants.SEX_MAN.equals(wedding.mSex)) {
                contentText.append(mContext.getString(R.string.gender_male).substring(0, mContext.getString(R.string.gender_male).length() - 1));
            } else if (Constants.SEX_WOMAN.equals(wedding.mSex)) {
                contentText.append(mContext.getString(R.string.gender_female).substring(0, mContext.getString(R.string.gender_female).length() - 1));
            }
            contentText.append(",");
            contentText.append(" ");
            contentText.append(wedding.mAge);
            contentText.append(")");
        }

        return contentText.toString();
    }

    private String makeContentSubText(Wedding wedding) {
        StringBuilder contentSubText = new StringBuilder();

        // A null or empty region name gives just the registration date. Otherwise the result is
        // "<region>, <date>".
        if (wedding.mSidoName == null || wedding.mSidoName.isEmpty()) {
            // 등록 날짜 1개
        } else {
            // 시도 , 등록날짜
            contentSubText.append(wedding.mSidoName);
            contentSubText.append(",");
            contentSubText.append(" ");
        }

        contentSubText.append(wedding.mInsDate);

        return contentSubText.toString();
    }

    public interface OnRecyclerItemClickListener {
        public void onRecyclerItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mItemLayout;
        public ImageView mProfileImage;
        public TextView mContent;
        public TextView mContentSub;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            mItemLayout.setOnClickListener(this);
            mProfileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            mContent = (TextView) itemView.findViewById(R.id.content);
            mContentSub = (TextView) itemView.findViewById(R.id.content_sub);
        }

        @Override
        public void onClick(View v) {
            // Passes the current layout position, which the listener uses to index the list it
            // gave the adapter.
            mClickListener.onRecyclerItemClick(v, getLayoutPosition());
        }
    }
}
