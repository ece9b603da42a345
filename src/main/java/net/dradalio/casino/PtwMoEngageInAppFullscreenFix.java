/*
 * Strips layout offsets (margins, padding, translation, non-full size) and window-inset handling
 * from an in-app message's views so they fill the screen. waitAndFix starts a main-thread polling
 * loop: each pass, pollFix finds the window root, and tryFixRoot locates up to two targets, the
 * container with a fixed view id and the ancestor chain of the first in-app WebView class.
 * patchView zeroes each target and hooks its inset dispatch. Polling stops on the first pass that
 * changes anything, when the activity finishes, or after the timeout.
 */
package net.dradalio.casino;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;

/**
 * Patches MoEngage in-app views (including WebView) to remove "inset-like" effects
 * (margins/padding/translation), so the message renders in real screen coordinates.
 *
 * Uses a polling window (max ~6s) to catch delayed injection.
 */
public final class PtwMoEngageInAppFullscreenFix {

    private static final String TAG = "PtwMoEngageFullscreenFix";
    /**
     * Together with TIMEOUT_MS this gives roughly 6000 / 50 = 120 retry passes before giving up,
     * which catches views injected after the call.
     */
    private static final long POLL_INTERVAL_MS = 50L;
    private static final long TIMEOUT_MS = 6000L;
    private static final int MOE_PRIMARY_CONTAINER_ID = 0x00004E21; // 20001 decimal

    /**
     * All passes are posted here so that every view lookup and mutation happens on the UI thread,
     * whatever thread calls waitAndFix.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // One-time flag to avoid log spam.
    private static boolean sLoggedPatch = false;

    private PtwMoEngageInAppFullscreenFix() {}

    /**
     * Returns at once. The first pass runs after the main thread's current work, and the start
     * time taken then anchors the whole timeout window.
     */
    public static void waitAndFix(final Activity activity) {
        if (activity == null) return;

        MAIN.post(() -> {
            try {
                Log.d(TAG, "waitAndFix(): start");
                pollFix(activity, SystemClock.uptimeMillis());
            } catch (Throwable t) {
                Log.w(TAG, "waitAndFix(): failed to start: " + t);
            }
        });
    }

