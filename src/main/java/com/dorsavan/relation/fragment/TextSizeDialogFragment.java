/*
 * Shows a single-choice list of the room text size labels, with the saved position pre-checked. It
 * returns the checked position through OnDialogTextSizeClickListener when OK is pressed, and does
 * nothing on cancel. A layout is built only when the dialog is shown with the DIALOG_TAG_TEXT_SIZE
 * tag.
 */
package com.dorsavan.relation.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.TextSizeListAdapter;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.util.Common;

import java.util.ArrayList;
import java.util.Arrays;

public class TextSizeDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String  TAG = "TextSizeDialogFragment";

    private Context     mContext                                          = null;

    /**
     * Set by the caller before show(); if it stays null, pressing OK just closes the dialog.
     */
    private OnDialogTextSizeClickListener mDialogTextSizeClickListener    = null;

    private ListView    mListView                                         = null;
    private ArrayList<String> mItemList                                   = null;

    private TextSizeListAdapter mListAdapter                              = null;

    public interface OnDialogTextSizeClickListener {
        void onDialogTextSizeClickListener(String tag, int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog shown under any other tag gets no content view.
        if( getTag().equals(Constants.DIALOG_TAG_TEXT_SIZE) ) {
            return initLayout(inflater, container);
        }
        return null;
    }


    /* Handle for Layout onClick */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_size_cancel_layout:
                dismiss();
                break;

            case R.id.text_size_ok_layout:
                // The position is reported before dismiss() so that the list is still there to
                // read.
                performTextSize();
                dismiss();
                break;

            default:
                break;
        }
    }

    /* Handle for AdapterView.OnItemClickListener */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((ListView)parent).setItemChecked(position, true);
    }


    /* Handle DialogFragment */
    private View initLayout(LayoutInflater inflater, ViewGroup container) {

        View         view   = null;

        // getDialog() is only valid here because onCreateView runs after the dialog has been
        // created.
        getDialog().setTitle(mContext.getString(R.string.settings_room_text_size_title));

        view = inflater.inflate(R.layout.dialog_text_size, container);

        mListView = (ListView) view.findViewById(R.id.text_size_list);

        LinearLayout layoutCancel = (LinearLayout) view.findViewById(R.id.text_size_cancel_layout);
        layoutCancel.setOnClickListener(this);

        LinearLayout layoutOK = (LinearLayout) view.findViewById(R.id.text_size_ok_layout);
        layoutOK.setOnClickListener(this);

        String[] items = mContext.getResources().getStringArray(R.array.room_message_size);
        mItemList      = new ArrayList<String>(Arrays.asList(items));

        mListAdapter = new TextSizeListAdapter(mContext, mItemList);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(this);
        // Single-choice mode makes checking one row, in onItemClick or below, uncheck the one
        // before, so getCheckedItemPosition always names one label.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Pre-checks the saved position, so OK reports a valid index even if the user taps no row.
        mListView.setItemChecked(Common.getRoomTextSizeFromPreference(mContext), true);

        return view;
    }

    public void setOnDialogTextSizeClickListener(OnDialogTextSizeClickListener listener) {
        mDialogTextSizeClickListener = listener;
    }

    private void performTextSize() {
        if( mDialogTextSizeClickListener != null ) {
            // The tag is passed along so a listener can tell dialogs apart; the position indexes
            // room_message_size.
            mDialogTextSizeClickListener.onDialogTextSizeClickListener(getTag(), mListView.getCheckedItemPosition());
        }
    }
}
