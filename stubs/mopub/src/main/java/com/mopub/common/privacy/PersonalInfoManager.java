// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.common.privacy;

/**
 * Keeps the user's consent as the app last granted or revoked it.
 */
public class PersonalInfoManager {

    private Boolean mConsent;

    public void grantConsent() {
        mConsent = true;
    }

    public void revokeConsent() {
        mConsent = false;
    }

    /**
     * For tests and examples: true once granted, false once revoked, null while untouched.
     */
    public Boolean getConsent() {
        return mConsent;
    }
}
