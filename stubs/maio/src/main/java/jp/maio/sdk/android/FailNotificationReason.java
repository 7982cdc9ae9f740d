// Stand-in for the maio SDK: only the members the adapters call; no ads are fetched.
package jp.maio.sdk.android;

/**
 * Fewer values than maio's enum.
 */
public enum FailNotificationReason {
    NO_MEDIA_ID, NOT_AVAILABLE
}
