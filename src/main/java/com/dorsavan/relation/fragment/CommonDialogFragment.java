/*
 * Shows one of three dialog kinds, chosen by the tag passed to show(): a notice with OK and an
 * optional Cancel, a single-choice list, or a multi-choice list with an OK button. Callers set the
 * text, notice or select type, items and listeners through the setters before show(), because
 * onCreateView reads those fields when it builds the views. Clicks come back through onClick and
 * onItemClick. These dismiss the dialog and report to the matching listener: the notice type, the
 * tapped position, or a comma-joined string of the chosen items. The select type decides both
 * which list is built and how a tapped row is handled.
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
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.MultiSelectListAdapter;
import com.dorsavan.relation.adapter.SelectListAdapter;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.MultiSelectItem;
import com.dorsavan.relation.util.Log;

import java.util.ArrayList;

public class CommonDialogFragment extends DialogFragment implements
        android.view.View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "CommonDialogFragment";

    /**
     * Set from the host activity in onAttach and used to build both list adapters.
     */
    private Context mContext;

    /**
     * Each listener is optional: when one is null, the matching event is dropped after the dialog
     * closes.
     */
    private OnDialogClickListener mDialogListener;
    private OnDialogItemClickListener mDialogItemClickListener;
    private OnDialogMultiItemClickListener mDialogMultiItemClickListener;

    private String mNotice;
    /**
     * The notice type is echoed back unchanged to OnDialogClickListener so the host can tell its
     * notices apart. mNoticeButtonType only decides whether Cancel is shown.
     */
    private int mNoticeType;
    private int mNoticeButtonType;

    private ListView mListView;

    /**
     * Picks the list source in initSelectList or initMultiSelectList and the branch taken in
     * onItemClick. It is also passed back to the item listeners.
     */
    private int mSelectType;
    private String[] mSelectItems;
    private String[] mMultiSelectItems;

    /**
     * Holds one entry per multi-select row, with the row text and its selected flag.
     * performMultiSelectOK reads the flags to build the result.
     */
    private ArrayList<MultiSelectItem> mMultiItemList;
    private MultiSelectListAdapter mMultiListAdapter;

    public interface OnDialogClickListener {
        void onDialogClickListener(String tag, int noticeType);
    }

    public interface OnDialogItemClickListener {
        void onDialogItemClickListener(String tag, int selectType, int selectPosition);
    }

    public interface OnDialogMultiItemClickListener {
        void onDialogMultiItemClickListener(String tag, int selectType, String result);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;
        String tag = getTag();

        // The tag is the one given to show(), so it must be one of the three dialog tags. Any
        // other tag leaves v null and inflates nothing.
        if (tag.equals(Constants.DIALOG_TAG_NOTICE)) v = initNotice(inflater, container);
        else if (tag.equals(Constants.DIALOG_TAG_SELECT_LIST)) v = initSelectList(inflater, container);
        else if (tag.equals(Constants.DIALOG_TAG_MULTI_SELECT_LIST)) v = initMultiSelectList(inflater, container);

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // OK dismisses first and then reports the notice type, so the listener runs after the
            // dialog has closed.
            case R.id.layout_notice_ok:

                dismiss();

                performNoticeOK();

                break;

            case R.id.layout_notice_cancel:

                // Cancel only closes the dialog; no listener hears about it.
                dismiss();

                break;

            // The result is built from the flags already copied into mMultiItemList, not read
            // again from the ListView.
            case R.id.multi_select_ok_layout:

                dismiss();

                performMultiSelectOK();

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.i(TAG, "Dialog Select Type: " + mSelectType);

        // Single and multi types share this handler. A select type not listed here makes a tap do
        // nothing.
        switch (mSelectType) {
            // single selection types
            case Constants.DIALOG_SELECT_TYPE_REGION:
            case Constants.DIALOG_SELECT_TYPE_AGE:
            case Constants.DIALOG_SELECT_TYPE_SEX:
            case Constants.DIALOG_SELECT_TYPE_WEDDING:
            case Constants.DIALOG_SELECT_TYPE_OPEN_LEVEL:
            case Constants.DIALOG_SELECT_TYPE_SHARE:
            case Constants.DIALOG_SELECT_TYPE_EDIT_CONTACTS:
            case Constants.DIALOG_SELECT_TYPE_DEFAULT_PROFILE:
            case Constants.DIALOG_SELECT_TYPE_USER_PROFILE:
            case Constants.DIALOG_SELECT_TYPE_EDIT_GROUP_MEMBER:
            case Constants.DIALOG_SELECT_TYPE_EDIT_GROUP:
            case Constants.DIALOG_SELECT_TYPE_DEFAULT_GROUP_IMAGE:
            case Constants.DIALOG_SELECT_TYPE_USER_GROUP_IMAGE:
            case Constants.DIALOG_SELECT_TYPE_CONNECTIONS_GROUP_CONTEXT:
            case Constants.DIALOG_SELECT_TYPE_ROOM_TEXT_CONTEXT:
            case Constants.DIALOG_SELECT_TYPE_ROOM_RESEND_CONTEXT:

                // The listener gets the row index, not its text, so it must know which array was
                // shown for this select type.
                if (mDialogItemClickListener != null) mDialogItemClickListener.onDialogItemClickListener(getTag(), mSelectType, position);

                dismiss();

                break;

            // multi selection types
            case Constants.DIALOG_MULTI_SELECT_TYPE_REGION:
            case Constants.DIALOG_MULTI_SELECT_TYPE_AGE:
            case Constants.DIALOG_MULTI_SELECT_TYPE_SEX:

                // In CHOICE_MODE_MULTIPLE the ListView toggles the row's checked state before
                // calling this listener, so isItemChecked already holds the new state.
                ListView listView = (ListView)parent;

                mMultiItemList.get(position).mIsSelected = listView.isItemChecked(position);

                // Redraws the rows so the adapter shows the updated flag.
                mMultiListAdapter.notifyDataSetChanged();

                // the first item selects all
                if (position == 0) {
                    dismiss();

                    // Select-all reports only the text of row 0 and skips the OK button; the flags
                    // of the other rows are not read.
                    performSelectAll(position);
                }

                break;
        }
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        mDialogListener = listener;
    }

    public void setOnDialogItemClickListener(OnDialogItemClickListener listener) {
        mDialogItemClickListener = listener;
    }

    public void setOnDialogMultiItemClickListener(OnDialogMultiItemClickListener listener) {
        mDialogMultiItemClickListener = listener;
    }

    public void setNotice(String notice) {
        mNotice = notice;
    }

    public void setNoticeType(int noticeType, int buttonType) {
        mNoticeType = noticeType;
        mNoticeButtonType = buttonType;
    }

    public void setSelectType(int selectType) {
        mSelectType = selectType;
    }

    public void setSelectItems(String[] items) {
        mSelectItems = items;
    }

    public void setMultiSelectItems(String[] items) {
        mMultiSelectItems = items;
    }

    /**
     * Type 3000 lists the caller's items from setSelectItems. The other types load fixed string
     * arrays from resources; a type with no array here (3001) shows an empty list.
     */
    private View initSelectList(LayoutInflater inflater, ViewGroup container) {

        getDialog().setTitle(getString(R.string.dialog_select_list_title));

        View view = inflater.inflate(R.layout.dialog_select_list, container);

        mListView = (ListView) view.findViewById(R.id.select_list);

        ArrayList<String> itemList = new ArrayList<String>();

        // Starting from an empty array means an unmatched type, or the region type with no items
        // set, yields an empty list instead of failing.
        String[] items = new String[0];

        switch (mSelectType) {

            case Constants.DIALOG_SELECT_TYPE_REGION:

                if (mSelectItems != null) items = mSelectItems;

                break;

            case Constants.DIALOG_SELECT_TYPE_SEX:

                items = getResources().getStringArray(R.array.sex_array);

                break;

            case Constants.DIALOG_SELECT_TYPE_WEDDING:

                items = getResources().getStringArray(R.array.wedding_type_array);

                break;

            case Constants.DIALOG_SELECT_TYPE_OPEN_LEVEL:

                items = getResources().getStringArray(R.array.open_level_array);

                break;

            case Constants.DIALOG_SELECT_TYPE_SHARE:

                items = getResources().getStringArray(R.array.share_array);

                break;

            case Constants.DIALOG_SELECT_TYPE_EDIT_CONTACTS:

                items = getResources().getStringArray(R.array.contacts_fragment_edit_contacts_array);

                break;

            case Constants.DIALOG_SELECT_TYPE_DEFAULT_PROFILE:

                items = getResources().getStringArray(R.array.my_profile_edit_select_default_profile);

                break;

            case Constants.DIALOG_SELECT_TYPE_USER_PROFILE:

                items = getResources().getStringArray(R.array.my_profile_edit_select_user_profile);

                break;

            case Constants.DIALOG_SELECT_TYPE_EDIT_GROUP_MEMBER:

                items = getResources().getStringArray(R.array.group_member_edit_member_array);

                break;

            case Constants.DIALOG_SELECT_TYPE_EDIT_GROUP:

                items = getResources().getStringArray(R.array.group_list_edit_array);

                break;

            case Constants.DIALOG_SELECT_TYPE_DEFAULT_GROUP_IMAGE:

                items = getResources().getStringArray(R.array.group_setting_select_default_group_image);

                break;

            case Constants.DIALOG_SELECT_TYPE_USER_GROUP_IMAGE:

                items = getResources().getStringArray(R.array.group_setting_select_user_group_image);

                break;

            case Constants.DIALOG_SELECT_TYPE_CONNECTIONS_GROUP_CONTEXT:

                items = getResources().getStringArray(R.array.connections_group_context);

                break;

            case Constants.DIALOG_SELECT_TYPE_ROOM_TEXT_CONTEXT:

                items = getResources().getStringArray(R.array.room_text_context);

                break;

            case Constants.DIALOG_SELECT_TYPE_ROOM_RESEND_CONTEXT:

                items = getResources().getStringArray(R.array.room_resend_context);

                break;
        }

        for (int i = 0; i < items.length; i++) {
            itemList.add(items[i]);
        }

        // The rows are copied into a new list for the adapter, so later changes to the source
        // array are not shown.
        SelectListAdapter listAdapter = new SelectListAdapter(mContext, itemList);

        mListView.setAdapter(listAdapter);
        // Taps go to onItemClick, which uses mSelectType to take the single-select branch.
        mListView.setOnItemClickListener(this);

        return view;
    }

    private View initMultiSelectList(LayoutInflater inflater, ViewGroup container) {

        getDialog().setTitle(getString(R.string.dialog_select_list_title));

        View view = inflater.inflate(R.layout.dialog_multi_select_list, container);

        mListView = (ListView) view.findViewById(R.id.multi_select_list);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.multi_select_ok_layout);
        layout.setOnClickListener(this);

        // Rebuilt from the chosen array each time the view is created.
        mMultiItemList = new ArrayList<MultiSelectItem>();

        // The region type takes the caller's array from setMultiSelectItems; the age and sex types
        // load fixed resource arrays.
        String[] items = null;

        switch (mSelectType) {

            case Constants.DIALOG_MULTI_SELECT_TYPE_REGION:

                items = mMultiSelectItems;

                break;

            case Constants.DIALOG_MULTI_SELECT_TYPE_AGE:

                items = getResources().getStringArray(R.array.age_array_multi);

                break;

            case Constants.DIALOG_MULTI_SELECT_TYPE_SEX:

                items = getResources().getStringArray(R.array.sex_array_multi);

                break;
        }

        for (int i = 0; i < items.length; i++) {

            MultiSelectItem multiSelectItem = new MultiSelectItem();
            multiSelectItem.mItem = items[i];
            mMultiItemList.add(multiSelectItem);
        }

        mMultiListAdapter = new MultiSelectListAdapter(mContext, mMultiItemList);

        mListView.setAdapter(mMultiListAdapter);
        // Multiple-choice mode makes the ListView keep a checked state for each row, which
        // onItemClick copies into mMultiItemList.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(this);

        return view;
    }

    private View initNotice(LayoutInflater inflater, ViewGroup container) {

        getDialog().setTitle(getString(R.string.dialog_notice_title));
        // The back key and taps outside cannot close the notice, so it ends only through OK or
        // Cancel in onClick.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // Cancel is shown only for the OK_CANCEL button type; any other type leaves just OK.
        int visibility = mNoticeButtonType == Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL ? View.VISIBLE : View.GONE;

        View view = inflater.inflate(R.layout.dialog_notice, container);

        TextView textView = (TextView) view.findViewById(R.id.notice);
        textView.setText(mNotice);

        LinearLayout cancelLayout = (LinearLayout) view.findViewById(R.id.layout_notice_cancel);
        cancelLayout.setVisibility(visibility);
        cancelLayout.setOnClickListener(this);

        LinearLayout okLayout = (LinearLayout) view.findViewById(R.id.layout_notice_ok);
        okLayout.setOnClickListener(this);

        return view;
    }

    private void performNoticeOK() {

        if (mDialogListener != null) mDialogListener.onDialogClickListener(getTag(), mNoticeType);
    }

    private void performMultiSelectOK() {

        if (mDialogMultiItemClickListener != null) {

            // Example: with rows "A", "B" and "C", where A and C are selected, the builder holds
            // "A,C,". Its length is 4, so substring(0, 3) yields "A,C". For the age type, a
            // selected row "30s" adds only "30".
            StringBuilder sb = new StringBuilder();
            int size = mMultiItemList.size();
            // Stays null when nothing is selected, so the listener then receives null rather than
            // an empty string.
            String result = null;

            for (int i = 0; i < size; i++) {

                if (mMultiItemList.get(i).mIsSelected) {

                    // age items only pass their first two characters
                    if (mSelectType == Constants.DIALOG_MULTI_SELECT_TYPE_AGE) sb.append(mMultiItemList.get(i).mItem.substring(0, 2));
                    else sb.append(mMultiItemList.get(i).mItem);

                    sb.append(",");
                }
            }

            // Length is nonzero only if some item was appended. In that case the last character is
            // always the trailing comma, which is trimmed.
            int length = sb.toString().length();

            if (length != 0) result = sb.toString().substring(0, length - 1);

            mDialogMultiItemClickListener.onDialogMultiItemClickListener(getTag(), mSelectType, result);
        }
    }

    /**
     * Called only for row 0 from onItemClick, so the result is that row's text rather than a
     * joined list.
     */
    private void performSelectAll(int position) {

        if (mDialogMultiItemClickListener != null) mDialogMultiItemClickListener.onDialogMultiItemClickListener(getTag(), mSelectType, mMultiItemList.get(position).mItem);
    }
}
