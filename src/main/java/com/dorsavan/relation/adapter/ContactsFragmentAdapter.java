/*
 * Fills a ListView with ContactsItem rows that show a name and a formatted phone number, plus
 * either an add-connection button or an invite button, chosen by the item's member flag. One click
 * listener from the caller is attached to both buttons. Each button carries the row position as
 * its tag, so the listener can look up the item with getItem.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.ContactsItem;

/*
    連絡先一覧List Adapter
 */
public class ContactsFragmentAdapter extends ArrayAdapter<ContactsItem> {
    private Context mContext;
    private LayoutInflater mInflater;
    private View.OnClickListener mOnClickListener;

    public ContactsFragmentAdapter(Context context, View.OnClickListener onClickListener) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default view.
        super(context, 0);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnClickListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Views are inflated and the listener attached only when no recycled view is given.
        // Recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.contacts_fragment_list_item, parent, false);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mMobile = (TextView) convertView.findViewById(R.id.mobile);
            holder.mAddConnectionLayout = (LinearLayout) convertView.findViewById(R.id.add_connection_layout);
            holder.mAddConnectionLayout.setOnClickListener(mOnClickListener);
            holder.mInviteLayout = (LinearLayout) convertView.findViewById(R.id.invite_layout);
            holder.mInviteLayout.setOnClickListener(mOnClickListener);
            holder.mInvite = (ImageView) convertView.findViewById(R.id.invite);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactsItem item = getItem(position);
        holder.mName.setText(item.mName);
        holder.mMobile.setText(PhoneNumberUtils.formatNumber(item.mMobile));
        // The tags are reset on every bind because a recycled view would otherwise keep the
        // previous row's position.
        holder.mAddConnectionLayout.setTag(Integer.valueOf(position));
        holder.mInviteLayout.setTag(Integer.valueOf(position));

        // アプリ未登録者のみ招待できる
        if (Constants.CONTACTS_INSTALL.equals(item.mMemberGbn)) {
            holder.mAddConnectionLayout.setVisibility(View.VISIBLE);
            holder.mInviteLayout.setVisibility(View.GONE);
        } else {
            // Any other member flag value, including null, is treated as not installed and shows
            // the invite button.
            holder.mAddConnectionLayout.setVisibility(View.GONE);
            holder.mInviteLayout.setVisibility(View.VISIBLE);

            if (Constants.CONTACTS_INVITE.equals(item.mInvite)) {
                // The invite image is chosen on every bind so a recycled row shows the correct
                // state for this item.
                holder.mInvite.setImageResource(R.drawable.ic_relation_invite_already);
            } else {
                holder.mInvite.setImageResource(R.drawable.ic_relation_invite);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView mName;
        private TextView mMobile;
        private LinearLayout mAddConnectionLayout;
        private LinearLayout mInviteLayout;
        private ImageView mInvite;
    }
}
