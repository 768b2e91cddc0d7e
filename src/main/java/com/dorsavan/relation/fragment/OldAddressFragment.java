package com.dorsavan.relation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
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
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.Address;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches old-style addresses: each text change toggles the search action, the keyboard's search
 * key sends a GetPost packet, replies fill mItemList, and a tapped row is handed to
 * SearchAddressActivity.
 */
public class OldAddressFragment extends Fragment implements TextWatcher, View.OnClickListener,
        SearchAddressRecyclerAdapter.OnRecyclerItemClickListener, TextView.OnEditorActionListener
{
    private static final String TAG = "OldAddressFragment";

    // Context
    private Context mContext;

    // Layout
    private EditText mSearchEdit;
    private ImageView mSearchRemove;
    private LinearLayout mEmptyLayout;
    private SearchAddressRecyclerAdapter mRecyclerAdapter;
    private ArrayList<Address> mItemList;

    // Network
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Volley can deliver after the fragment was detached; getString and the dialog need an
            // attached Activity, so the reply is dropped.
            if (!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                // Response 객체화
                Gson responseGson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = responseGson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);
                // Only GetPost replies are handled. "00" fills the list and "99" shows the
                // server's message; any other code does nothing.
                if (responseData.packetType.equals(getString(R.string.packet_get_post))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        Common.hideKeyboard(mContext, mSearchEdit);
                        parseGetPost(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }
            Log.i(TAG, "Error Response Message: " + error.getMessage());
            // Notice type 1001 means no connectivity at all, 1002 means the network is up but the
            // request failed.
            if (NetworkUtils.getConnectivityStatus(mContext) == NetworkUtils.TYPE_NOT_CONNECTED) {           // Network Not Connected
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {                                                                                        // Network Wrong
                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
            }
        }
    };
    
    // Life cycles
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext as Activity Context
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per instance and passed by reference to the adapter in initLayout, so
        // parseGetPost changes it in place with clear and add.
        mItemList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_old_address, container, false);
        // Initialize layout
        initLayout(view);
        return view;
    }

    // OnClick 리스너
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_remove:
                performSearchRemove();
                break;
        }
    }

    // Text Watcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setActionSearch();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                // An empty field sends no request.
                if (mSearchEdit.length() > 0) {
                    performSearch();
                }
                break;
        }
        // Every editor action is reported as handled, not only search.
        return true;
    }
    
    // OnRecyclerItemClickListener
    @Override
    public void onRecyclerItemClick(View view, int position) {
        // The position is used directly as an index into mItemList, the list the adapter was built
        // with.
        Address item = mItemList.get(position);
        ((SearchAddressActivity) mContext).performSelectAddress(item);
    }

    // Layout 초기화
    private void initLayout(View view) {
        mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
        mSearchEdit.setHint(getString(R.string.search_address_old_edit_hint));
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchEdit.addTextChangedListener(this);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.requestFocus();
        mSearchRemove = (ImageView) view.findViewById(R.id.search_remove);
        mSearchRemove.setOnClickListener(this);
        mEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // The adapter shares mItemList, so notifyDataSetChanged alone shows list changes.
        mRecyclerAdapter = new SearchAddressRecyclerAdapter(mContext, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    }

    // Dialog
    private void showNoticeDialog(String notice, int noticeType) {
        CommonDialogFragment commonDialog = new CommonDialogFragment();
        commonDialog.setNotice(notice);
        commonDialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        commonDialog.setOnDialogClickListener(null);
        // Called only from the network listeners after their isAdded check, so getActivity() is
        // attached here.
        commonDialog.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    // 액션 설정
    public void setActionSearch() {
        mSearchEdit.requestFocus();
        Common.showKeyboard(mContext, mSearchEdit);
        if (mSearchEdit.length() > 0) {
            ((SearchAddressActivity) mContext).setActionSearch(true);
            mSearchRemove.setVisibility(View.VISIBLE);
        } else {
            ((SearchAddressActivity) mContext).setActionSearch(false);
            mSearchRemove.setVisibility(View.GONE);
        }
    }

    // 액션 수행
    public void performSearch() {
        requestToBackEnd(getString(R.string.packet_get_post), makeGetPostData());
    }

    // 검색 제거
    private void performSearchRemove() {
        // Clearing the text fires onTextChanged, which hides the clear icon and turns the search
        // action off.
        mSearchEdit.setText("");
        Common.showKeyboard(mContext, mSearchEdit);
    }

    // 데이터 파싱 시작
    private void parseGetPost(String responseData) {
        // An empty Data string means no match; the list is emptied and the empty view is shown.
        if (responseData.isEmpty()) {
            mItemList.clear();
            mRecyclerAdapter.notifyDataSetChanged();
            mEmptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        String[] records = responseData.split("\u0019");    // 레코드 구분자 (\u0019)
        StringBuilder address = new StringBuilder();
        mItemList.clear();
        mEmptyLayout.setVisibility(View.GONE);
        for (int i = 0; i < records.length; i++) {
            // \u0018: 필드 구분자
            String[] fields = records[i].split("\u0018", -1);   // 빈 필드까지 포함시키는 파라미터값
            // Records whose first field is empty, such as one left by a trailing separator, are
            // skipped.
            if (fields.length == 0 || fields[0].isEmpty()) {
                continue;
            }
            Address item = new Address();
            item.mSidoName = fields[0];
            item.mGunguName = fields[1];
            item.mDongName = fields[2];
            // One builder is reused and emptied for each record.
            address.delete(0, address.length());
            address.append(item.mSidoName);
            address.append(" ");
            address.append(item.mGunguName);
            address.append(" ");
            address.append(item.mDongName);
            item.mAddress = address.toString();
            mItemList.add(item);
        }
        mRecyclerAdapter.notifyDataSetChanged();
    }

    // GetPost 패킷 데이터 생성
    private String makeGetPostData() {
        StringBuilder data = new StringBuilder();
        // 검색 타입 1 + \u0018 구분자 두 개 + 검색어
        data.append("1");
        data.append("\u0018");
        data.append("\u0018");
        data.append(mSearchEdit.getText().toString());
        return data.toString();
    }

    // 백엔드 전송
    private void requestToBackEnd(String packetType, String requestData) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);
        try {
            // Request 객체화
            JSONObject packetRequest = new JSONObject();
            // packetType 등록
            packetRequest.put("packetType", packetType);
            // UID 등록
            packetRequest.put("UID", Common.getLine1Number(mContext));
            // Data 등록
            packetRequest.put("Data", requestData);
            // 최종 Request 객체화
            JSONObject request = new JSONObject();
            // Body shape: {"request": {"packetType", "UID", "Data"}}.
            request.put("request", packetRequest);
            // Request Object 생성
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
            // Add a request to RequestQueue.
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // On a JSON error nothing is sent and no dialog is shown.
            e.printStackTrace();
        }
    }
}
