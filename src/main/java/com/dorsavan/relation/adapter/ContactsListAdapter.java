/*
 * Lists MakeRelationItem contacts with a checkbox and registered and invited badges, keeping the
 * checked selection inside the adapter rather than in the views. getView works out each row's
 * state by searching three lists: checked items by name and number, and registered and invited
 * items by number with hyphens removed. setCheckedItem toggles an entry in the checked list, and
 * the caller reads the result through getCheckedItem. The registered and invited lists are
 * supplied from outside and replaced wholesale.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.MakeRelationItem;

import java.util.ArrayList;

/*
    連絡先選択List Adapter
 */
public class ContactsListAdapter extends ArrayAdapter<MakeRelationItem> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Selected items, found by name plus number exactly as given. The adapter owns this list and
     * hands it out by reference.
     */
    private ArrayList<MakeRelationItem> mCheckedItem;
    /**
     * Matched by exact equals against the row number with hyphens stripped, so entries here must
     * hold numbers without hyphens.
     */
    private ArrayList<MakeRelationItem> mRegisteredItem;
    private ArrayList<MakeRelationItem> mInvitedItem;

    public ContactsListAdapter(Context context) {
        super(context, 0);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckedItem = new ArrayList<MakeRelationItem>();
        mRegisteredItem = new ArrayList<MakeRelationItem>();
        mInvitedItem = new ArrayList<MakeRelationItem>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.make_relation_list_item, parent, false);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mRegistered = (ImageView) convertView.findViewById(R.id.registered);
            holder.mInvited = (ImageView) convertView.findViewById(R.id.invited);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.check_box);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MakeRelationItem item = getItem(position);
        holder.mName.setText(item.mName);

        // The checked state is matched by display name and number.
        if (getCheckedItemPosition(holder.mName.getText().toString(), item.mMobile) == -1) {
            holder.mCheckBox.setChecked(false);
        } else {
            holder.mCheckBox.setChecked(true);
        }

        // For example, a row number 010-1234-5678 becomes 01012345678 before the lookup, so a
        // registered entry stored with hyphens would never match.
        if (getRegisteredItemPosition(item.mMobile.replace("-", "")) == -1) {
            holder.mRegistered.setVisibility(View.GONE);
        } else {
            holder.mRegistered.setVisibility(View.VISIBLE);
        }

        if (getInvitedItemPosition(item.mMobile.replace("-", "")) == -1) {
            holder.mInvited.setVisibility(View.GONE);
        } else {
            holder.mInvited.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Linear scan that keeps the last matching index, or returns -1 when nothing matches. mName
     * and mMobile of stored items must be non-null.
     */
    private int getCheckedItemPosition(String name, String mobile) {
        int result = -1;

        for (int i = 0; i < mCheckedItem.size(); i++) {
            if (mCheckedItem.get(i).mName.equals(name) && mCheckedItem.get(i).mMobile.equals(mobile)) {
                result = i;
            }
        }

        return result;
    }

    // 選択済みのItemを取得する
    public ArrayList<MakeRelationItem> getCheckedItem() {
        // Returns the live list, so edits by the caller change what getView shows as checked.
        return mCheckedItem;
    }

    private int getRegisteredItemPosition(String mobile) {
        int result = -1;

        for (int i = 0; i < mRegisteredItem.size(); i++) {
            if (mRegisteredItem.get(i).mMobile.equals(mobile)) {
                result = i;
            }
        }

        return result;
    }

    private int getInvitedItemPosition(String mobile) {
        int result = -1;

        for (int i = 0; i < mInvitedItem.size(); i++) {
            if (mInvitedItem.get(i).mMobile.equals(mobile)) {
                result = i;
            }
        }

        return result;
    }

    // 選択したItemを保存する
    public void setCheckedItem(MakeRelationItem item) {
        // Toggles the item. A name and number that are already checked are removed. Otherwise the
        // item is added only if its number, without hyphens, is not registered.
        int position = getCheckedItemPosition(item.mName, item.mMobile);

        if (position == -1) {
            // A number present in the registered list is never added, so registered contacts
            // cannot be selected.
            if (getRegisteredItemPosition(item.mMobile.replace("-", "")) == -1) {
                mCheckedItem.add(item);
            }
        } else {
            // remove(int) drops the entry at the index found by the name and number search.
            mCheckedItem.remove(position);
        }
    }

    /**
     * Replaces the reference without notifying the list. The caller must refresh for the badges to
     * update.
     */
    public void setRegisteredItem(ArrayList<MakeRelationItem> registeredItem) {
        mRegisteredItem = registeredItem;
    }

    public void setInvitedItem(ArrayList<MakeRelationItem> invitedItem) {
        mInvitedItem = invitedItem;
    }

    private class ViewHolder {
        private TextView mName;
        private ImageView mRegistered;
        private ImageView mInvited;
        private CheckBox mCheckBox;
    }
}
