// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk;

/**
 * Tri-state privacy setting: UNKNOWN until the publisher sets it.
 */
public enum STATUS {
    TRUE, FALSE, UNKNOWN
}
