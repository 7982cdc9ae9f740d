// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model.waterfall;

/**
 * One network entry of a waterfall.
 */
public class TDWaterfallItem {
}
