package com.melbeno.wallpaper.starfield;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int maxValue=0x7f010000;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int preference_container=0x7f060000;
    }
    public static final class layout {
        public static final int preference_dialog_colorbar=0x7f030000;
        public static final int preference_dialog_seekbar=0x7f030001;
    }
    public static final class string {
        public static final int PREFS_BACKGROUND=0x7f050018;
        public static final int PREFS_BACKGROUND_COLOR=0x7f050019;
        public static final int PREFS_BATTERY=0x7f05001a;
        public static final int PREFS_REVERSE=0x7f05001b;
        public static final int PREFS_SPEED=0x7f050015;
        public static final int PREFS_STARS=0x7f050016;
        public static final int PREFS_STARS_COLOR=0x7f050017;
        public static final int app_name=0x7f050000;
        public static final int author=0x7f050001;
        public static final int background=0x7f05000b;
        public static final int background_color=0x7f050013;
        public static final int battery=0x7f05000d;
        public static final int choose_background_color=0x7f050014;
        public static final int choose_stars_color=0x7f050012;
        public static final int desc=0x7f050002;
        public static final int extra_settings=0x7f050006;
        public static final int go_to_reverse=0x7f050010;
        public static final int promo=0x7f050004;
        public static final int promo_text=0x7f050005;
        public static final int reverse=0x7f05000f;
        public static final int specify_how_fast=0x7f050008;
        public static final int specify_number_stars=0x7f05000a;
        public static final int speed=0x7f050007;
        public static final int stars=0x7f050009;
        public static final int stars_color=0x7f050011;
        public static final int tap_to_background=0x7f05000c;
        public static final int tap_to_battery=0x7f05000e;
        public static final int wallpaper_settings=0x7f050003;
    }
    public static final class styleable {
        /** Attributes used in com.melbeno.preference.SeekBarPreference
           @attr ref com.melbeno.wallpaper.starfield.R.attr#maxValue
         */
        public static final int[] com_melbeno_preference_SeekBarPreference = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.melbeno.wallpaper.starfield.R.attr#maxValue}
          attribute's value can be found in the {@link #com_melbeno_preference_SeekBarPreference}
          array.

          @see com.melbeno.wallpaper.starfield.R.attr#maxValue
         */
        public static final int com_melbeno_preference_SeekBarPreference_maxValue = 0;
    };
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}
