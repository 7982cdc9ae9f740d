package com.tapdaq.sdk.model.waterfall;

/**
 * One network entry of a waterfall.
 */
public class TDWaterfallItem {
}
