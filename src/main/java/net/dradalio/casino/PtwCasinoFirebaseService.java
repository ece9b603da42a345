/*
 * Forwards Firebase Cloud Messaging events to MoEngage. Each new registration token, and the data
 * map of each incoming message, is handed to the MoEngage Firebase helper. Any failure is logged
 * and swallowed, so these service callbacks never propagate an exception.
 */
package net.dradalio.casino;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.moengage.firebase.MoEFireBaseHelper;

import java.util.Map;

public class PtwCasinoFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "PtwCasinoFirebaseService";

    @Override
    public void onNewToken(@NonNull String token) {
        Log.i(TAG, "FCM onNewToken: " + token);
        try {
            MoEFireBaseHelper.getInstance().passPushToken(getApplicationContext(), token);
        } catch (Throwable t) {
            Log.w(TAG, "MoEngage passPushToken failed", t);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Log.i(TAG, "FCM onMessageReceived data=" + data);

        try {
            // Only the data map is forwarded; any notification fields carried by the RemoteMessage
            // are not passed along.
            MoEFireBaseHelper.getInstance().passPushPayload(getApplicationContext(), data);
        } catch (Throwable t) {
            Log.w(TAG, "MoEngage push handling failed", t);
        }
    }
}
