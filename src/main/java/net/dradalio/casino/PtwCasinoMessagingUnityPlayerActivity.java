/*
 * Extends the Unity messaging activity so lifecycle callbacks drive MoEngage in-app display.
 * onStart, onResume and regaining window focus request a show. onPostResume and onNewIntent
 * request a rebind, which also re-registers the activity. The bridge throttles each mode
 * separately, so clustered callbacks yield at most one show per mode per throttle window.
 */
package net.dradalio.casino;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;

/**
 * Asks MoEngage to show in-app messages on Activity lifecycle events.
 */
public class PtwCasinoMessagingUnityPlayerActivity extends MessagingUnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PtwMoEngageInAppBridge.showInAppFromLifecycle(this, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        PtwMoEngageInAppBridge.showInAppFromLifecycle(this, "onResume");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        PtwMoEngageInAppBridge.rebindInAppCurrentActivity(this, "onPostResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PtwMoEngageInAppBridge.rebindInAppCurrentActivity(this, "onNewIntent");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus is ignored; only gaining it asks for a show.
        if (hasFocus) {
            PtwMoEngageInAppBridge.showInAppFromLifecycle(this, "onWindowFocusChanged(true)");
        }
    }
}
