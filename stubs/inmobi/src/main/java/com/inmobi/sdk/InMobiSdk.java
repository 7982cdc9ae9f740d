// Stand-in for the InMobi SDK: only the members the adapters call; no ads are fetched.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Started with an account id, the SDK serves ads (see InMobiAdRequestStatus). GDPR consent may be
 * given before and after init; init starts with the consent given so far.
 */
public final class InMobiSdk {

    public enum LogLevel {
        NONE, DEBUG
    }

    private static LogLevel sLogLevel = LogLevel.NONE;
    private static boolean sInitialised;
    private static JSONObject sConsent;
    private static JSONObject sConsentAtInit;

    /**
     * Fixed string here; the SDK returns its own version.
     */
    public static String getVersion() {
        return "1.0-stand-in";
    }

    public static void setLogLevel(LogLevel level) {
        sLogLevel = level;
    }

    public static void init(Context context, String accountId) {
        sInitialised = accountId != null && !accountId.isEmpty();
        sConsentAtInit = sConsent;
    }

    public static void updateGDPRConsent(JSONObject consent) {
        sConsent = consent;
    }

    // Read by the stand-in's ads, tests and examples.

    public static boolean isInitialised() {
        return sInitialised;
    }

    public static LogLevel getLogLevel() {
        return sLogLevel;
    }

    public static JSONObject getGDPRConsent() {
        return sConsent;
    }

    public static JSONObject getConsentAtInit() {
        return sConsentAtInit;
    }
}
