/*
 * Lets the user pick a region and type a search term, then lists matching addresses from the
 * backend in a RecyclerView. Region codes are kept in GlobalState.mRegionCodeList, which the whole
 * app shares, and are fetched on the first region tap. Both backend calls go through
 * requestToBackEnd, and a single response listener chooses parseSysCodeData or parseGetPost by the
 * reply's packetType. The host activity must be SearchAddressActivity, because the fragment casts
 * its context to it to turn the search action on and off and to hand over the chosen address.
 */
package com.dorsavan.relation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.SearchAddressActivity;
import com.dorsavan.relation.adapter.SearchAddressRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.Address;
import com.dorsavan.relation.model.SystemCode;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressFragment extends Fragment implements CommonDialogFragment.OnDialogItemClickListener,
    TextWatcher, View.OnClickListener, SearchAddressRecyclerAdapter.OnRecyclerItemClickListener, 
    TextView.OnEditorActionListener {
  private static final String TAG = "NewAddressFragment";

  /**
   * Notice type shown when a search is started before a region is chosen.
   */
  private static final int DIALOG_NOTICE_NOT_SELECT_REGION = 1;
  
  private Context mContext;

  private GlobalState mGlobalState;

  /**
   * The adapter holds this same list, so parseGetPost changes it in place and then notifies;
   * replacing the object would leave the adapter on the old list.
   */
  private ArrayList<Address> mItemList;

  private LinearLayout mEmptyLayout;
  
  private TextView mRegionText;
  private EditText mSearchEdit;
  private ImageView mSearchRemove;
  
  private SearchAddressRecyclerAdapter mRecyclerAdapter;
  
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mItemList = new ArrayList<>();
    // The application object must be GlobalState for this cast to succeed.
    mGlobalState = (GlobalState) mContext.getApplicationContext();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_new_address, container, false);
    
    initLayout(rootView);
    
    return rootView;
  }

  @Override
  public void onDialogItemClickListener(String tag, int selectType, int selectedItemPosition) {
    switch (selectType) {
      case Constants.DIALOG_SELECT_TYPE_REGION:
        // The position indexes mRegionCodeList in the order performRegionClick used to build the
        // dialog items. The code name shown here is what makeGetPostData later sends.
        mRegionText.setText(mGlobalState.mRegionCodeList.get(selectedItemPosition).mSCodeName);
        setActionSearch();
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.search_remove:
        performSearchRemove();
        break;
        
      case R.id.select_region_image:
        performRegionClick();
        break;
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Each text change updates the remove button, the search action and the keyboard.
    setActionSearch();
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    switch (actionId) {
      case EditorInfo.IME_ACTION_SEARCH:
        // An empty search is ignored, and a non-empty one needs a region first.
        if (mSearchEdit.length() > 0) {
          if (mRegionText.getText().toString().isEmpty()) {
            showNoticeDialog(getString(R.string.search_address_not_select_region), DIALOG_NOTICE_NOT_SELECT_REGION);
          }
          else {
            performSearch();
          }
        }
        break;
    }

    // Returning true consumes every editor action, not only search.
    return true;
  }

  @Override
  public void onRecyclerItemClick(View view, int position) {
    // The position matches mItemList because the adapter was built on that list.
    Address item = mItemList.get(position);
    ((SearchAddressActivity) mContext).performSelectAddress(item);
  }

  private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject jsonObject) {
      if (!isAdded()) {   // Avoid crash when the fragment is not attached to an activity
        Log.i(TAG, "Fragment not attached to Activity");
        return;
      }

      if (jsonObject != null) {
        Log.i(TAG, "Response String: " + jsonObject.toString());

        Gson gson = new Gson();
        // Gson maps the top-level reply onto Response, whose packetType, Result_Code, Result_Msg
        // and Data fields are read below.
        com.dorsavan.relation.deserialization.Response response = gson.fromJson(jsonObject.toString(),
            com.dorsavan.relation.deserialization.Response.class);

        // The reply is matched against the same string resources that requestToBackEnd sent as
        // packet types. Result codes other than success and fail are ignored.
        if (response.packetType.equals(getString(R.string.packet_get_post))) {
          if (response.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            Common.hideKeyboard(mContext, mSearchEdit);
            parseGetPost(response.Data);
          }
          else if (response.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
            showNoticeDialog(response.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
          }
        }
        else if (response.packetType.equals(getString(R.string.packet_get_sys_code_type_list))) {
          if (response.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            parseSysCodeData(response.Data);
          }
          else if (response.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
            showNoticeDialog(response.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
          }
        }
      }
      else {
        Log.i(TAG, "Response is NULL!!");
      }
    }
  };

  private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      if (!isAdded()) {   // Avoid crash when the fragment is not attached to an activity
        Log.i(TAG, "Fragment not attached to Activity");
        return;
      }

      Log.i(TAG, "Error Response Message: " + error.getMessage());

      // The current connectivity state decides which of the two network notices is shown.
      if (NetworkUtils.getConnectivityStatus(mContext) == NetworkUtils.TYPE_NOT_CONNECTED) {
        showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
      }
      else {
        showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
      }
    }
  };
  
  private void initLayout(View rootView) {
    ImageView selectRegion = (ImageView) rootView.findViewById(R.id.select_region_image);
    selectRegion.setOnClickListener(this);
    
    mRegionText = (TextView) rootView.findViewById(R.id.select_region_text);
    
    mSearchEdit = (EditText) rootView.findViewById(R.id.search_edit);
    mSearchEdit.addTextChangedListener(this);
    mSearchEdit.setOnEditorActionListener(this);
    mSearchRemove = (ImageView) rootView.findViewById(R.id.search_remove);
    mSearchRemove.setOnClickListener(this);

    mEmptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);
    
    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
    mRecyclerAdapter = new SearchAddressRecyclerAdapter(mContext, mItemList, this);
    recyclerView.setAdapter(mRecyclerAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
  }

  private void showNoticeDialog(String notice, int noticeType) {
    CommonDialogFragment dialogFragment = new CommonDialogFragment();
    dialogFragment.setNotice(notice);
    dialogFragment.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
    // No click listener is set, so closing this notice reports nothing back.
    dialogFragment.setOnDialogClickListener(null);
    dialogFragment.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
  }

  private void showSelectListDialog(int selectType, String[] selectItems) {
    CommonDialogFragment dialogFragment = new CommonDialogFragment();
    dialogFragment.setSelectType(selectType);
    dialogFragment.setSelectItems(selectItems);
    dialogFragment.setOnDialogItemClickListener(this);
    dialogFragment.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
  }
  
  public void setActionSearch() {
    // The remove button follows only the text. The search action is turned on only when a region
    // is also chosen, and with text but no region it is left as it was.
    if (mSearchEdit.length() > 0) {
      if (!mRegionText.getText().toString().isEmpty()) {
        ((SearchAddressActivity) mContext).setActionSearch(true);
      }
      mSearchRemove.setVisibility(View.VISIBLE);
      mSearchEdit.requestFocus();
    }
    else {
      ((SearchAddressActivity) mContext).setActionSearch(false);
      mSearchRemove.setVisibility(View.GONE);
      Common.hideKeyboard(mContext, mSearchEdit);
    }
  }
  
  private void performRegionClick() {
    if (mGlobalState.mRegionCodeList != null && mGlobalState.mRegionCodeList.size() > 0) {
      String[] selectItems = new String[mGlobalState.mRegionCodeList.size()];
      for (int i = 0; i < mGlobalState.mRegionCodeList.size(); i++) {
        selectItems[i] = mGlobalState.mRegionCodeList.get(i).mSCodeName;
      }
      showSelectListDialog(Constants.DIALOG_SELECT_TYPE_REGION, selectItems);
    }
    else {
      // The list is replaced by an empty one before the request so parseSysCodeData can add to it.
      // That parser then calls this method again to show the dialog, if it added any codes.
      mGlobalState.mRegionCodeList = new ArrayList<>();
      requestToBackEnd(getString(R.string.packet_get_sys_code_type_list), makeRegionCodeData());
    }
  }

  public void performSearch() {
    requestToBackEnd(getString(R.string.packet_get_post), makeGetPostData());
  }
  
  private void performSearchRemove() {
    // Clearing the text fires onTextChanged, which hides the keyboard through setActionSearch, so
    // the keyboard is shown again afterwards.
    mSearchEdit.setText("");
    Common.showKeyboard(mContext, mSearchEdit);
  }

  private void parseSysCodeData(String data) {
    // The reply to a second tap finds the codes already added and the dialog already shown.
    if (!mGlobalState.mRegionCodeList.isEmpty()) return;
    String[] records = data.split("\u0019");

    for (int i = 0; i < records.length; i++) {
      String[] item = records[i].split("\u0018", -1);
      // An empty record, such as one after a trailing separator, splits to a single empty field
      // and is skipped here.
      if (item.length == 0 || item[0].isEmpty()) {
        continue;
      }

      SystemCode systemCode = new SystemCode();
      systemCode.mCodeType = item[0];
      systemCode.mCodeTypeName = item[1];
      systemCode.mSCode = item[2];
      systemCode.mSCodeName = item[3];
      mGlobalState.mRegionCodeList.add(systemCode);
    }

    // Calling performRegionClick again now finds a filled list and opens the selection dialog. If
    // nothing was added, the list stays empty and the next tap requests it again.
    if (!mGlobalState.mRegionCodeList.isEmpty()) performRegionClick();
  }
  
  /**
   * Data replaces mItemList; empty data empties it. Records with an empty first field are skipped,
   * and the rest need at least three fields.
   */
  private void parseGetPost(String data) {
    StringBuilder builder;
    if (!data.isEmpty()) {
      String[] records = data.split("\u0019");
      Address item;
      builder = new StringBuilder();
      mItemList.clear();
      // The empty view is hidden as soon as the data is non-empty, even if every record is then
      // skipped.
      mEmptyLayout.setVisibility(View.GONE);
  
      for (int i = 0; i < records.length; i++) {
        String[] detail = records[i].split("\u0018", -1);
        if (detail.length == 0 || detail[0].isEmpty()) {
          continue;
        }
  
        item = new Address();
        item.mSidoName = detail[0];
        item.mGunguName = detail[1];
        item.mDongName = detail[2];

        // One builder is reused for every record, so it is cleared first. The display address is
        // the three names joined by single spaces.
        builder.delete(0, builder.length());
        builder.append(item.mSidoName);
        builder.append(" ");
        builder.append(item.mGunguName);
        builder.append(" ");
        builder.append(item.mDongName);
        item.mAddress = builder.toString();
        mItemList.add(item);
      }

      mRecyclerAdapter.notifyDataSetChanged();
    }
    else {
      mItemList.clear();
      mRecyclerAdapter.notifyDataSetChanged();
      mEmptyLayout.setVisibility(View.VISIBLE);
    }
  }
  
  // System Code list request. 지역코드:300
  private String makeRegionCodeData() {
    StringBuilder builder = new StringBuilder("2");
    builder.append("\u0018");
    builder.append(Constants.COMMON_REGION_CODE);
    builder.append("\u0018");
    builder.append("%");

    return builder.toString();
  }

  private String makeGetPostData() {
    // Same shape as the region request, but it carries the region name shown in mRegionText and
    // the search text.
    StringBuilder builder = new StringBuilder("2");
    builder.append("\u0018");
    builder.append(mRegionText.getText().toString());
    builder.append("\u0018");
    builder.append(mSearchEdit.getText().toString());

    return builder.toString();
  }
  
  private void requestToBackEnd(String packetType, String requestData) {  // 데이터 요청
    // Logs the packet type and request data before sending.
    Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);

    try {
      // The envelope is {"request": {packetType, UID, Data}}, where UID is the line-1 number that
      // Common reads from the device.
      JSONObject packet = new JSONObject();
      packet.put("packetType", packetType);
      packet.put("UID", Common.getLine1Number(mContext));
      packet.put("Data", requestData);

      JSONObject request = new JSONObject();
      request.put("request", packet);

      JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request,
          mJSONObjectListener, mErrorListener);
      // The request is queued on the shared Volley queue, and its reply arrives through
      // mJSONObjectListener or mErrorListener.
      VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
    } catch (JSONException e) {
      // If the JSON cannot be built, the exception is only printed and no request is sent.
      e.printStackTrace();
    }
  }
}
