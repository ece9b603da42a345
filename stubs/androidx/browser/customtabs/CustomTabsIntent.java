// Stand-in for androidx.browser's CustomTabsIntent (not served as a jar): launchUrl starts a plain
// ACTION_VIEW intent for the link instead of a Custom Tab.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {

    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /** Opens the link; a non-activity context gets FLAG_ACTIVITY_NEW_TASK, as it needs one. */
    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final class Builder {

        public Builder() {
        }

        /** Accepted and ignored: a plain ACTION_VIEW intent has no URL bar to hide. */
        public Builder setUrlBarHidingEnabled(boolean enabled) {
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
