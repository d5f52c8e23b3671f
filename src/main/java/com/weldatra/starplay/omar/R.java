package com.weldatra.starplay.omar;

public final class R {
    public static final class style {
        public static final int StarplayLaunchTheme = 0x7F030000;
    }

    public static final class drawable {
        public static final int launch_background = 0x7F010000;
        public static final int starplay = 0x7F010001;
    }

    public static final class string {
        public static final int cancel = 0x7F020000;
        public static final int close = 0x7F020001;
        public static final int connection_release = 0x7F020002;
        public static final int connection_staging = 0x7F020003;
        public static final int connection_title = 0x7F020004;
        public static final int continue_action = 0x7F020005;
        public static final int language_arabic = 0x7F020006;
        public static final int language_button = 0x7F020007;
        public static final int language_english = 0x7F020008;
        public static final int language_title = 0x7F020009;
        public static final int retry = 0x7F02000A;
        public static final int staging_message = 0x7F02000B;
        public static final int staging_password = 0x7F02000C;
        public static final int staging_required = 0x7F02000D;
        public static final int staging_title = 0x7F02000E;
        public static final int staging_username = 0x7F02000F;
    }
}
