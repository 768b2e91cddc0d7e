package com.dorsavan.relation.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;

import java.util.ArrayList;

/*
    대화 글자 크기 선택 List Adapter. 행은 Checkable 이라 ListView 의 선택 상태를 그대로 보여준다.
 */
public class TextSizeListAdapter extends ArrayAdapter<String> {
    // RoomRecyclerAdapter.setMessageTextSize 와 같은 크기 (작게, 보통, 크게, 아주 크게)
    private static final int[] TEXT_SIZE = {Constants.ROOM_TEXT_SIZE_VALUE_SMALL, Constants.ROOM_TEXT_SIZE_VALUE_NORMAL,
            Constants.ROOM_TEXT_SIZE_VALUE_LARGE, Constants.ROOM_TEXT_SIZE_VALUE_VERY_LARGE};

    public TextSizeListAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.text_size_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE[position]);
        return view;
    }
}
