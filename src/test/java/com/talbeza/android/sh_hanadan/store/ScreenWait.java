package com.talbeza.android.sh_hanadan.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.StorageManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the screens' background requests to the server stand-in finish, running the main looper meanwhile. */
public final class ScreenWait {
    private ScreenWait() {
    }

    /**
     * The storage root mounted
     * as a device has it (Robolectric's app directory is not below its external storage root), and the
     * purchase manager's handler threads that the main screen's onStart starts before any store screen opens.
     */
    public static void startSession() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        application.getMGPurchaseContentsManager().initHandlerThreads();
        mountStorage();
    }

    /** The storage root mounted as a device has it (Robolectric's app directory is not below its external storage root). */
    public static void mountStorage() {
        synchronized (StorageManager.mountedPaths) {
            StorageManager.externalFilesPaths.clear();
            StorageManager.externalFilesPaths.add(Environment.getExternalStorageDirectory().getPath());
            StorageManager.mountListStale = true;
        }
    }

    public static boolean until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // the clock runs too, for the screens' delayed posts (the splash, list updates)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
