package com.melbeno.wallpaper.starfield;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings, kept in the default shared preferences that the wallpaper reads.
 */
public class StarfieldSettings extends PreferenceActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.preferences );
    }
}
