// Stand-in for the Kiip SDK: only the members the adapters call; no moments reach a server.
package me.kiip.sdk;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The reward view of one saved moment. Showing it opens it, hands its content (if any) to the Kiip
 * content listener, and dismisses it.
 */
public class Poptart {

    private static int sTransactions;

    private final Kiip mKiip;
    private final String mMomentId;
    private final int mQuantity;
    private DialogInterface.OnShowListener mOnShowListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    Poptart(Kiip kiip, String momentId, int quantity) {
        mKiip = kiip;
        mMomentId = momentId;
        mQuantity = quantity;
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        mOnShowListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * No view is shown: both listeners run at once with a null dialog, unlike the SDK.
     */
    public void show(Context context) {
        if (mOnShowListener != null) {
            mOnShowListener.onShow(null);
        }
        Kiip.OnContentListener content = mKiip.getOnContentListener();
        if (mQuantity > 0 && content != null) {
            sTransactions++;
            content.onContent(mMomentId, mQuantity, "transaction-" + sTransactions, mMomentId + ":" + mQuantity);
        }
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(null);
        }
    }
}
