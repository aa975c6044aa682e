/*
 * Service that puts the debug overlay on screen. Each start promotes it to the foreground with a
 * notification and then shows the shared DebugWindow instance. Binding is not offered, since
 * onBind returns null.
 */
package com.talbeza.android.sh_hanadan.debug_window;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talbeza.android.sh_hanadan.notification.NotificationManagerWrapper;
import com.talbeza.android.sh_hanadan.util.NotificationUtils;

public class DebugWindowServise extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        // Foreground status with a visible notification is set before the window is shown.
        startForeground(4, NotificationUtils.showNotification(context, intent, new NotificationManagerWrapper(context), 0, "デバッグウィンドウ"));
        DebugWindow debugWindow = DebugWindow.instance;
        // show() removes and re-adds the view when it is already shown, so repeated starts do not
        // stack copies.
        debugWindow.show();
        return super.onStartCommand(intent, flags, startId);
    }
}
