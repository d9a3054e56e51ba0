package com.symeren.rel4dmt_pri_2pm;

public final class R {
    public static final class drawable {
        public static final int drawer_shadow=0x7f020000;
        public static final int ic_drawer=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_launcher_round=0x7f020003;
    }
    public static final class string {
        public static final int app_name_hnx=0x7f030000;
        public static final int app_name_ide=0x7f030001;
        public static final int app_name_pri=0x7f030002;
        public static final int app_name_pri_2pm=0x7f030003;
        public static final int app_name_pri_emg=0x7f030004;
        public static final int app_name_pri_pul=0x7f030005;
        public static final int app_name_pri_rom=0x7f030006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
        public static final int navigation_drawer_width=0x7f010002;
    }
}
