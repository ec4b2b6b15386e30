package com.calnerio.fanclubhost;

public final class R {
    public static final class color {
        public static final int bg=0x7f010000;
        public static final int gold=0x7f010001;
    }
    public static final class drawable {
        public static final int ic_stat=0x7f020000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
}
