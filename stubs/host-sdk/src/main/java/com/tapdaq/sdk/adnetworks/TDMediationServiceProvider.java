package com.tapdaq.sdk.adnetworks;

public class TDMediationServiceProvider {

    private static final TDMediationService sService = new TDMediationService();

    public static TDMediationService getMediationService() {
        return sService;
    }
}
