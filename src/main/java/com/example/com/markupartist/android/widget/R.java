package com.example.com.markupartist.android.widget;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int push_bottom_in=0x7f050007;
        public static final int push_buttom_out=0x7f050008;
    }
    public static final class attr {
        public static final int title=0x7f01001f;
    }
    public static final class color {
        public static final int actionbar_background=0x7f070015;
        public static final int actionbar_background_end=0x7f070014;
        public static final int actionbar_background_item_pressed_end=0x7f070017;
        public static final int actionbar_background_item_pressed_start=0x7f070016;
        public static final int actionbar_background_start=0x7f070013;
        public static final int actionbar_separator=0x7f070011;
        public static final int actionbar_title=0x7f070012;
    }
    public static final class dimen {
        public static final int actionbar_height=0x7f0a000d;
        public static final int actionbar_item_height=0x7f0a000e;
        public static final int actionbar_item_width=0x7f0a000f;
    }
    public static final class drawable {
        public static final int actionbar_back_indicator=0x7f020001;
        public static final int actionbar_background=0x7f020002;
        public static final int actionbar_btn=0x7f020003;
        public static final int actionbar_btn_normal=0x7f020004;
        public static final int actionbar_btn_pressed=0x7f020005;
        public static final int ic_launcher=0x7f0200db;
    }
    public static final class id {
        public static final int actionbar_actions=0x7f0d0056;
        public static final int actionbar_home=0x7f0d0051;
        public static final int actionbar_home_bg=0x7f0d0053;
        public static final int actionbar_home_btn=0x7f0d0054;
        public static final int actionbar_home_is_back=0x7f0d0055;
        public static final int actionbar_home_logo=0x7f0d0052;
        public static final int actionbar_item=0x7f0d0059;
        public static final int actionbar_progress=0x7f0d0057;
        public static final int actionbar_title=0x7f0d0058;
        public static final int screen=0x7f0d0050;
    }
    public static final class layout {
        public static final int actionbar=0x7f040006;
        public static final int actionbar_item=0x7f040008;
        public static final int actionbar_item_btn=0x7f040009;
    }
    public static final class string {
        public static final int actionbar_activity_not_found=0x7f0c0001;
        public static final int app_name=0x7f0c0000;
    }
    public static final class style {
        public static final int ActionBar=0x7f0b0005;
        public static final int ActionBarHomeItem=0x7f0b0007;
        public static final int ActionBarHomeLogo=0x7f0b0008;
        public static final int ActionBarItem=0x7f0b0006;
        public static final int ActionBarProgressBar=0x7f0b0009;
        public static final int AnimBottom=0x7f0b000a;
        public static final int AppBaseTheme=0x7f0b000b;
        public static final int AppTheme=0x7f0b000c;
    }
    public static final class styleable {
        public static final int[] ActionBar={
            0x7f01001f
        };
        public static final int ActionBar_title=0;
    };
}
