/*
 * Application subclass that holds process-wide state shared by the app's screens: the user's
 * profile, region code lists, contact and group lists, room data and the bound messenger service
 * interface. onCreate runs in a fixed order: it gets a KakaoLink handle, loads the saved profile
 * from preferences, sets up the Universal Image Loader singleton, and then starts and binds
 * MessengerService. mService is filled only when the service connection reports a bind, and it is
 * cleared when the connection drops. setMyProfile updates the in-memory profile and the stored
 * preference copy together.
 */
package com.dorsavan.relation.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorsavan.relation.IMessengerAidl;
import com.dorsavan.relation.model.ContactsItem;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.model.GroupMember;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.model.RoomData;
import com.dorsavan.relation.model.SystemCode;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.util.KakaoParameterException;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GlobalState extends Application {
    private static final String TAG = "GlobalState";

    public KakaoLink mLink;
    public ArrayList<SystemCode> mRegionCodeList;
    public ArrayList<SystemCode> mRegionCodeMultiList;
    public String mTakePhotoFilePath;
    public String mCropFilePath;
    public String mVersionName;
    /**
     * Null until onServiceConnected runs after the asynchronous bind, and null again after a
     * disconnect, so callers must allow for null.
     */
    public IMessengerAidl mService;     
    /**
     * Read by adapters such as ViewLineRecyclerAdapter to recognise the user's own entries by
     * name.
     */
    public Relation mMyProfile; 
    public long mContactsTimeStamp;

    public ArrayList<ContactsItem> mContactsFragmentItemList = new ArrayList<ContactsItem>();
    public ArrayList<FirstLevel> mFirstLevelList = new ArrayList<FirstLevel>();
    public Map<String, Integer> mFirstLevelMap = new LinkedHashMap<String, Integer>();
    public ArrayList<GroupMember> mGroupMemberList = new ArrayList<GroupMember>();
    public ArrayList<GroupItem> mGroupList = new ArrayList<GroupItem>();
    public ArrayList<String> mRoomMemberList = new ArrayList<String>();
    public boolean mIsExecuteUpdateContacts = false;
    public RoomData mRoomData = new RoomData();

    private boolean mIsBind;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // If KakaoLink throws, the error is only printed and mLink stays null.
            mLink = KakaoLink.getKakaoLink(getApplicationContext());
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
        
        mMyProfile = Common.getMyProfileFromPreference(getApplicationContext());

        setupAUIL();
        startMessengerService();
    }

    /**
     * Keeps my profile record (packet_get_man_info) here and in the preferences onCreate loads it
     * from; false when the record holds no member.
     */
    public boolean setMyProfile(String responseData) {
        Relation relation = Common.parseProfile(responseData);
        if (relation == null)
            return false;

        mMyProfile = relation;
        Common.setMyProfileToPreference(this, relation);
        return true;
    }

    private void setupAUIL() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // The disk cache limit is 100 * 1024 * 1024 = 104,857,600 bytes. WeakMemoryCache holds
        // bitmaps through weak references, so the garbage collector can reclaim them under memory
        // pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .diskCacheSize(100 * 1024 * 1024)
                .build();

        // ImageLoader must be initialised before any display call, and running it in
        // Application.onCreate puts it ahead of every activity.
        ImageLoader.getInstance().init(config);
    }

    private void startMessengerService() { //  Start Messenger Service 
        Log.i(TAG, "Start Messenger Service");
        Intent serviceIntent = new Intent(this, MessengerService.class);
        // Starting the service as well as binding it keeps it running after the last unbind.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        startService(serviceIntent); 
        // mIsBind changes only in the connection callbacks, so it is false on the first call from
        // onCreate.
        if(!mIsBind) bindService(new Intent(this, MessengerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);        
    }
    
    /**
     * Android delivers these callbacks on the main thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder iService) {
            Log.i(TAG, "On Service Connected");
             mService = IMessengerAidl.Stub.asInterface(iService);
             mIsBind = true;
             try{
                 // Any exception from initConnection is swallowed, so mService stays set and
                 // mIsBind stays true even if the call fails.
                 mService.initConnection();
             }catch(Exception e){                 
             }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "On Service Disconnected");
             // This callback runs when the service's process is lost. The binding itself remains,
             // so a later onServiceConnected can set mService again.
             mService = null;
             mIsBind = false;
        }

    };
}
