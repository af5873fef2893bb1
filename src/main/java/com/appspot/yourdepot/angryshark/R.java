package com.appspot.yourdepot.angryshark;

public final class R {
    public static final class drawable {
        public static final int apps=0x7f020000;
        public static final int automatic=0x7f020001;
        public static final int background0=0x7f020002;
        public static final int background1=0x7f020003;
        public static final int background2=0x7f020004;
        public static final int black_and_white=0x7f020005;
        public static final int border=0x7f020006;
        public static final int close=0x7f020007;
        public static final int crack_shark=0x7f020008;
        public static final int fb_like=0x7f020009;
        public static final int fivestar=0x7f02000a;
        public static final int food=0x7f02000b;
        public static final int house_icon=0x7f02000c;
        public static final int house_icon2=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int lbackground0=0x7f02000f;
        public static final int lbackground1=0x7f020010;
        public static final int lbackground2=0x7f020011;
        public static final int left0=0x7f020012;
        public static final int left1=0x7f020013;
        public static final int leftfood=0x7f020014;
        public static final int life=0x7f020015;
        public static final int manual=0x7f020016;
        public static final int menu=0x7f020017;
        public static final int next=0x7f020018;
        public static final int ocean0=0x7f020019;
        public static final int ocean1=0x7f02001a;
        public static final int ocean2=0x7f02001b;
        public static final int oldbackground0=0x7f02001c;
        public static final int oldlbackground1=0x7f02001d;
        public static final int oldlbackground2=0x7f02001e;
        public static final int particle1=0x7f02001f;
        public static final int particle2=0x7f020020;
        public static final int push_icon=0x7f020021;
        public static final int right0=0x7f020022;
        public static final int right1=0x7f020023;
        public static final int rightfood=0x7f020024;
        public static final int settings=0x7f020025;
        public static final int share=0x7f020026;
        public static final int shark0=0x7f020027;
        public static final int shark1=0x7f020028;
        public static final int shark2=0x7f020029;
        public static final int shark3=0x7f02002a;
        public static final int shark4=0x7f02002b;
        public static final int shark5=0x7f02002c;
        public static final int shark6=0x7f02002d;
        public static final int shark7=0x7f02002e;
        public static final int shark8=0x7f02002f;
        public static final int shark9=0x7f020030;
        public static final int sharka=0x7f020031;
        public static final int sharkb=0x7f020032;
        public static final int sharkm0=0x7f020033;
        public static final int sharkm1=0x7f020034;
        public static final int sharkm2=0x7f020035;
        public static final int show=0x7f020036;
        public static final int skin=0x7f020037;
        public static final int video=0x7f020038;
        public static final int wallpaper=0x7f020039;
    }
    public static final class id {
        public static final int rating_description=0x7f080001;
        public static final int rating_nothanksbtn=0x7f080004;
        public static final int rating_ratebtn=0x7f080002;
        public static final int rating_remindbtn=0x7f080003;
        public static final int rating_title=0x7f080000;
        public static final int toolbar=0x7f080005;
        public static final int toolbar1=0x7f080007;
        public static final int webview=0x7f080006;
    }
    public static final class layout {
        public static final int apprate_dialog=0x7f030000;
        public static final int toolbar=0x7f030001;
    }
    public static final class raw {
        public static final int bubble_sound=0x7f050000;
        public static final int button=0x7f050001;
        public static final int glassbreak=0x7f050002;
        public static final int shark=0x7f050003;
        public static final int splash=0x7f050004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int exit=0x7f060010;
        public static final int fblike=0x7f06000d;
        public static final int googleplus1=0x7f06000e;
        public static final int houseAdNote=0x7f060018;
        public static final int imageError=0x7f060013;
        public static final int imageSuccess=0x7f060012;
        public static final int moreapps=0x7f060011;
        public static final int notifDescription=0x7f06001a;
        public static final int notifTicker=0x7f060019;
        public static final int ownMarketURL=0x7f060001;
        public static final int package2offer=0x7f060004;
        public static final int package2offer2=0x7f060005;
        public static final int package2redirect=0x7f060006;
        public static final int setWallpaperPost=0x7f060015;
        public static final int setWallpaperPre=0x7f060014;
        public static final int setas=0x7f060017;
        public static final int shake_enabled=0x7f06000b;
        public static final int shake_enabled_summary=0x7f06000c;
        public static final int share=0x7f06000f;
        public static final int sharePrompt=0x7f060016;
        public static final int sound_enabled=0x7f060007;
        public static final int sound_enabled_summary=0x7f060008;
        public static final int startapp_appid=0x7f060003;
        public static final int startapp_devid=0x7f060002;
        public static final int vibra_enabled=0x7f060009;
        public static final int vibra_enabled_summary=0x7f06000a;
    }
    public static final class style {
        public static final int Apps=0x7f070000;
    }
    public static final class xml {
        public static final int livewallpaper=0x7f040000;
        public static final int livewallpaper_settings=0x7f040001;
    };
}
