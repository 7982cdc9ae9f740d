// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.helpers;

import java.util.UUID;

public class Utils {

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
