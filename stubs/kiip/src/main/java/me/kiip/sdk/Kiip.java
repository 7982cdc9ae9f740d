// Stand-in for the Kiip SDK: only the members the adapters call; no moments reach a server.
package me.kiip.sdk;

import android.app.Application;

/**
 * Started with an app key and secret, every non-empty moment saved yields a poptart that grants one
 * unit of content while it shows, unless a test or example asks otherwise for the next moment.
 */
public class Kiip {

    public static String VERSION = "2.0-stand-in";

    private static Kiip sInstance;
    private static boolean sNextMomentEmpty;
    private static int sNextQuantity = 1;

    private final boolean mStarted;
    private boolean mTestMode;
    private String mUserId;
    private OnContentListener mContentListener;

    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception exception);
    }

    public interface OnContentListener {
        void onContent(String momentId, int quantity, String transactionId, String signature);
    }

    private Kiip(boolean started) {
        mStarted = started;
    }

    public static Kiip init(Application application, String appKey, String appSecret) {
        sInstance = new Kiip(appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty());
        return sInstance;
    }

    public static Kiip getInstance() {
        return sInstance;
    }

    public void setTestMode(boolean testMode) {
        mTestMode = testMode;
    }

    public boolean isTestMode() {
        return mTestMode;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setOnContentListener(OnContentListener listener) {
        mContentListener = listener;
    }

    OnContentListener getOnContentListener() {
        return mContentListener;
    }

    /**
     * The callback runs before this returns here. In the SDK it comes after a server round trip.
     */
    public void saveMoment(String momentId, Callback callback) {
        boolean empty = sNextMomentEmpty;
        int quantity = sNextQuantity;
        sNextMomentEmpty = false;
        sNextQuantity = 1;
        if (!mStarted) {
            callback.onFailed(this, new IllegalStateException("Kiip was started without an app key and secret"));
        } else if (momentId == null || momentId.isEmpty()) {
            callback.onFailed(this, new IllegalArgumentException("No moment id"));
        } else {
            callback.onFinished(this, empty ? null : new Poptart(this, momentId, quantity));
        }
    }

    /**
     * What the next saved moment brings (set by tests and examples): no poptart at all, or a poptart
     * granting this quantity of content (0: none).
     */
    public static void setNextMoment(boolean empty, int quantity) {
        sNextMomentEmpty = empty;
        sNextQuantity = quantity;
    }
}
