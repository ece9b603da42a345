// Stand-in for the MoEngage SDK's notification settings: keeps what it is given.
package com.moengage.core.config;

public class NotificationConfig {
    public final int smallIcon;
    public final int largeIcon;
    public final int notificationColor;
    public final boolean isMultipleNotificationInDrawerEnabled;
    public final boolean isBuildingBackStackEnabled;
    public final boolean isLargeIconDisplayEnabled;

    public NotificationConfig(int smallIcon, int largeIcon, int notificationColor,
                              boolean isMultipleNotificationInDrawerEnabled,
                              boolean isBuildingBackStackEnabled, boolean isLargeIconDisplayEnabled) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.notificationColor = notificationColor;
        this.isMultipleNotificationInDrawerEnabled = isMultipleNotificationInDrawerEnabled;
        this.isBuildingBackStackEnabled = isBuildingBackStackEnabled;
        this.isLargeIconDisplayEnabled = isLargeIconDisplayEnabled;
    }
}
