/*
 * Stand-in for Google Play services' advertising id client (an ad service, not rebuilt here): one
 * random id, made on the first call, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static Info info;

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (info == null) {
            // Here the id is random and tracking is never limited, whereas Play services give the
            // device's advertising id and the user's opt-out setting.
            info = new Info(UUID.randomUUID().toString(), false);
        }
        return info;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
