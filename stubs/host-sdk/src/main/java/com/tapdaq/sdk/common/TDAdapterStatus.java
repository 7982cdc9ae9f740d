// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.common;

/**
 * States of an adapter: WAITING until its network reports ready, failed or timed out.
 */
public enum TDAdapterStatus {
    WAITING, READY, FAILED, TIMEOUT
}
