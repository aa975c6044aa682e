package jp.welvimex.chromium.base;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own, native code included.
 */
public class ContextUtils {

    private static Context sApplicationContext;
    private static String sProcessName;

    public static void initApplicationContext(Context appContext) {
        if (appContext == null) {
            throw new RuntimeException("Global application context cannot be set to null.");
        }
        sApplicationContext = appContext;
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * The name of the running process, read once and kept.
     */
    public static String getProcessName() {
        if (sProcessName == null) {
            sProcessName = Application.getProcessName();
        }
        return sProcessName;
    }
}
