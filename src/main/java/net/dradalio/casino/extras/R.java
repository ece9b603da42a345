package net.dradalio.casino.extras;

public final class R
{
    private R() {
    }
    
    public static final class drawable
    {
        public static int getsocial_notification_icon;
        public static int ic_stat_notify;
        public static int swrve_notification_icon;
        
        static {
            drawable.getsocial_notification_icon = 2131231041;
            drawable.ic_stat_notify = 2131231097;
            drawable.swrve_notification_icon = 2131231370;
        }
        
        private drawable() {
        }
    }
}
