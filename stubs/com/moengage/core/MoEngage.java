// Stand-in for the MoEngage core SDK: the builder keeps its settings and the default instance is kept
// once initialised, so a run can read back what the app configured. Nothing is sent anywhere.
package com.moengage.core;

import android.app.Application;

import com.moengage.core.config.LogConfig;
import com.moengage.core.config.NotificationConfig;

public class MoEngage {
    private static volatile MoEngage defaultInstance;

    public final Builder builder;

    private MoEngage(Builder builder) {
        this.builder = builder;
    }

    public static void initialiseDefaultInstance(MoEngage moEngage) {
        defaultInstance = moEngage;
    }

    /** The initialised default instance, or null before initialisation. */
    public static MoEngage getDefaultInstance() {
        return defaultInstance;
    }

    public static class Builder {
        public final String appId;
        public final DataCenter dataCenter;
        public NotificationConfig notificationConfig;
        public LogConfig logConfig;

        public Builder(Application application, String appId, DataCenter dataCenter) {
            this.appId = appId;
            this.dataCenter = dataCenter;
        }

        public Builder configureNotificationMetaData(NotificationConfig config) {
            this.notificationConfig = config;
            return this;
        }

        public Builder configureLogs(LogConfig config) {
            this.logConfig = config;
            return this;
        }

        public MoEngage build() {
            return new MoEngage(this);
        }
    }
}
