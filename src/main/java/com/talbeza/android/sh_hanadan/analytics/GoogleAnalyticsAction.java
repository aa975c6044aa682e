/*
 * Supplies the implementation that AnalyticsConfig installs as its shared action, so every
 * tracking call made through AnalyticsConfig.action lands here and returns at once without reading
 * its arguments. No method keeps state or throws, so any argument values, nulls included, are
 * accepted.
 */
package com.talbeza.android.sh_hanadan.analytics;

import android.content.Context;

/**
 * 各トラッキング処理は何も行わない
 */
public final class GoogleAnalyticsAction implements AnalyticsConfig.AnalyticsActionInterface {

    @Override
    public void trackScreen(String screenName) {
    }
    
    @Override
    public void setCustomDimension(int index, String val) {
    }
    
    @Override
    public void setUserProperty(String key, String val) {
    }

    @Override
    public void trackEvent(String screenName, String category, String action, String label, String value, Long timer) {

    }

    @Override
    public void trackSimpleEvent(String category, String action, String label) {
    }
    
    @Override
    public void trackEventDetailed(String category, String action, String label,
    		String dimensionContentName, String dimensionContentPrice, String dimensionSeriesName, Long dailyListType) {
    }

    @Override
    public void trackTransaction(String screenName, String sku, String itemName, double price, int quantity, String currencyCode, String affiliation, double revenue, String list){
    }

    @Override
    public void trackItem(String sku, String itemName, String category, double price, int quantity, String currencyCode){
    }
    
    @Override
    public void startSession(Context context) {
    }
}
