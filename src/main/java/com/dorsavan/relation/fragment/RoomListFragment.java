package com.dorsavan.relation.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorsavan.relation.R;
import com.dorsavan.relation.ResponsePacket;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.RoomActivity;
import com.dorsavan.relation.activity.RoomMemberChoiceActivity;
import com.dorsavan.relation.adapter.RoomListRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.model.Protocol;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.SoundSearcher;

import java.util.ArrayList;

/**
 * Room List Fragment
 */
public class RoomListFragment extends Fragment implements RoomListRecyclerAdapter.OnTextChangedListener,
        RoomListRecyclerAdapter.OnRecyclerItemClickListener, View.OnClickListener
{
    private static final String TAG = "RoomListFragment";

    /**
     * MODE_SEARCH while the header search field has text, MODE_NORMAL otherwise.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SEARCH = 1;
    private int mListMode = MODE_NORMAL;

    // Context
    private Context mContext;
    // Global state
    private GlobalState mGlobalState;
    // Room Database
    private RoomDatabaseHelper mRoomHelper;
    // Layout
    private RoomListRecyclerAdapter mRecyclerAdapter;
    /**
     * mItemList holds every room from the database and mSearchItemList the filtered subset;
     * setItem tells the adapter which one to show.
     */
    private ArrayList<Room> mItemList;
    private ArrayList<Room> mSearchItemList;

    // Life Cycles
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext as Activity Context
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemList = new ArrayList<>();
        // onAttach runs before onCreate, so mContext is already set.
        mSearchItemList = new ArrayList<>();
        // Room Database Helper
        mRoomHelper = new RoomDatabaseHelper(mContext.getApplicationContext());
        // Global State
        mGlobalState = (GlobalState) mContext.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_list, container, false);
        // Initialize layout
        initLayout(view);
        // Query room list
        queryRoomList();
        // Set listener
        BroadcastManager.setReceiveFromBackend(mReceiveFromBackend);
        // Registered every time the view is created; the backend listener is removed again in
        // onDestroyView.
        BroadcastManager.setUpdateRoomList(mUpdateRoomList);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes away so backend packets stop reaching this view.
        BroadcastManager.removeReceiveFromBackend(mReceiveFromBackend);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Activity Result 수신
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            // 1028 is the member choice screen and 1029 a room screen; either reloads the list
            // only on RESULT_OK.
            case Constants.REQUEST_CODE_ROOM_MEMBER_CHOICE:
                if (resultCode == Activity.RESULT_OK) {
                    queryRoomList();
                }
                break;
            case Constants.REQUEST_CODE_CONVERSATION:
                if (resultCode == Activity.RESULT_OK) {
                    queryRoomList();
                }
                break;
        }
    }

    // OnTextChangedListener
    @Override
    public void onTextChanged() {
        // 문자열 변화
        if (mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
            // The filter is rebuilt from the full list on every change.
            mListMode = MODE_SEARCH;
            mSearchItemList.clear();
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);
            for (int i = 0; i < mItemList.size(); i++) {
                Room item = mItemList.get(i);
                // 검색어와 방 이름 비교
                if (item.mRoomName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length()) {
                    if (SoundSearcher.matchString(item.mRoomName, mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText().toString())) {
                        mSearchItemList.add(item);
                    }
                }
            }
            // 리스트뷰 업데이트
            mRecyclerAdapter.setItem(mSearchItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            // An empty search field puts the full list back in the adapter.
            mListMode = MODE_NORMAL;
            // 전체 검색
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
            // 리스트뷰 업데이트
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    // OnRecyclerItemClickListener
    @Override
    public void onRecyclerItemClick(View view, int position) {
        // Adapter position 0 is the header holding the search field, so room index = position - 1;
        // position 1 is room 0.
        Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));

        switch (view.getId()) {
            case R.id.search_remove:
                performSearchRemove();
                break;
            case R.id.item_layout:
                // 헤더를 제외한 위치
                performConversation(position - 1);
                // Notification 1001 is cancelled only when the first room is opened.
                cancelNotification(position - 1);
                break;
        }
    }

    // OnClick Listener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                performMemberChoice();
                break;
        }
    }

    // Layout 초기화
    private void initLayout(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerAdapter = new RoomListRecyclerAdapter(mContext, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        // FAB: 멤버 선택
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(this);
    }

    //<editor-fold desc="--- Room 리스트 관련 함수">
    // Room List 쿼리
    public void queryRoomList() {
        int totalUnReadCount = 0;
        // Replaces mItemList with a new list from the database, so setItem has to hand the adapter
        // the new reference.
        mItemList = mRoomHelper.queryRoomList();
        for (int i = 0; i < mItemList.size(); i++) {
            Room item = mItemList.get(i);
            // Per-room unread counts are summed; rooms with 2, 0 and 5 unread give a total of 7.
            int unReadCount = mRoomHelper.queryMyUnReadCount(item.mRoomKey);
            item.mUnReadCount = String.valueOf(unReadCount);
            mItemList.set(i, item);
            totalUnReadCount += unReadCount;
        }
        mRecyclerAdapter.setItem(mItemList);
        mRecyclerAdapter.notifyDataSetChanged();
        // While searching, the new list is filtered again so the rows still match the search.
        if (mListMode == MODE_SEARCH) onTextChanged();
        // 전체 안읽은 메시지
        ((RelationActivity) mContext).setBadgeCount(totalUnReadCount);
        // 런처 배지 설정
        Common.setBadgeCountToLauncher(mContext, totalUnReadCount);
        // 업데이트 안읽은 메시지수 DB
        mRoomHelper.updateBadgeCount(String.valueOf(totalUnReadCount));
    }


    // Push 노티 cancel
    private void cancelNotification(int position) {
        // 첫 번째 항목일 때만 노티 취소
        if (position == 0) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Constants.NOTIFICATION_ID_MESSAGE);
        }
    }
    //</editor-fold>

    // Room List 액션바 타이틀
    public void setTitleForRoomListFragment() {
        // getString and the activity cast need the fragment to be attached.
        if (!isAdded()) {
            Log.i(TAG, "Fragment not attached to Activity");
            return;
        }
        ((RelationActivity) mContext).setActionBarTitle(getString(R.string.room_list_fragment_title));
    }

    public void performEditRooms() {
    }
    
    // 검색 텍스트 제거
    private void performSearchRemove() {
        mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
        Common.showKeyboard(mContext, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
    }
    
    // 채팅방 열기
    private void performConversation(int position) {
        Room item = (mListMode == MODE_SEARCH ? mSearchItemList : mItemList).get(position);
        // 채팅방 진입
        Intent intent = new Intent(getActivity(), RoomActivity.class);
        intent.putExtra("memberCode", item.mMemberCode);
        intent.putExtra("memberName", item.mMemberName);
        intent.putExtra("roomKey", item.mRoomKey);
        intent.putExtra("roomType", item.mRoomType);
        // Group rooms ("G") also pass the room name as connectionsGroupName.
        if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(item.mRoomType)) {
            intent.putExtra("connectionsGroupName", item.mRoomName);
        }
        startActivityForResult(intent, Constants.REQUEST_CODE_CONVERSATION);
    }

    // 멤버 선택
    private void performMemberChoice() {
        Intent intent = new Intent(mContext, RoomMemberChoiceActivity.class);
        intent.putExtra("mode", 0);
        startActivityForResult(intent, Constants.REQUEST_CODE_ROOM_MEMBER_CHOICE);
    }

    // 챗방 퇴장
    private void performReceivedRoomLeave(ResponsePacket responsePacket) {
        // 레코드 구분자 (\u0019)
        String[] records = responsePacket.Data.split("\u0019");
        Log.i(TAG, "Received Room leave - Response array size: " + records.length);
        // 데이터 유무 확인
        if (records.length < 2 || records[0].isEmpty()) {
            // Without the room and the member who left, nothing is refreshed.
            return;
        }
        // 필드 구분자 (\u0018)
        String[] item = records[1].split("\u0018");
        // 내가 퇴장한 경우가 아니면 목록 갱신
        if (!item[0].equals(mGlobalState.mMyProfile.mCode)) {
            queryRoomList();
        }
    }

    // 서버에서 응답받을 리스너
    private BroadcastManager.ReceiveFromBackend mReceiveFromBackend = new BroadcastManager.ReceiveFromBackend() {
        @Override
        public void receiveFromBackend(ResponsePacket responsePacket) {
            // Packets can arrive while the fragment is detached, and getString and the activity
            // cast would then fail.
            if (!isAdded()) {
                Log.i(TAG, "Receive from backend - Fragment not attached to Activity");
                return;
            }
            if (responsePacket != null) {
                Log.i(TAG, "Receive from backend - Packet type: " + responsePacket.packetType + "  Result code: " + responsePacket.Result_Code);
                // Only successful packets count: 20001, 30001 and 20003 reload the list and 20004
                // handles a room leave.
                if (responsePacket.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                    switch (responsePacket.packetType) {
                        case Protocol.ROOM_INFO: case Protocol.MESSAGE_MAN_SEND: case Protocol.ROOM_JOIN:
                            queryRoomList();
                            break;
                        case Protocol.ROOM_OUT:
                            performReceivedRoomLeave(responsePacket);
                            break;
                    }
                }
            }
        }
    };

    // 로컬 브로드캐스트 수신 리스너
    private BroadcastManager.UpdateRoomList mUpdateRoomList = new BroadcastManager.UpdateRoomList() {
        @Override
        public void updateRoomList(String viewType) {
            if (!isAdded()) {
                Log.i(TAG, "Update room list - Fragment not attached to Activity");
                return;
            }
            Log.i(TAG, "Update room list - Update type: " + viewType);
            // "updateProfile" only redraws the rows, "updateList" reloads from the database, and
            // null or other values are ignored.
            if (viewType != null && viewType.equals(Constants.UPDATE_ROOM_LIST_PROFILE)) {
                mRecyclerAdapter.notifyDataSetChanged();
            } else if (viewType != null && viewType.equals(Constants.UPDATE_ROOM_LIST_NEW_LIST)) {
                queryRoomList();
            }
        }
    };
}
