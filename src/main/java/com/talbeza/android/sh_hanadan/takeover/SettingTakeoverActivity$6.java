package com.talbeza.android.sh_hanadan.takeover;

import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer attached for the settings screen.
 */
public class SettingTakeoverActivity$6 implements Observer {
    public SettingTakeoverActivity activity;

    @Override
    public void update(Observable o, Object arg)
    {
        // Null or foreign notification objects are ignored. Of the rest, only
        // NETWORK_CONNECTION_OBSERVER is acted on, and all other types are dropped.
        if(arg == null || !(arg instanceof ObserverNotificationInfo)) {
            return;
        }
        ObserverNotificationInfo observerinfo = (ObserverNotificationInfo)arg;
        if(observerinfo.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
            SettingTakeoverActivity settingActivity = activity;
            int code = SettingTakeoverActivity.defaultCode;
            Objects.requireNonNull(settingActivity);
            throw null;
        }
    }
}
