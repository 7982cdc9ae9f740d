// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.storage;

/**
 * A persistent string store.
 */
public interface StorageBase {

    boolean contains(String key);

    String getString(String key);

    void putString(String key, String value);
}
