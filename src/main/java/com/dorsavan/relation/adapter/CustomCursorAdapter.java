/*
 * Renders phone contacts as rows with a checkbox and registered and invited badges, reading each
 * row's name and number straight from a ContactsContract cursor supplied through setCursor. Row
 * state comes from searching three lists by the number with hyphens removed, and also by name for
 * the checked list. setCheckedItem toggles the selection, and getCheckedItem exposes that same
 * list to the caller. setRegisteredItem and setInvitedItem replace the lookup lists.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.MakeRelationItem;

import java.util.ArrayList;

/*
    複数連絡先選択Cursor Adapter
 */
public class CustomCursorAdapter extends SimpleCursorAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * getView reads only this field, not the cursor passed to the constructor, so setCursor must
     * be called before rows show any data. While it is null, rows are returned unfilled.
     */
    private Cursor mCursor;
    private ArrayList<MakeRelationItem> mCheckedItem;
    private ArrayList<MakeRelationItem> mRegisteredItem;
    private ArrayList<MakeRelationItem> mInvitedItem;

    public CustomCursorAdapter(Context context,
                         int layout,
                         Cursor c,
                         String[] from,
                         int[] to,
                         int flags) {
        // The layout, from and to arguments go to SimpleCursorAdapter, but getView here inflates
        // make_relation_list_item and binds the fields itself.
        super(context, layout, c, from, to, flags);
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

        if (mCursor != null) {
            // The cursor is moved to the row's position on each call, so its position is shared
            // state that changes with every bind.
            mCursor.moveToPosition(position);
            // The cursor must contain the DISPLAY_NAME and NUMBER columns, and NUMBER must be
            // non-null because replace is called on it.
            holder.mName.setText(mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

            String mobile = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // The checked state is matched by display name and number without hyphens.
            if (getCheckedItemPosition(holder.mName.getText().toString(), mobile.replace("-", "")) == -1) {
                // Items given to setCheckedItem appear checked only if their mMobile already lacks
                // hyphens, since the row number is stripped before matching.
                holder.mCheckBox.setChecked(false);
            } else {
                holder.mCheckBox.setChecked(true);
            }

            if (getRegisteredItemPosition(mobile.replace("-", "")) == -1) {
                holder.mRegistered.setVisibility(View.GONE);
            } else {
                holder.mRegistered.setVisibility(View.VISIBLE);
            }

            if (getInvitedItemPosition(mobile.replace("-", "")) == -1) {
                holder.mInvited.setVisibility(View.GONE);
            } else {
                holder.mInvited.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Keeps the last matching index, or returns -1. Stored names and numbers must be non-null.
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

    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }

    // 選択したItemを保存する
    public void setCheckedItem(MakeRelationItem item) {
        // Toggles by name and number. The registered check uses mMobile unchanged, unlike the
        // hyphen-stripped comparison in getView.
        int position = getCheckedItemPosition(item.mName, item.mMobile);

        if (position == -1) {
            // A registered number is never added, so registered contacts cannot be selected
            // through this method.
            if (getRegisteredItemPosition(item.mMobile) == -1) {
                mCheckedItem.add(item);
            }
        } else {
            mCheckedItem.remove(position);
        }
    }

    // 選択済みのItemを取得する
    public ArrayList<MakeRelationItem> getCheckedItem() {
        // Returns the live list, not a copy, so the caller sees later toggles and can alter the
        // selection directly.
        return mCheckedItem;
    }

    public void setRegisteredItem(ArrayList<MakeRelationItem> registeredItem) {
        // Replaces the reference without refreshing. Call notifyDataSetChanged afterwards for the
        // badges to update.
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
