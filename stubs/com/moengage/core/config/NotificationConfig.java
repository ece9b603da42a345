// Stand-in for the MoEngage SDK's notification settings: keeps the icons, which a run reads back; the stand-in
// shows no notifications, so the other settings change nothing.
package com.moengage.core.config;

public class NotificationConfig {
    public final int smallIcon;
    public final int largeIcon;

    public NotificationConfig(int smallIcon, int largeIcon, int notificationColor,
                              boolean isMultipleNotificationInDrawerEnabled,
                              boolean isBuildingBackStackEnabled, boolean isLargeIconDisplayEnabled) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
    }
}
