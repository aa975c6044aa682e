// Stand-in for the AppsFlyer SDK's AppsFlyerLib (not on Maven Central): no attribution service is reachable
// here, so tracking sends nothing and no conversion data ever arrives.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCurrencyCode(String currencyCode) {
    }

    public void startTracking(Application application, String devKey) {
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
