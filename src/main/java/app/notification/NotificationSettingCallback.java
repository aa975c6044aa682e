/*
 * Receives an activity result, casts it to a Boolean (a non-Boolean result throws
 * ClassCastException), and then reports the NOTIFICATION_SETTING dialog type to
 * MainDialogManager's shared instance with status false. Only the single INSTANCE is created here,
 * so callers register that shared object.
 */
package app.notification;

import androidx.activity.result.ActivityResultCallback;

import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.main.MainDialogConfig;
import com.talbeza.android.sh_hanadan.main.MainDialogManager;

public final class NotificationSettingCallback implements ActivityResultCallback {
    public static final NotificationSettingCallback INSTANCE = new NotificationSettingCallback();

    @Override
    public final void onActivityResult(Object result) {
        Boolean isNotificationOn = (Boolean) result;
        boolean areStoresAvailable = MainActivity.storeViewAvailable;
        isNotificationOn.booleanValue();
        MainDialogManager.INSTANCE.updateDialogStatus(MainDialogConfig.MainDialogType.NOTIFICATION_SETTING, false);
    }
}
