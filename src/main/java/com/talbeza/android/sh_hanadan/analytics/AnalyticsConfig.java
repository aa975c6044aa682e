/*
 * Holds the analytics contract and its one shared implementation. Callers reach tracking through
 * the static AnalyticsConfig.action, which the static initializer fills with a
 * GoogleAnalyticsAction when the class loads. The interface groups screen views, custom
 * dimensions, user properties, events, purchase transactions and items, plus a session start that
 * takes a Context. CustomDimensionIndex pairs each dimension with the integer slot passed to
 * setCustomDimension, and DummyAnalyticsAction gives an empty body for every interface method.
 */
package com.talbeza.android.sh_hanadan.analytics;

import android.content.Context;

/**
 * アクセス解析のための設定
 */
public final class AnalyticsConfig {
    
    public static interface AnalyticsActionInterface {

        public void trackScreen(String screenName);

        public void setCustomDimension(int index, String value);

        public void setUserProperty(String key, String value);

        public void trackEvent(String screenName, String category, String action, String label, String value, Long timer);

        void trackTransaction(String screenName, String sku, String itemName, double price, int quantity, String currencyCode, String affiliation, double revenue, String list);
        void trackItem(String sku, String itemName, String category, double price, int quantity, String currencyCode);

        public void trackSimpleEvent(String category, String eventAction, String eventValue);

        public void trackEventDetailed(String category, String action, String label, String contentTitle, String contentPrice, String seriesTitle, Long locationType);

        public void startSession(Context context);
    }

    /**
     * Each constant carries a fixed slot number in index, so DAILY_SERIES_ID.index is 1 and
     * PURCHASE_FLOWER.index is 3; callers pass these numbers to setCustomDimension.
     */
    public enum CustomDimensionIndex{

        DAILY_SERIES_ID (1),
        BONUS_FLOWER(2),
    	PURCHASE_FLOWER(3);

        public int index ;

        private CustomDimensionIndex(int i){
            index = i ;
        }
    }

    public enum AnalyticsMode {
        PRODUCT,
        TEST;
    }

    /**
     * Final and assigned exactly once in the static block below, so every caller shares the same
     * instance for as long as the class stays loaded.
     */
    public static final AnalyticsActionInterface action;

    static {
        // 常に GoogleAnalyticsAction を使用する
        action = new GoogleAnalyticsAction();
    }
    
    public static class DummyAnalyticsAction implements AnalyticsActionInterface {
        @Override
        public void trackScreen(String screenName) { }
        @Override
        public void setCustomDimension(int key, String val){ }
        @Override
        public void setUserProperty(String key, String val){ }
        @Override
        public void trackEvent(String screenName, String category, String action, String label, String value, Long timer){ }
        @Override
        public void trackTransaction(String screenName, String sku, String itemName, double price, int quantity, String currencyCode, String affiliation, double revenue, String list) { }
        @Override
        public void trackItem(String sku, String itemName, String category, double price, int quantity, String currencyCode) { }
        @Override
        public void trackSimpleEvent(String category, String eventAction, String eventValue) {}
        @Override
        public void trackEventDetailed(String category, String action, String label, String contentTitle, String contentPrice, String seriesTitle, Long locationType) { }
        @Override
        public void startSession(Context context) {}
    }
}
