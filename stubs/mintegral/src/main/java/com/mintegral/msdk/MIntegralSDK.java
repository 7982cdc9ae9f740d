// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Started with a configuration holding an app id and an app key, the SDK reports itself loaded
 * (COMPLETED) once the main thread has run; without them it stays INITIAL.
 */
public class MIntegralSDK {

    public enum PLUGIN_LOAD_STATUS { INITIAL, LOADING, COMPLETED }

    private static final String APP_ID = "appId";
    private static final String APP_KEY = "appKey";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> mPrivateInfo = new HashMap<>();
    private PLUGIN_LOAD_STATUS mStatus = PLUGIN_LOAD_STATUS.INITIAL;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put(APP_ID, appId);
        configuration.put(APP_KEY, appKey);
        return configuration;
    }

    public void init(Map<String, String> configuration, Context context) {
        if (isEmpty(configuration.get(APP_ID)) || isEmpty(configuration.get(APP_KEY))) {
            mStatus = PLUGIN_LOAD_STATUS.INITIAL;
            return;
        }
        mStatus = PLUGIN_LOAD_STATUS.LOADING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStatus == PLUGIN_LOAD_STATUS.LOADING) {
                    mStatus = PLUGIN_LOAD_STATUS.COMPLETED;
                }
            }
        });
    }

    public PLUGIN_LOAD_STATUS getStatus() {
        return mStatus;
    }

    public void setUserPrivateInfoType(Context context, String key, int status) {
        mPrivateInfo.put(key, status);
    }

    /**
     * The last value set for the key, or null (read by tests and examples).
     */
    public Integer getUserPrivateInfoType(String key) {
        return mPrivateInfo.get(key);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
