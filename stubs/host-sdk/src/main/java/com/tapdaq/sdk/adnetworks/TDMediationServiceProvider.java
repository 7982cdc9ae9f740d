// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.adnetworks;

public class TDMediationServiceProvider {

    private static final TDMediationService sService = new TDMediationService();

    public static TDMediationService getMediationService() {
        return sService;
    }
}
