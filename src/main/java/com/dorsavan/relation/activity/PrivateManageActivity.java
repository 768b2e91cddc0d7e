/*
 * Lists members whose relationship status is private, lets the user tick rows, and asks the
 * backend to make the ticked members public. onCreate asks for the private list. Every request
 * goes through requestToBackEnd as a Volley JSON request, and mJSONObjectListener routes each
 * reply by its packetType to parsePrivateList or performPublic. mItemList backs the adapter and
 * mPublicList holds the ticked items. Both lists are updated together when a row is toggled, made
 * public, or removed after a MemberProfileActivity result. Error replies and Volley failures open
 * CommonDialogFragment notices, and pressing OK on a request or network error closes the screen.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.PrivateManageRecyclerAdapter;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.PrivateManageItem;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter reports row clicks by the id of the clicked view, and the dialog reports its button
 * press by the notice type it was shown with.
 */
public class PrivateManageActivity extends AppCompatActivity implements PrivateManageRecyclerAdapter.OnRecyclerItemClickListener, CommonDialogFragment.OnDialogClickListener
{
    private static final String TAG = "PrivateManageActivity";

    /**
     * These local types are passed as noticeType to showNoticeDialog and come back as type in
     * onDialogClickListener, next to the shared Constants types.
     */
    private static final int DIALOG_NOTICE_CONFIRM_PUBLIC = 1;
    private static final int DIALOG_NOTICE_EMPTY_ITEM = 2;

    private ArrayList<PrivateManageItem> mItemList;
    /**
     * Holds the same item instances that mItemList holds, added and removed as rows are ticked and
     * unticked.
     */
    private ArrayList<PrivateManageItem> mPublicList;
    private LinearLayout mEmptyLayout;

