package hu.dorretro.ridershare;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131230837;
        public static int ic_mnv_arrive = 2131230842;
        public static int ic_mnv_left = 2131230843;
        public static int ic_mnv_right = 2131230844;
        public static int ic_mnv_roundabout = 2131230845;
        public static int ic_mnv_slight_left = 2131230846;
        public static int ic_mnv_slight_right = 2131230847;
        public static int ic_mnv_straight = 2131230848;
        public static int ic_mnv_uturn = 2131230849;
        public static int ic_mnv_walk = 2131230850;
        public static int ic_mode_quad = 2131230851;
        public static int ic_mode_tank = 2131230852;
        public static int ic_notification = 2131230854;
        public static int ic_navigation = 2131230853;
        public static int ic_people = 2131230855;
        public static int ic_poi_ambulance = 2131230856;
        public static int ic_poi_camp = 2131230857;
        public static int ic_poi_clue = 2131230858;
        public static int ic_poi_command = 2131230859;
        public static int ic_poi_danger = 2131230860;
        public static int ic_poi_food = 2131230861;
        public static int ic_poi_fun = 2131230862;
        public static int ic_poi_gate = 2131230863;
        public static int ic_poi_helipad = 2131230864;
        public static int ic_poi_meal = 2131230865;
        public static int ic_poi_mud = 2131230866;
        public static int ic_poi_vehicle = 2131230867;
        public static int ic_poi_wash = 2131230868;
        public static int ic_poi_wc = 2131230869;
        public static int ic_recenter = 2131230870;
        public static int ic_share_off = 2131230871;
        public static int ic_share_on = 2131230872;
        public static int ic_zoom_in = 2131230873;
        public static int ic_zoom_out = 2131230874;
    }

    public static final class color {
        private color() {}
        public static int brand_accent = 2131099681;
        public static int brand_blue = 2131099682;
        public static int brand_dark = 2131099683;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int share_channel_name = 2131689653;
        public static int share_notification_title = 2131689655;
        public static int share_notification_text = 2131689654;
        public static int share_stop = 2131689656;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {}
        public static int Theme_RiderShare = 2131755284;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 2131886080;
        public static int update_paths = 2131886081;
    }
}
