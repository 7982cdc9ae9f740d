// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.adnetworks;

import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The adapters the host runs, by id, and the shared id of the last ad loaded for each format and
 * placement (generation A).
 */
public class TDMediationService {

    private final Map<Integer, TMAdapter> mAdapters = new HashMap<>();
    private final Map<String, String> mSharedIds = new HashMap<>();

    /**
     * Runs the adapter under its id with the network configuration it reads its credentials from.
     */
    public void addAdapter(TMAdapter adapter, TDNetwork network) {
        adapter.setNetwork(network);
        mAdapters.put(adapter.getID(), adapter);
    }

    public TMAdapter getAdapter(int id) {
        return mAdapters.get(id);
    }

    public static String sharedKey(String networkName, int adType, String placementTag) {
        return String.format(Locale.ENGLISH, "%s_%d_%s", networkName, adType, placementTag);
    }

    public String getSharedId(String sharedKey) {
        return mSharedIds.get(sharedKey);
    }

    public void setSharedId(String sharedKey, String sharedId) {
        mSharedIds.put(sharedKey, sharedId);
    }
}
