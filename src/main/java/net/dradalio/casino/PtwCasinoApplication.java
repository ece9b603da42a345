/*
 * Configures and starts the MoEngage SDK when the application is created. It looks up the
 * notification icons by name and builds a notification config. It also picks a log config based on
 * whether the app is debuggable. The SDK initialization itself is posted to the main looper, so it
 * runs after onCreate has returned. A failed icon lookup yields 0, which is either logged or
 * replaced before it is used.
 */
package net.dradalio.casino;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.moengage.core.DataCenter;
import com.moengage.core.MoEngage;
import com.moengage.core.config.LogConfig;
import com.moengage.core.config.NotificationConfig;
import com.moengage.unity.wrapper.MoEInitializer;

/**
 * Initializes MoEngage when the application starts.
 */
public class PtwCasinoApplication extends Application {

    private static final String TAG = "PtwCasinoApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        final Application app = this;

        final DataCenter dataCenter = DataCenter.DATA_CENTER_2;

        final String workspaceId = "YOUR_MOENGAGE_WORKSPACE_ID";

        // Each lookup returns 0 when no drawable of that name exists in this package.
        int smallIconResId = getDrawableId("ic_stat_notify");
        int largeIconResId = getDrawableId("ic_notification_large");

        // A missing small icon only produces a warning; initialization still continues with id 0.
        if (smallIconResId == 0) {
            Log.w(TAG, "Notification small icon ic_stat_notify not found. Add it to Assets/Plugins/Android/res/drawable.");
        }

        // A missing large icon (id 0) is passed on as -1 rather than 0.
        NotificationConfig notificationConfig = new NotificationConfig(
                smallIconResId,
                largeIconResId != 0 ? largeIconResId : -1,
                -1,
                true,
                true,
                true
        );

        // The FLAG_DEBUGGABLE bit follows the manifest's debuggable setting, so debug builds get
        // verbose, enabled logging and release builds get level 1 with logging turned off.
        boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // MoEngage log levels: 5 when debuggable, 1 otherwise
        final int logLevel = isDebuggable ? 5 : 1;
        final boolean logEnabled = isDebuggable;

        // Posting defers SDK setup to a later turn of the main looper; the lambda captures the
        // final locals declared above.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            MoEngage.Builder builder = new MoEngage.Builder(app, workspaceId, dataCenter)
                    .configureNotificationMetaData(notificationConfig)
                    .configureLogs(new LogConfig(logLevel, logEnabled));

            MoEInitializer.INSTANCE.initialiseDefaultInstance(app, builder);

            Log.i(TAG, "MoEngage initialized. workspaceId=" + workspaceId + ", dataCenter=" + dataCenter);
        });
    }

    /**
     * getIdentifier returns 0 for an unknown name, and any thrown error is also turned into 0, so
     * callers only need to test against 0.
     */
    private int getDrawableId(String name) {
        try {
            return getResources().getIdentifier(name, "drawable", getPackageName());
        } catch (Throwable t) {
            return 0;
        }
    }
}