    /**
     * One polling pass. It reschedules itself until a pass reports a change, so a message that is
     * already correct keeps being rechecked until the timeout.
     */
    private static void pollFix(final Activity activity, final long startMs) {
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "waitAndFix(): activity null/finishing -> stop");
            return;
        }

        final View rootView = getRootView(activity);
        boolean changed = false;
        try {
            changed = tryFixRoot(rootView);
        } catch (Throwable t) {
            Log.w(TAG, "waitAndFix(): tryFixRoot threw: " + t);
        }

        // Only an actual change to margins, size, padding or translation ends polling. Installing
        // the insets listener alone does not count.
        if (changed) {
            Log.d(TAG, "waitAndFix(): changed -> stop");
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Elapsed time is measured from the first pass, not from the previous one, so delayed
        // passes still stop near 6000 ms.
        if (now - startMs >= TIMEOUT_MS) {
            Log.d(TAG, "waitAndFix(): timeout -> stop");
            return;
        }

        MAIN.postDelayed(() -> pollFix(activity, startMs), POLL_INTERVAL_MS);
    }

    /**
     * Prefers the decor view so that views added to the window outside the content frame are
     * searched too. It falls back to the content view, and returns null if neither is available,
     * which makes that pass a no-op.
     */
    private static View getRootView(Activity activity) {
        try {
            if (activity.getWindow() != null) {
                View decor = activity.getWindow().getDecorView();
                if (decor != null) return decor;
            }
        } catch (Throwable ignored) {}

        try {
            View content = activity.findViewById(android.R.id.content);
            if (content != null) return content;
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Both strategies run on every pass, and their results are ORed, so one pass can patch the
     * container, its parent, an ancestor and that ancestor's parent.
     */
    private static boolean tryFixRoot(View root) {
        if (root == null) return false;

        boolean changed = false;

        // 1) Fix the primary container if present (id=20001).
        View primary = root.findViewById(MOE_PRIMARY_CONTAINER_ID);
        if (primary != null) {
            changed |= patchView(primary, "id=" + MOE_PRIMARY_CONTAINER_ID);
            changed |= patchParentOnce(primary, "parentOfId=" + MOE_PRIMARY_CONTAINER_ID);
        }

        // 2) Fix the WebView host chain (classname match).
        View webView = findFirstInAppWebView(root);
        if (webView != null) {
            // Walk up until we find the first ancestor that looks "inset-like"
            View culpritAncestor = findFirstAncestorWithAnyInsetLikeOffset(webView);
            if (culpritAncestor != null) {
                changed |= patchView(culpritAncestor, "ancestorOfInAppWebView");
                changed |= patchParentOnce(culpritAncestor, "parentOfCulprit");
            } else {
                // Fallback: patch direct parent and grand-parent once.
                View parent = null;
                if (webView.getParent() instanceof View) parent = (View) webView.getParent();
                if (parent != null) {
                    changed |= patchView(parent, "parentOfInAppWebView");
                    changed |= patchParentOnce(parent, "parentOfParentOfInAppWebView");
                }
            }
        }

        return changed;
    }

    /**
     * Depth-first, pre-order search that returns the first match. Only the exact class name
     * matches, so subclasses are not found.
     */
    private static View findFirstInAppWebView(View root) {
        if (root == null) return null;
        if ("com.moengage.inapp.internal.html.InAppWebView".equals(root.getClass().getName())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findFirstInAppWebView(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Stops at the first view with any non-zero margin or padding on any side. Zero translation or
     * a non-full size does not count here, and the walk ends when the parent is not a View.
     */
    private static View findFirstAncestorWithAnyInsetLikeOffset(View start) {
        View v = start;
        while (v != null) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                if (mlp.leftMargin != 0 || mlp.topMargin != 0 || mlp.rightMargin != 0 || mlp.bottomMargin != 0) {
                    return v;
                }
            }
            if (v.getPaddingLeft() != 0 || v.getPaddingTop() != 0 || v.getPaddingRight() != 0 || v.getPaddingBottom() != 0) {
                return v;
            }
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return null;
    }

    /**
     * Patches only the immediate parent of the child, one level up. Returns false when the child
     * is detached or its parent is the view root.
     */
    private static boolean patchParentOnce(View child, String reason) {
        if (child == null) return false;
        ViewParent p = child.getParent();
        if (!(p instanceof View)) return false;
        View parent = (View) p;
        return patchView(parent, reason);
    }

    /**
     * Returns true only if margins, size, padding or translation were changed. The
     * fitsSystemWindows reset and the listener below are applied on every call regardless.
     */
    private static boolean patchView(View v, String reason) {
        if (v == null) return false;

        boolean changed = false;

        // 1) Avoid fitsSystemWindows-induced inset handling.
        try {
            v.setFitsSystemWindows(false);
        } catch (Throwable ignored) {}

        // 2) Remove margins/padding/translation.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (mlp.leftMargin != 0 || mlp.topMargin != 0 || mlp.rightMargin != 0 || mlp.bottomMargin != 0) {
                Log.d(TAG, "PATCH(" + reason + "): " + v.getClass().getName() +
                        " margins L/T/R/B " + mlp.leftMargin + "/" + mlp.topMargin + "/" + mlp.rightMargin + "/" + mlp.bottomMargin +
                        " -> 0/0/0/0");
                mlp.leftMargin = 0;
                mlp.topMargin = 0;
                mlp.rightMargin = 0;
                mlp.bottomMargin = 0;
                changed = true;
            }
            // Force layout params width/height to match parent.
            if (mlp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                Log.d(TAG, "PATCH(" + reason + "): " + v.getClass().getName() + " width " + mlp.width + " -> MATCH_PARENT");
                mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                changed = true;
            }
            if (mlp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                Log.d(TAG, "PATCH(" + reason + "): " + v.getClass().getName() + " height " + mlp.height + " -> MATCH_PARENT");
                mlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                changed = true;
            }
            // At this point changed reflects only margin and size edits, so the params are
            // reassigned only when they were actually modified.
            if (changed) {
                v.setLayoutParams(mlp);
            }
        }

        int pl = v.getPaddingLeft();
        int pt = v.getPaddingTop();
        int pr = v.getPaddingRight();
        int pb = v.getPaddingBottom();
        if (pl != 0 || pt != 0 || pr != 0 || pb != 0) {
            Log.d(TAG, "PATCH(" + reason + "): " + v.getClass().getName() +
                    " padding L/T/R/B " + pl + "/" + pt + "/" + pr + "/" + pb + " -> 0/0/0/0");
            v.setPadding(0, 0, 0, 0);
            changed = true;
        }

        if (v.getTranslationX() != 0f || v.getTranslationY() != 0f) {
            Log.d(TAG, "PATCH(" + reason + "): " + v.getClass().getName() + " translation -> 0");
            v.setTranslationX(0f);
            v.setTranslationY(0f);
            changed = true;
        }

        // 3) Override inset application on this subtree.
        try {
            // The listener replaces the view's own inset handling for every later dispatch,
            // resetting padding and translation each time. It consumes all insets, or zeroes the
            // system-window insets below API 30, so descendants receive none.
            v.setOnApplyWindowInsetsListener((view, insets) -> {
                view.setFitsSystemWindows(false);
                view.setPadding(0, 0, 0, 0);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return WindowInsets.CONSUMED;
                }
                return insets.replaceSystemWindowInsets(0, 0, 0, 0);
            });
            // Asks for a fresh inset dispatch so the listener takes effect now rather than on the
            // next system change.
            v.requestApplyInsets();
        } catch (Throwable t) {
            Log.w(TAG, "PATCH(" + reason + "): setOnApplyWindowInsetsListener failed: " + t);
        }

        // The one-time flag only limits the summary log line. Relayout and redraw are requested
        // for each changed view.
        if (changed) {
            if (!sLoggedPatch) {
                Log.d(TAG, "Applied fullscreen patch to MoEngage InApp");
                sLoggedPatch = true;
            }
            v.requestLayout();
            v.invalidate();
        }

        return changed;
    }
}
