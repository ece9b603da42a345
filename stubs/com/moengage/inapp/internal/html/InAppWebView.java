// Stand-in for the MoEngage in-app module's HTML view: a plain WebView under MoEngage's class name.
package com.moengage.inapp.internal.html;

import android.content.Context;
import android.webkit.WebView;

public class InAppWebView extends WebView {
    public InAppWebView(Context context) {
        super(context);
    }
}
