/*
 * Wraps the AppsFlyer SDK. initAppsFlyer, called from each activity's onCreate, runs the SDK setup
 * once and keeps the database manager in a static field. The instance from getInstance sends
 * events through AppsFlyerLib with the context last passed to getInstance. Events carry one string
 * or int parameter, and trackContentEvent uses stored preferences to mark whether an event name is
 * sent for the first time.
 */
package com.talbeza.android.sh_hanadan.appsflyer_event;

import android.app.Activity;
import android.content.Context;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer のイベント送信を行うシングルトンクラス
 */
public class MGAFInAppEventManager {

    /**
     * Chosen when the class loads: a CONFIG_VERSION of 1 selects the first key, and any other
     * value selects the second.
     */
    public static final String devKey = SLIM_CONFIG.CONFIG_VERSION == 1 ? "APPSFLYER_DEV_KEY_TEST_PLACEHOLDER" : "APPSFLYER_DEV_KEY_PLACEHOLDER";

    public Context context;

    public static volatile MGAFInAppEventManager sInstance;

    /**
     * Creates the instance lazily but overwrites context on every call, so tracking uses whichever
     * context the most recent caller passed.
     */
    public static MGAFInAppEventManager getInstance(Context context){
        if (sInstance == null) {
            sInstance = new MGAFInAppEventManager();
        }
        sInstance.context = context ;
        return sInstance;
    }


    /**
     * Set only by the first initAppsFlyer call, and it also serves as that method's run-once
     * guard. trackContentEvent reads preferences through it, so initAppsFlyer must have run first.
     */
    public static MGDatabaseManager databaseManager;

    public static void initAppsFlyer(Activity activity) {
        if ( databaseManager == null )
        {
            databaseManager = ((PBApplication) activity.getApplication()).getMGDatabaseManager();

            // AppsFlyer SDK 初期化キックオフ
            AppsFlyerLib.getInstance().setCurrencyCode("JPY");
            AppsFlyerLib.getInstance().startTracking(activity.getApplication(), devKey);
            AppsFlyerLib.getInstance().registerConversionListener(activity.getApplicationContext(), new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                }
                @Override
                public void onConversionDataFail(String s) {
                }
                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    for (String key : map.keySet()) {
                    }
                }
                @Override
                public void onAttributionFailure(String s) {
                }
            });
        }
    }

    public interface MGAFInAppEventParameterName extends AFInAppEventParameterName {
    }

    public interface MGAFInAppEventType {
    }

    /**
     * イベントを送信する
     * param_key と param_value のどちらかが null の場合はパラメータなしで送信する
     * @param eventName event_type
     * @param param_key param_key
     * @param param_value param_value
     */
    public void trackAppsFlyerEvent(String eventName, String param_key, String param_value) {
        // Empty strings pass this check; only a null key or a null value sends the event without
        // parameters.
        if (param_key != null && param_value != null) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(param_key, param_value);
            AppsFlyerLib.getInstance().trackEvent(this.context, eventName, eventValue);
        } else {
            AppsFlyerLib.getInstance().trackEvent(this.context, eventName, null);
        }
    }

    public void trackAppsFlyerIntEvent(String eventName, String param_key, int param_value) {
        // There is no null check here, so a null key is stored as it is in the HashMap, and the
        // int is boxed to an Integer.
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(param_key, param_value);
        AppsFlyerLib.getInstance().trackEvent(this.context, eventName, eventValue);
    }


    // イベント名ごとに初回送信かどうかを first_time に付けて送信する
    public void trackContentEvent(String eventName, String contentId) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("content_id", contentId);
        // The event name doubles as the preference key. The first call for a name finds no value,
        // saves the name under itself and sends first_time 1, and every later call for that name
        // sends first_time 0.
        String sp_eventName = databaseManager.getPreferences().getString(eventName, null);
        boolean is_firstTime = (sp_eventName == null);
        if (is_firstTime) {
            databaseManager.savePreferenceString(eventName, eventName);
        }
        if (is_firstTime) {
            eventValue.put("first_time", 1);
        } else {
            eventValue.put("first_time", 0);
        }
        AppsFlyerLib.getInstance().trackEvent(this.context, eventName, eventValue);
    }

}
