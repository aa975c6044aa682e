package com.talbeza.android.sh_hanadan.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the screens' background requests to the server stand-in finish, running the main looper meanwhile. */
public final class ScreenWait {
    private ScreenWait() {
    }

    public static boolean until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
