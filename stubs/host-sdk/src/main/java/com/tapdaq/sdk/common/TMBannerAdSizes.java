// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.common;

import com.tapdaq.sdk.model.TMAdSize;

/**
 * Banner sizes in dp. The names are the ones the adapters match on.
 */
public class TMBannerAdSizes {
    public static final TMAdSize STANDARD = new TMAdSize(320, 50, "standard");
    public static final TMAdSize MEDIUM_RECT = new TMAdSize(300, 250, "medium_rect");
    public static final TMAdSize LEADERBOARD = new TMAdSize(728, 90, "leaderboard");
    public static final TMAdSize SKYSCRAPER = new TMAdSize(120, 600, "skyscraper");
}
