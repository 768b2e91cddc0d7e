package com.dorsavan.relation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Connected networks are reported by their ConnectivityManager type (TYPE_MOBILE 0, TYPE_WIFI 1),
     * which BroadcastManager compares against, so this value must be neither.
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
