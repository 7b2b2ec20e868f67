package com.valdedex.effects_sdk;

import android.content.Context;

/**
 * Process-wide singleton that holds the context given by enable().
 */
class NetworkManager {

    private static NetworkManager sInstance;

    private Context mContext;

    static synchronized NetworkManager getInstance() {
        if (sInstance == null)
            sInstance = new NetworkManager();
        return sInstance;
    }

    void setContext(Context context) {
        mContext = context;
    }
}
