// Stand-in for Play services' AdvertisingIdClient (not on Maven Central): there are no Play services here to
// hold an advertising ID, so it answers as a device whose user limits ad tracking: the all-zero ID, limit on.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info("00000000-0000-0000-0000-000000000000", true);
    }
}
