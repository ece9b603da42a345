// Stand-in for Firebase Cloud Messaging's service: a plain Android service with the two callbacks that
// FCM delivers new tokens and data messages through. Nothing connects to Firebase.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
