package com.tapdaq.sdk;

/**
 * Tri-state privacy setting: UNKNOWN until the publisher sets it.
 */
public enum STATUS {
    TRUE, FALSE, UNKNOWN;

    public static STATUS of(boolean value) {
        return value ? TRUE : FALSE;
    }
}
