/*
 * Coordinates MoEngage in-app message display for the Unity activity. A show request first passes
 * a per-mode time throttle and re-applies any stored in-app contexts. It then posts a delayed
 * main-thread task that, on rebind, re-registers the activity, applies the fullscreen fix and
 * calls showInApp. Contexts supplied by callers live in a lock-guarded static array and are pushed
 * to the SDK through reflected setInAppContext and resetInAppContext methods. Those Method objects
 * are cached in volatile fields. Errors are logged and never rethrown.
 */
package net.dradalio.casino;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.moengage.inapp.MoEInAppHelper;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class PtwMoEngageInAppBridge {
    private static final String TAG = "PtwMoEngageInAppBridge";

    /**
     * Both modes wait 250 ms before showing, giving the activity time to settle.
     */
    private static final long LIFECYCLE_DELAY_MS = 250L;
    private static final long REBIND_DELAY_MS = 250L;

    // Short throttles to avoid spamming showInApp on rapid lifecycle callbacks.
    private static final long MIN_LIFECYCLE_INTERVAL_MS = 750L;
    private static final long MIN_REBIND_INTERVAL_MS = 750L;

    /**
     * Bound to the main looper, so delayed work runs on the UI thread whichever thread the request
     * came from.
     */
    private final static Handler MAIN = new Handler(Looper.getMainLooper());

    // Contexts are stored even if they arrive before MoEngage init (applied on showInApp attempts).
    private static final Object CTX_LOCK = new Object();
    /**
     * Always replaced as a whole under CTX_LOCK, never mutated in place, so a snapshot taken under
     * the lock stays consistent.
     */
    private static String[] sContexts = new String[0];

    /**
     * A null value means not yet found or lookup failed, so the lookup is retried on the next
     * call; volatile makes a found method visible across threads.
     */
    private static volatile Method sSetInAppContextMethod;
    private static volatile Method sResetInAppContextMethod;

    /**
     * The initial 0 guarantees that the first attempt of each mode passes, since now minus 0 far
     * exceeds 750.
     */
    private static long sLastLifecycleAttemptMs = 0L;
    private static long sLastRebindAttemptMs = 0L;

    /**
     * Separate throttle stamps per mode, so a rebind right after a lifecycle show is not
     * suppressed.
     */
    private enum AttemptMode { LIFECYCLE, REBIND }

    private PtwMoEngageInAppBridge() {}

    @Keep
    public static void showInAppFromLifecycle(final Activity activity, final String reason) {
        attemptShow(activity, "lifecycle:" + reason, AttemptMode.LIFECYCLE);
    }

    @Keep
    public static void rebindInAppCurrentActivity(final Activity activity, final String reason) {
        attemptShow(activity, "rebind:" + reason, AttemptMode.REBIND);
    }

    private static void attemptShow(final Activity activity, final String reason, final AttemptMode mode) {
        // The activity is rejected before any stamp is updated, so a null or finishing activity
        // does not use up the throttle window.
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "attemptShow(" + reason + "): activity null/finishing");
            return;
        }

        final long now = System.currentTimeMillis();
        if (mode == AttemptMode.LIFECYCLE) {
            // Example: a lifecycle attempt at t=1000 is accepted; one at t=1300 gives 300 < 750
            // and is dropped; one at t=1800 gives 800, is accepted, and moves the stamp to 1800.
            if (now - sLastLifecycleAttemptMs < MIN_LIFECYCLE_INTERVAL_MS) {
                Log.d(TAG, "attemptShow(" + reason + "): throttled (lifecycle)");
                return;
            }
            sLastLifecycleAttemptMs = now;
        } else {
            if (now - sLastRebindAttemptMs < MIN_REBIND_INTERVAL_MS) {
                Log.d(TAG, "attemptShow(" + reason + "): throttled (rebind)");
                return;
            }
            sLastRebindAttemptMs = now;
        }

        // Always re-apply contexts immediately before showing to ensure SDK has them.
        applyContextsIfAny("attemptShow:" + reason);

        final long delay = (mode == AttemptMode.LIFECYCLE) ? LIFECYCLE_DELAY_MS : REBIND_DELAY_MS;

        MAIN.postDelayed(() -> {
            try {
                // Only the rebind path re-registers the activity before showing.
                if (mode == AttemptMode.REBIND) {
                    // Best-effort re-registration for this activity; failures are only logged.
                    try {
                        PtwMoEngageInAppReflector.tryInvokeRegister(activity);
                    } catch (Throwable t) {
                        Log.w(TAG, "tryInvokeRegister failed (" + reason + "): " + t);
                    }
                }

                // Failures in the fix are swallowed so they never block the showInApp call below.
                try {
                    PtwMoEngageInAppFullscreenFix.waitAndFix(activity);
                } catch (Throwable ignored) {
                }

                Log.d(TAG, "showInApp(" + reason + ") activity=" + activity);
                MoEInAppHelper.getInstance().showInApp(activity);

            } catch (Throwable t) {
                Log.e(TAG, "showInApp(" + reason + ") failed", t);
            }
        }, delay);
    }

    /**
     * Sets the InApp contexts.
     */
    @Keep
    public static void setInAppContexts(final String[] contexts) {
        // Null is turned into an empty array, which applyContextsIfAny treats as having no
        // contexts.
        final String[] safe = (contexts == null) ? new String[0] : contexts;
        synchronized (CTX_LOCK) {
            sContexts = safe;
        }
        Log.d(TAG, "setInAppContexts len=" + safe.length);

        // Apply immediately if MoEngage is already initialized; otherwise will apply on next showInApp attempt.
        applyContextsIfAny("setInAppContexts");
    }

    /**
     * Resets the InApp contexts.
     */
    @Keep
    public static void resetInAppContexts() {
        synchronized (CTX_LOCK) {
            sContexts = new String[0];
        }
        Log.d(TAG, "resetInAppContexts");
        try {
            // If the reflected method is not found, the SDK-side reset is skipped, but the local
            // contexts have already been cleared.
            final Method m = getResetInAppContextMethod();
            if (m != null) {
                m.invoke(MoEInAppHelper.getInstance());
            }
        } catch (Throwable t) {
            Log.w(TAG, "resetInAppContexts: resetInAppContext invoke failed: " + t);
        }
    }

    private static void applyContextsIfAny(final String reason) {
        String[] snapshot;
        synchronized (CTX_LOCK) {
            snapshot = sContexts;
        }
        // The SDK is not called here, so an empty list does not clear contexts already set there;
        // only resetInAppContexts invokes the SDK's reset.
        if (snapshot == null || snapshot.length == 0) {
            Log.d(TAG, "applyContextsIfAny(" + reason + "): no contexts");
            return;
        }

        // Build a Set<String> to preserve the API shape.
        final Set<String> contextsSet = new HashSet<>();
        // Example: {" home ", null, "", "home", "shop"} becomes {"home", "shop"}, because entries
        // are trimmed, nulls and blanks are skipped and the set collapses duplicates.
        for (String s : snapshot) {
            if (s == null) continue;
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) contextsSet.add(trimmed);
        }
        // Input made only of blanks or nulls ends here without a log line.
        if (contextsSet.isEmpty()) return;

        try {
            final Method m = getSetInAppContextMethod();
            if (m == null) {
                Log.w(TAG, "applyContexts(" + reason + "): setInAppContext method not found");
                return;
            }
            m.invoke(MoEInAppHelper.getInstance(), contextsSet);
            Log.d(TAG, "applyContexts(" + reason + "): " + contextsSet);
        } catch (Throwable t) {
            Log.w(TAG, "applyContexts failed: " + t);
        }
    }

    // Minimal reflection helpers, cached after the first successful lookup.
    private static Method getSetInAppContextMethod() {
        final Method cached = sSetInAppContextMethod;
        if (cached != null) return cached;

        try {
            // The lookup runs on the runtime class of the helper instance, and getMethod finds
            // only public methods; any failure, including in getInstance, returns null.
            final Class<?> cls = MoEInAppHelper.getInstance().getClass();
            final Method m = cls.getMethod("setInAppContext", Set.class);
            sSetInAppContextMethod = m;
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method getResetInAppContextMethod() {
        final Method cached = sResetInAppContextMethod;
        if (cached != null) return cached;

        try {
            final Class<?> cls = MoEInAppHelper.getInstance().getClass();
            final Method m = cls.getMethod("resetInAppContext");
            sResetInAppContextMethod = m;
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * UnityPlayer.currentActivity is read defensively; when it is null, no fix is attempted.
     */
    @Keep
    public static void waitAndFixCurrentActivity() {
        Activity act = null;
        try {
            act = UnityPlayer.currentActivity;
        } catch (Throwable ignored) {
        }
        if (act != null) {
            PtwMoEngageInAppFullscreenFix.waitAndFix(act);
        }
    }
}
