/*
 * Shows a date-entry dialog with year, month and day text fields, previous/next arrows that step
 * each field, and OK and cancel buttons. Callers call setDate, setDateType and setOnDialogDateSet
 * before the dialog is shown, because initDate copies the stored strings into the fields when the
 * view is built. On OK, checkDate joins the fields into one string and passes it to
 * DateUtils.checkDate with a format string resource. A valid date goes to the listener, then the
 * keyboard is hidden and the dialog dismissed; an invalid one opens a notice dialog and leaves
 * this one open.
 */
package com.dorsavan.relation.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.DateUtils;

public class DatePickerDialogFragment extends DialogFragment implements View.OnClickListener,
                                                                        CommonDialogFragment.OnDialogClickListener {
  /**
   * Receives this dialog's tag, the type set by setDateType, and the date as entered, with month
   * in 1 to 12.
   */
  public interface OnDialogDateSet {
    void onDialogDateSet(String tag, int dateType, int year, int month, int day);
  }
  
  private static final String TAG = "DatePickerDialogFragment";
  private static final int DIALOG_NOTICE_INVALID_DATE = 0;
  
  private OnDialogDateSet mDialogDateSet;
  
  /**
   * Start values are held as strings until the fields exist; setDate pads month and day to two
   * digits but leaves the year unpadded.
   */
  private String mYear;
  private String mMonth;   // 1 ~ 12
  private String mDay;
  
  private EditText mYearEdit;
  private EditText mMonthEdit;
  private EditText mDayEdit;
  
  private Context mContext;
  
  private int mDateType;
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Kept so performDateOK can hide the keyboard on the day field.
    mContext = activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = null;
      
      // Only the date tag builds a layout; any other tag makes this return null, so the dialog has
      // no content view.
      if (getTag().equals(Constants.DIALOG_TAG_DATE)) {
        view = initDate(inflater, container);
      }
  
      return view;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.year_next:
        performYearNext();
        break;
        
      case R.id.year_previous:
        performYearPrevious();
        break;
      
      case R.id.month_next:
        performMonthNext();
        break;
        
      case R.id.month_previous:
        performMonthPrevious();
        break;
        
      case R.id.day_next:
        performDayNext();
        break;
        
      case R.id.day_previous:
        performDayPrevious();
        break;
        
      case R.id.layout_date_cancel:
        dismiss();
        break;
        
      case R.id.layout_date_ok:
        performDateOK();
        break;
    }
  }

  /**
   * Notices opened by showNoticeDialog report back here, and nothing is done, so the date dialog
   * stays as it was after the invalid-date notice closes.
   */
  @Override
  public void onDialogClickListener(String tag, int noticeType) {  // notice type 만 해당

  }

  public void setOnDialogDateSet(OnDialogDateSet onDialogDateSet) {
    mDialogDateSet = onDialogDateSet;
  }

  public void setDateType(int dateType) {
    mDateType = dateType;
  }
  
  /**
   * For example, month 3 and day 7 are stored as "03" and "07".
   */
  public void setDate(int year, int month, int day) {
    mYear = String.valueOf(year);
    mMonth = String.format("%02d", month);
    mDay = String.format("%02d", day);
  }
  
  private View initDate(LayoutInflater inflater, ViewGroup container) {
    getDialog().setTitle(getString(R.string.dialog_date_title));
    
    View rootView = inflater.inflate(R.layout.dialog_date, container);
    
    mYearEdit = (EditText) rootView.findViewById(R.id.year_edit);
    mMonthEdit = (EditText) rootView.findViewById(R.id.month_edit);
    mDayEdit = (EditText) rootView.findViewById(R.id.day_edit);
    
    ImageView previous = (ImageView) rootView.findViewById(R.id.year_previous);
    previous.setOnClickListener(this);
    ImageView next = (ImageView) rootView.findViewById(R.id.year_next);
    next.setOnClickListener(this);
    previous = (ImageView) rootView.findViewById(R.id.month_previous);
    previous.setOnClickListener(this);
    next = (ImageView) rootView.findViewById(R.id.month_next);
    next.setOnClickListener(this);
    previous = (ImageView) rootView.findViewById(R.id.day_previous);
    previous.setOnClickListener(this);
    next = (ImageView) rootView.findViewById(R.id.day_next);
    next.setOnClickListener(this);
  
    LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_date_cancel);
    layout.setOnClickListener(this);
    layout = (LinearLayout) rootView.findViewById(R.id.layout_date_ok);
    layout.setOnClickListener(this);
    
    mYearEdit.setText(mYear);
    // Puts the cursor after the year text.
    mYearEdit.setSelection(mYearEdit.length());
    mMonthEdit.setText(mMonth);
    mDayEdit.setText(mDay);
    
    return rootView;
  }
  
  /**
   * All three fields must be non-empty. Month and day are reparsed and padded, so a typed "3"
   * joins as "03" and the checked string always has two digits for each.
   */
  private boolean checkDate() {
    boolean result = false;
    if (!mYearEdit.getText().toString().isEmpty()) {
      if (!mMonthEdit.getText().toString().isEmpty()) {
        if (!mDayEdit.getText().toString().isEmpty()) {
          StringBuilder builder = new StringBuilder(mYearEdit.getText().toString());
          builder.append(String.format("%02d", Integer.parseInt(mMonthEdit.getText().toString())));
          builder.append(String.format("%02d", Integer.parseInt(mDayEdit.getText().toString())));
          result = DateUtils.checkDate(builder.toString(), getString(R.string.format_date_dialog_date));
        }
      }
    }
    return result;
  }
  
  /**
   * The notice uses this fragment as its click listener and is shown through the platform fragment
   * manager.
   */
  private void showNoticeDialog(String notice, int type) {
    CommonDialogFragment dialogFragment = new CommonDialogFragment();
    dialogFragment.setNotice(notice);
    dialogFragment.setNoticeType(type, Constants.DIALOG_NOTICE_BUTTON_OK);
    dialogFragment.setOnDialogClickListener(this);
    dialogFragment.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
  }
  
  private void performDateOK() {
    // When the date is valid but no listener is set, nothing happens and the dialog stays open.
    if (!checkDate()) {
      showNoticeDialog(getString(R.string.dialog_date_invalid), DIALOG_NOTICE_INVALID_DATE);
    }
    else if (mDialogDateSet != null) {
      int year = Integer.parseInt(mYearEdit.getText().toString());
      int month = Integer.parseInt(mMonthEdit.getText().toString());
      int day = Integer.parseInt(mDayEdit.getText().toString());
  
      mDialogDateSet.onDialogDateSet(getTag(), mDateType, year, month, day);
      Common.hideKeyboard(mContext, mDayEdit);
      dismiss();
    }
  }
  
  /**
   * The year has no lower bound or wraparound and is written back without padding.
   */
  private void performYearPrevious() {
    StringBuilder builder = new StringBuilder();
    int year = Integer.parseInt(mYearEdit.getText().toString());
    year -= 1;
    builder.append(String.valueOf(year));
    mYearEdit.setText(builder.toString());
  }
  
  private void performYearNext() {
    StringBuilder builder = new StringBuilder();
    int year = Integer.parseInt(mYearEdit.getText().toString());
    year += 1;
    builder.append(String.valueOf(year));
    mYearEdit.setText(builder.toString());
  }
  
  /**
   * Wraps below 1, so 01 becomes 00 and then 12, written as two digits.
   */
  private void performMonthPrevious() {
    StringBuilder builder = new StringBuilder();
    int month = Integer.parseInt(mMonthEdit.getText().toString());
    month -= 1;
    if (month == 0) {
      month = 12;
    }
    builder.append(String.format("%02d", month));
    mMonthEdit.setText(builder.toString());
  }
  
  private void performMonthNext() {
    StringBuilder builder = new StringBuilder();
    int month = Integer.parseInt(mMonthEdit.getText().toString());
    month += 1;
    // Wraps past 12, so 12 becomes 13 and then 01.
    if (month == 13) {
      month = 1;
    }
    builder.append(String.format("%02d", month));
    mMonthEdit.setText(builder.toString());
  }
  
  /**
   * Days cycle through 1 to 31 whatever the month, so a day such as 31 with month 02 is caught
   * only by checkDate on OK. A typed 00 also steps to 31.
   */
  private void performDayPrevious() {
    StringBuilder builder = new StringBuilder();
    int day = Integer.parseInt(mDayEdit.getText().toString());
    day -= 1;
    if (day <= 0) {
      day = 31;
    }
    builder.append(String.format("%02d", day));
    mDayEdit.setText(builder.toString());
  }
  
  private void performDayNext() {
    StringBuilder builder = new StringBuilder();
    int day = Integer.parseInt(mDayEdit.getText().toString());
    day += 1;
    // Any value above 31 after the step becomes 01, so a typed 40 goes to 01, not 41.
    if (day > 31) {
      day = 1;
    }
    builder.append(String.format("%02d", day));
    mDayEdit.setText(builder.toString());
  }
}
