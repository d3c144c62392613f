package com.example.hello;

public final class R {
    public static final class xml {
        public static final int camera_provider_paths = 2131099648;
        public static final int config = 2131099649;
    }
    public static final class style{
        public static final int CustomAlertDialogStyle= 2131034112;
        public static final int SpinnerPluginTransparentDialog =2131034113;
    }
    public static final class string {
        public static final int activity_name =2130968576;
        public static final int app_name =2130968577;
        public static final int launcher_name=2130968578;
    }
    public static final class mipmap {
        public static final int ic_stat_transparent = 2130903040;
        public static final int icon = 2130903041;
        public static final int icon1 = 2130903042;
    }
    public static final class drawable{
        public static final int screen = 2130837504;

    }
    public static final class color{
        public static final int transparent = 2130771968;
    }
}
