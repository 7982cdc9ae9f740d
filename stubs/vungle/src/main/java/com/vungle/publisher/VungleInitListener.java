// Stand-in for the Vungle SDK: only the members the adapters call; no ads are fetched.
package com.vungle.publisher;

public interface VungleInitListener {

    void onSuccess();

    void onFailure(Throwable throwable);
}
