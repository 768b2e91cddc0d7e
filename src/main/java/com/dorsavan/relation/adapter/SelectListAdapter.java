/*
 * A plain string list adapter; each entry is shown in a select_list_item row.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dorsavan.relation.R;

import java.util.ArrayList;

/*
    단일 선택 Dialog List Adapter
 */
public class SelectListAdapter extends ArrayAdapter<String> {

    public SelectListAdapter(Context context, ArrayList<String> items) {
        // No TextView id is given, so the layout's root must itself be a TextView.
        super(context, R.layout.select_list_item, items);
    }
}
