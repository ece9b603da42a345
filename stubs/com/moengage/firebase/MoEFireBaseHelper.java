// Stand-in for the MoEngage Firebase module: keeps the push tokens and payloads it is handed, so a run can
// read them back. A call before MoEngage is initialised throws, as there is no instance to hand them to.
package com.moengage.firebase;

import android.content.Context;

import com.moengage.core.MoEngage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MoEFireBaseHelper {
    private static final MoEFireBaseHelper INSTANCE = new MoEFireBaseHelper();

    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> payloads = new CopyOnWriteArrayList<>();

    public static MoEFireBaseHelper getInstance() {
        return INSTANCE;
    }

    public void passPushToken(Context context, String token) {
        requireInitialised();
        tokens.add(token);
    }

    public void passPushPayload(Context context, Map<String, String> payload) {
        requireInitialised();
        payloads.add(payload);
    }

    private static void requireInitialised() {
        if (MoEngage.getDefaultInstance() == null) {
            throw new IllegalStateException("MoEngage is not initialised");
        }
    }
}
