package com.symeren.rel4dmt_pri;

public final class R {
    public static final class drawable {
        public static final int drawer_shadow = 2130837504;
        public static final int ic_drawer = 2130837505;
        public static final int ic_launcher = 2130837506;
        public static final int ic_launcher_round = 2130837507;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2130771968;
        public static final int activity_vertical_margin = 2130771969;
        public static final int navigation_drawer_width = 2130771970;
    }
    public static final class string {
        public static final int app_name_hnx = 2130903040;
        public static final int app_name_ide = 2130903041;
        public static final int app_name_pri = 2130903042;
        public static final int app_name_pri_2pm = 2130903043;
        public static final int app_name_pri_emg = 2130903044;
        public static final int app_name_pri_pul = 2130903045;
        public static final int app_name_pri_rom = 2130903046;
    }
}
