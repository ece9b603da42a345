// Stand-in for the MoEngage in-app module's manager: one of the reflector's candidate classes, with
// registerActivity(Activity). It keeps the activity last registered.
package com.moengage.inapp.internal;

import android.app.Activity;

public class InAppModuleManager {
    private static final InAppModuleManager INSTANCE = new InAppModuleManager();

    public volatile Activity registeredActivity;
    public volatile int registrations;

    public static InAppModuleManager getInstance() {
        return INSTANCE;
    }

    public void registerActivity(Activity activity) {
        registeredActivity = activity;
        registrations++;
    }
}
