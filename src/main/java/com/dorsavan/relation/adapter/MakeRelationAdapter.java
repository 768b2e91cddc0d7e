/*
 * Feeds MakeRelationItem entries from ArrayAdapter's storage into a ListView. Each row has a name,
 * a check box showing the selected flag, and a background that is light gray for excluded items
 * and white otherwise. getView inflates a row only when no recycled view is offered, and it caches
 * the row's child views in a ViewHolder stored as the view's tag.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.model.MakeRelationItem;

public class MakeRelationAdapter extends ArrayAdapter<MakeRelationItem> {

	private Context mContext;
	private LayoutInflater mInflater;
	
	public MakeRelationAdapter(Context context) {
		// Resource id 0 is passed because getView inflates its own row layout instead of using
		// ArrayAdapter's default view.
		super(context, 0);
		
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// A null convertView means there is no row to reuse. Otherwise the holder kept in the tag
		// is taken back, which skips the findViewById lookups.
		if (convertView == null) {
			
        	holder = new ViewHolder();
        	
        	convertView = mInflater.inflate(R.layout.make_relation_list_item, parent, false);
        	
        	holder.mItemLayout = (LinearLayout)convertView.findViewById(R.id.item_layout);
        	holder.mName = (TextView)convertView.findViewById(R.id.name);
        	holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.check_box);

            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
		
		MakeRelationItem item = getItem(position);
		
		holder.mName.setText(item.mName);
		
		// Both the check state and the background are set in each branch, so a reused row never
		// shows the previous item's selection or excluded gray.
		if (item.mIsSelected) {
			holder.mCheckBox.setChecked(true);
		} else {
			holder.mCheckBox.setChecked(false);
		}
		
		if (item.mIsExclude) {
			holder.mItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_gray));
		} else {
			holder.mItemLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}
		
		return convertView;
	}
	
	private class ViewHolder {
        private LinearLayout mItemLayout;
        private TextView mName;
        private CheckBox mCheckBox;
	}
}
