// Stand-in for the MoEngage in-app module. It keeps the contexts it is given and counts shows; showInApp
// puts a plain in-app view on the activity the way MoEngage does: a container with id 20001 holding an
// InAppWebView, offset by margins and padding like a status-bar inset. Like the real SDK, it does
// nothing before MoEngage is initialised.
package com.moengage.inapp;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.moengage.core.MoEngage;
import com.moengage.inapp.internal.html.InAppWebView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoEInAppHelper {
    /** The in-app container's id, as MoEngage gives it. */
    public static final int CONTAINER_ID = 20001;
    /** The offset that stands for a status-bar inset, in pixels. */
    public static final int INSET_PX = 63;

    private static final MoEInAppHelper INSTANCE = new MoEInAppHelper();

    public volatile Set<String> contexts = Collections.emptySet();
    public volatile int shows;

    public static MoEInAppHelper getInstance() {
        return INSTANCE;
    }

    public void setInAppContext(Set<String> contexts) {
        if (MoEngage.getDefaultInstance() == null) return;
        this.contexts = Collections.unmodifiableSet(new HashSet<>(contexts));
    }

    public void resetInAppContext() {
        if (MoEngage.getDefaultInstance() == null) return;
        this.contexts = Collections.emptySet();
    }

    public void showInApp(Activity activity) {
        if (MoEngage.getDefaultInstance() == null) return;
        shows++;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || content.findViewById(CONTAINER_ID) != null) return;

        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        container.setPadding(0, INSET_PX, 0, 0);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = INSET_PX;

        InAppWebView webView = new InAppWebView(activity);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(webView, webParams);
        content.addView(container, containerParams);
    }
}
