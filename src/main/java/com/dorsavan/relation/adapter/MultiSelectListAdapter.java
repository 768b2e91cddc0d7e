/*
 * Binds each MultiSelectItem to a row showing its text and a checkbox for its selected flag. Rows
 * are reused through a holder kept in the view's tag, so the findViewById lookups run only when a
 * row is first inflated.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.MultiSelectItem;

import java.util.ArrayList;

/*
    다중 선택 Dialog List Adapter
 */
public class MultiSelectListAdapter extends ArrayAdapter<MultiSelectItem> {
    private LayoutInflater mInflater;

    public MultiSelectListAdapter(Context context, ArrayList<MultiSelectItem> items) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to reuse, so one is inflated and its holder
        // attached; otherwise the holder stored earlier is read back.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.multi_select_list_item, parent, false);
            holder.mItem = (TextView) convertView.findViewById(R.id.item);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.check_box);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MultiSelectItem item = getItem(position);
        holder.mItem.setText(item.mItem);
        // Set on every bind, since a reused row still shows the check state of the item it held
        // before.
        holder.mCheckBox.setChecked(item.mIsSelected);

        return convertView;
    }

    /**
     * Caches the two child views of one row so a rebind skips the id lookups.
     */
    private class ViewHolder {
        private TextView mItem;
        private CheckBox mCheckBox;
    }
}