    private PrivateManageRecyclerAdapter mRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_manage);

        // Both lists must exist before initLayout, which hands mItemList to the adapter.
        this.mItemList = new ArrayList<>();
        this.mPublicList = new ArrayList<>();

        setupToolbar();
        initLayout();

        // The request goes out after the layout is ready, because the reply fills the adapter and
        // may show the empty layout.
        requestToBackEnd( getString(R.string.packet_get_human_relationship_status), makeGetPrivateListData() );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_private_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                break;
            }
            case R.id.action_public:
            {
                confirmPublic();
                break;
            }
            default:
                break;
        }

        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch ( requestCode )
        {
            // Only profile results carrying one of these two codes remove a row; every other
            // request or result code is ignored.
            case Constants.REQUEST_CODE_MEMBER_PROFILE:
            {
                switch ( resultCode )
                {
                    case Constants.RESULT_CODE_PUBLIC:
                    case Constants.RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED:
                    {
                        performResultMemberProfile(data);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRecyclerItemClick(View view, int position)
    {
        switch ( view.getId() )
        {
            // A tap on the row body opens the profile, while a tap on option_layout only toggles
            // the tick.
            case  R.id.item_layout:
            {
                invokeMemberProfile(position);
                break;
            }
            case R.id.option_layout:
            {
                performSelect(position);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type)
    {
        switch ( type )
        {
            case Constants.DIALOG_NOTICE_REQUEST_ERROR:
            case Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT:
            case Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE:
            {
                // Request and network errors close the screen once the user presses OK.
                finish();
                break;
            }
            case DIALOG_NOTICE_CONFIRM_PUBLIC:
            {
                // Confirming sends the set-public request; the local lists change only in
                // performPublic, after a success reply.
                requestToBackEnd( getString(R.string.packet_set_human_relationship_status_list), makeSetPublicListData() );
                break;
            }
            case DIALOG_NOTICE_EMPTY_ITEM:
            {
                break;
            }
            default:
                break;
        }
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout()
    {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerAdapter = new PrivateManageRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        initCommonListEmptyLayout();
    }

    private void initCommonListEmptyLayout()
    {
        mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);

        TextView emptyText = (TextView) findViewById(R.id.empty_text);
        emptyText.setText( getString(R.string.private_manage_empty_notice) );
    }

    private void showNoticeDialog(String notice, int noticeType, int buttonType)
    {
        CommonDialogFragment dialog = new CommonDialogFragment();

        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);

        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Joins the ticked codes with commas and trims the trailing comma: codes A1 and B2 build
     * "A1,B2," and return "A1,B2". An empty selection returns "".
     */
    private String getPublicManCodeList()
    {
        StringBuilder stringBuilder = new StringBuilder();

        for( int i = 0; i < mPublicList.size(); i++ )
        {
            stringBuilder.append( mPublicList.get(i).mCode );
            stringBuilder.append(",");
        }

        int length = stringBuilder.toString().length();

        return length == 0 ? "" : stringBuilder.toString().substring(0, length - 1);
    }

    //Public 하기 전에 확인
    private void confirmPublic()
    {
        if( mPublicList.size() > 0 )
        {
            // The number of ticked members is formatted into the confirmation text.
            String notice = String.format( getString(R.string.private_manage_notice_public), mPublicList.size() );
            showNoticeDialog(notice, DIALOG_NOTICE_CONFIRM_PUBLIC, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
        }
        else
        {
            String notice = getString(R.string.private_manage_empty_public);
            showNoticeDialog(notice, DIALOG_NOTICE_EMPTY_ITEM, Constants.DIALOG_NOTICE_BUTTON_OK);
        }
    }

    private void invokeMemberProfile( int position )
    {
        String code = mItemList.get(position).mCode;

        Intent intent = new Intent(this, MemberProfileActivity.class);
        // The position goes to the profile screen and is read back from the result data by
        // performResultMemberProfile to choose the row to remove.
        intent.putExtra("code", code);
        intent.putExtra("position", position);
        startActivityForResult(intent, Constants.REQUEST_CODE_MEMBER_PROFILE);
    }

    //아이템 클릭시
    private void performSelect(int position)
    {
        PrivateManageItem item = mItemList.get(position);
        // The flag is flipped on the item object itself; setting it back at the same index keeps
        // the same instance in the list.
        item.mIsSelected = !item.mIsSelected;

        mItemList.set(position, item);
        mRecyclerAdapter.notifyDataSetChanged();

        //선택이 되면 --> public 요청 리스트에 추가, 선택이 해제되면 --> public 요청 리스트에서 삭제
        if( item.mIsSelected )
        {
            // The contains checks keep at most one entry per item in mPublicList, however often a
            // row is toggled.
            if( !mPublicList.contains(item) )
            {
                mPublicList.add(item);
            }
        }
        else
        {
            if( mPublicList.contains(item) )
            {
                mPublicList.remove(item);
            }
        }
    }

    private void performPublic()
    {
        //전체 리스트에서 public 된 아이템 삭제
        for( int i = 0; i < mPublicList.size(); i++ )
        {
            // Each published item is dropped from the visible list; the selection is then emptied,
            // since those members are no longer private.
            if( mItemList.contains( mPublicList.get(i) ) )
            {
                mItemList.remove( mPublicList.get(i) );
            }
        }

        mPublicList.clear();
        mRecyclerAdapter.notifyDataSetChanged();

        // RESULT_OK tells the caller that the list changed.
        setResult(RESULT_OK);

        // The empty layout is only ever made visible in this activity; no shown path hides it
        // again.
        if( mItemList.size() == 0 )
        {
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void performResultMemberProfile(Intent data)
    {
        if( data != null )
        {
            // A missing "position" extra gives -1, and nothing is removed. A removed row leaves
            // the selection too.
            int position = data.getIntExtra("position", -1);

            if( position != -1 )
            {
                // The row removed from mItemList is also removed from mPublicList, so a ticked
                // member that left the list is not sent later. For example, position 2 removes the
                // third row.
                mPublicList.remove(mItemList.remove(position));
                mRecyclerAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
            }
        }

        // Runs even when data is null, so an empty list still shows the notice.
        if( mItemList.size() == 0 )
        {
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------------------------
    //                  Server Request & Response Method
    //-------------------------------------------------------------------------
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            if( response != null )
            {
                Log.i(TAG, "Response String: " + response.toString() );

                // The reply is turned back into a string and mapped by Gson onto the Response
                // fields packetType, Result_Code, Result_Msg and Data.
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                // Both request types share this listener, so the packetType echoed in the reply
                // decides which handler runs.
                if( responseData.packetType.equals( getString(R.string.packet_get_human_relationship_status) ) ) //비공개 리스트 가져오기
                {
                    // Result codes other than success and fail fall through with no action and no
                    // dialog.
                    if( responseData.Result_Code.equals( Constants.RESPONSE_CODE_SUCCESS ) ) //00 - success code
                    {
                        parsePrivateList( responseData.Data );
                    }
                    else if( responseData.Result_Code.equals( Constants.RESPONSE_CODE_FAIL ) ) //99 - error code
                    {
                        //안내 메시지 dialog 띄우기
                        showNoticeDialog( responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK );
                    }
                }
                else if( responseData.packetType.equals( getString(R.string.packet_set_human_relationship_status_list) ) ) //공개 지정하기
                {
                    if( responseData.Result_Code.equals( Constants.RESPONSE_CODE_SUCCESS ) ) //00 - success code
                    {
                        performPublic();
                    }
                    else if( responseData.Result_Code.equals( Constants.RESPONSE_CODE_FAIL ) ) //99 - error code
                    {
                        //안내 메시지 dialog 띄우기
                        showNoticeDialog( responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK );
                    }
                }
            }
            else
            {
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            Log.i(TAG, "Error Response Message: " + error.getMessage() );

            // The connectivity state picks the message: not connected shows the not-connect
            // notice, while any other failure, such as a timeout on a live connection, shows the
            // error-response notice. Pressing OK on either one finishes the activity.
            int connectType = NetworkUtils.getConnectivityStatus(PrivateManageActivity.this);

            if( !isFinishing() && connectType == NetworkUtils.TYPE_NOT_CONNECTED ) //네트워크 에러
            {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
            else // Activity가 파괴가 되면, 창을 못 띄워요!!
            {
                if( !isFinishing() )
                {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
                }
            }
        }
    };

    //비공개 수신 파싱
    private void parsePrivateList(String responseData)
    {
        //############################### 참고 ##########################################
        //\x18 --> 항목 구분자
        //\x19 --> Row 구분자

        String[] responseArray = responseData.split("\u0019");

        Log.i(TAG, "Response array size: " + responseArray.length );

        // The list is cleared before filling, so a repeated reply replaces rows instead of
        // appending them.
        mItemList.clear();

        for( int i = 0; i < responseArray.length; i++ )
        {
            // The -1 limit keeps trailing empty fields. Without it, a row whose last fields are
            // empty would give fewer than nine entries and the reads below would go out of bounds.
            String[] data = responseArray[i].split("\u0018", -1);

            // Empty rows, such as the one after a trailing row separator, are skipped.
            if( data.length == 0 || data[0].isEmpty() )
            {
                continue;
            }

            PrivateManageItem item = new PrivateManageItem();
            // The fields are read by fixed position 0 to 8, matching the server's column order.
            item.mCode = data[0];
            item.mName = data[1];
            item.mProfileUrl = data[2];
            item.mCompany = data[3];
            item.mDuty = data[4];
            item.mRole = data[5];
            item.mBrief = data[6];
            item.mSex = data[7];
            item.mStatus = data[8];

            mItemList.add(item);
        }

        // With no rows, the empty layout is shown instead of refreshing the adapter.
        if( mItemList.size() == 0 )
        {
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    //비공개 리스트 요청 데이터: "1" 과 "2" 를 항목 구분자로 연결
    private String makeGetPrivateListData()
    {
        StringBuilder stringBuilder = new StringBuilder();

        // The literal "1" and the private status constant are joined with the item separator.
        stringBuilder.append("1");
        stringBuilder.append("\u0018");
        stringBuilder.append(Constants.RELATIONSHIP_STATUS_PRIVATE);

        return stringBuilder.toString();
    }

    //공개 지정 요청 데이터: "U", 선택된 회원 코드 목록, "0" 을 항목 구분자로 연결
    private String makeSetPublicListData()
    {
        StringBuilder stringBuilder = new StringBuilder();

        // The three fields are the update job code, the comma-joined member codes and the public
        // status, joined with the item separator.
        stringBuilder.append(Constants.JOB_GBN_UPDATE);
        stringBuilder.append("\u0018");
        stringBuilder.append( getPublicManCodeList() );

        stringBuilder.append("\u0018");
        stringBuilder.append(Constants.RELATIONSHIP_STATUS_PUBLIC);

        return stringBuilder.toString();
    }

    private void requestToBackEnd(String packetType, String data)
    {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        try
        {
            // The body is {"request": {"packetType", "UID", "Data"}}, with UID taken from
            // Common.getLine1Number.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("packetType", packetType);
            jsonObject.put("UID", Common.getLine1Number(this) );
            jsonObject.put("Data", data);

            JSONObject sendObject = new JSONObject();
            sendObject.put("request", jsonObject);

            // A JsonObjectRequest built with a body and no method is sent as a POST to
            // StreamUtils.getRequestUrl, and its reply comes back on the two listeners above.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), sendObject, mJSONObjectListener, mErrorListener);
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        }
        catch (JSONException e)
        {
            // A JSON build failure only prints the stack trace; no request is queued and no dialog
            // is shown.
            e.printStackTrace();
        }
    }
}
