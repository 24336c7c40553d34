/*
 * Shows the wallpaper through StartWallpaper and lets the GL view's thread draw into StubGL, then
 * checks the logged calls. The tests cover config choice, the calls of each frame, the settings
 * screen, preference changes in a running wallpaper, the tiled background, scrolling, double tap,
 * the battery saver, and the hidden and destroyed lifecycle. Drawing happens on another thread, so
 * the tests poll with awaitFrames and nextFrame instead of reading the log at once.
 */
package com.melbeno.wallpaper.starfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.android.gles_jni.StubGL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGL10;

/**
 * One test for each thing the wallpaper does, run through the service's engine, its GL view and GL thread.
 */
public class WallpaperTest extends WallpaperTestCase {
    @Test
    public void drawsTheStarfieldContinuously() throws Exception {
        // Stored in mEngine so that the base class destroys it after the test.
        mEngine = StartWallpaper.show();
        awaitFrames( 3 );
        final List<StubGL.Call> calls = StubGL.calls();
        final int[] attributes = (int[])named( calls, "eglChooseConfig" ).get( 0 ).args[1];
        // The wallpaper asks for no depth buffer.
        assertTrue( Arrays.toString( attributes ).contains( EGL10.EGL_DEPTH_SIZE + ", 0" ) );
        final List<String> names = calls.stream().map( c -> c.name ).collect( Collectors.toList() );
        // The order follows the GL thread: onSurfaceCreated sets fog, then onSurfaceChanged sets
        // the viewport, then frames draw.
        assertTrue( names.indexOf( "glFogf" ) < names.indexOf( "glViewport" ) );
        assertTrue( names.indexOf( "glViewport" ) < names.indexOf( "glDrawElements" ) );
        // Three frames but one viewport, because the size was given once.
        assertEquals( "[glViewport(0, 0, 480, 800)]", named( calls, "glViewport" ).toString() );
        final List<StubGL.Call> frame = StubGL.lastFrame();
        assertEquals( "[glClear(16384)]", named( frame, "glClear" ).toString() );
        // 300 default stars give batches of 300 indices, the second 600 bytes in; the pair is
        // drawn twice a frame.
        assertEquals( "[glDrawElements(1, 300, 5123, 0), glDrawElements(1, 300, 5123, 600), "
                + "glDrawElements(1, 300, 5123, 0), glDrawElements(1, 300, 5123, 600)]", named( frame, "glDrawElements" ).toString() );
    }

    @Test
    public void drawsFromClientArraysWithoutGL11() throws Exception {
        // Set before show so that the GL on the new thread sees it, and cleared in finally so that
        // later tests draw with GL11.
        System.setProperty( "stubgl.gl10", "true" );
        try {
            mEngine = StartWallpaper.show();
            final List<StubGL.Call> frame = nextFrame();
            // The colours are pointed to before the single batch of 600 indices is drawn.
            assertTrue( frame.toString().indexOf( "glColorPointer" ) < frame.toString().indexOf( "glDrawElements(1, 600, 5123" ) );
            final IntBuffer colors = (IntBuffer)named( frame, "glColorPointer" ).get( 0 ).args[3];
            // Colours are fixed-point ints; index 7 is the fourth component of a star's second
            // colour.
            assertEquals( StarfieldWallpaper.toFixed( 0.1f ), colors.get( 7 ) );
        }
        finally {
            System.clearProperty( "stubgl.gl10" );
        }
    }

    @Test
    public void settingsScreenSetsWhatTheWallpaperDraws() throws Exception {
        mEngine = StartWallpaper.show();
        // Finds the settings activity through the wallpaper's metadata, the same link the system
        // follows.
        final XmlResourceParser meta = RuntimeEnvironment.getApplication().getResources().getXml( R.xml.wallpaper );
        while( meta.next() != XmlPullParser.START_TAG );
        final String settings = meta.getAttributeValue( "http://schemas.android.com/apk/res/android", "settingsActivity" );
        final PreferenceActivity activity = (PreferenceActivity)Robolectric.buildActivity( Class.forName( settings ).asSubclass( Activity.class ) ).setup().get();
        final PreferenceScreen screen = activity.getPreferenceScreen();
        String shown = "";
        for( int i = 0; i < screen.getPreferenceCount(); ++i )
            shown += screen.getPreference( i ).getClass().getSimpleName() + " " + screen.getPreference( i ).getKey() + ", ";
        assertEquals( "SeekBarPreference speed, SeekBarPreference stars, CheckBoxPreference background, "
                + "CheckBoxPreference battery, CheckBoxPreference reverse, ", shown );
        // Loading the screen persisted the defaults: speed "3" and reverse off.
        assertEquals( "3", prefs().getString( "speed", null ) );
        assertFalse( prefs().getBoolean( "reverse", true ) );

        // Position 1 is the stars preference, so its dialog opens.
        screen.onItemClick( activity.getListView(), null, 1, 0 );
        final AlertDialog dialog = (AlertDialog)( (DialogPreference)screen.getPreference( 1 ) ).getDialog();
        // Child 1 is the SeekBar because SeekBarPreference adds its label first.
        final SeekBar bar = (SeekBar)( (ViewGroup)dialog.findViewById( R.id.preference_container ) ).getChildAt( 1 );
        assertEquals( 300, bar.getProgress() );
        assertEquals( 2000, bar.getMax() );
        bar.setProgress( 500 );
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        // Runs the main looper's queue so the positive button's handling completes.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( "500", prefs().getString( "stars", null ) );
        // 500 stars put the second batch at 500 × 2 = 1000 bytes.
        assertTrue( named( nextFrame(), "glDrawElements" ).toString().contains( "glDrawElements(1, 500, 5123, 1000)" ) );
    }

    @Test
    public void changedSettingsReachTheRunningWallpaper() throws Exception {
        mEngine = StartWallpaper.show();
        awaitFrames( 1 );
        // 301 stars round up to 302; speed 60 caps at a step of 20; reverse turns the view 180
        // degrees about y.
        prefs().edit().putString( "stars", "301" ).putString( "speed", "60" ).putBoolean( "reverse", true ).commit();
        final List<StubGL.Call> frame = nextFrame();
        assertTrue( named( frame, "glDrawElements" ).toString().startsWith( "[glDrawElements(1, 302, 5123, 0), glDrawElements(1, 302, 5123, 604)" ) );
        assertTrue( frame.toString().contains( "glRotatef(180.0, 0.0, 1.0, 0.0)" ) );
        assertEquals( 20, lastStep(), 1e-3 );
    }

    @Test
    public void backgroundImageIsTiledAndCanBeTurnedOff() throws Exception {
        // Set before show so the renderer sees it when the surface is created.
        prefs().edit().putBoolean( "background", true ).commit();
        mEngine = StartWallpaper.show();
        awaitFrames( 2 );
        final List<StubGL.Call> calls = StubGL.calls();
        List<StubGL.Call> frame = StubGL.lastFrame();
        // The background quad replaces the clear.
        assertTrue( named( frame, "glClear" ).isEmpty() );
        assertEquals( "[glDrawArrays(5, 0, 4)]", named( frame, "glDrawArrays" ).toString() );
        // The background is the first texture loaded; it is bound, repeated and tiled 960 / 600 by 1600 / 900 times.
        final int background = ( (int[])named( calls, "glGenTextures" ).get( 0 ).args[1] )[0];
        assertTrue( frame.toString().contains( "glBindTexture(3553, " + background + ")" ) );
        assertTrue( calls.toString().contains( "glTexParameterx(3553, 10242, 10497)" ) );
        final FloatBuffer coords = (FloatBuffer)named( frame, "glTexCoordPointer" ).get( 0 ).args[3];
        // Index 2 is the s of the second vertex and index 1 its t, as laid out by
        // GLRectangleShape.
        assertEquals( 960 / 600f, coords.get( 2 ), 1e-4 );
        assertEquals( 1600 / 900f, coords.get( 1 ), 1e-4 );

        prefs().edit().putBoolean( "background", false ).commit();
        frame = nextFrame();
        assertEquals( "[glClear(16384)]", named( frame, "glClear" ).toString() );
        assertTrue( named( frame, "glDrawArrays" ).isEmpty() );
    }

    @Test
    public void homeScreenScrollTurnsTheStreaksAndPansTheBackground() throws Exception {
        mEngine = StartWallpaper.show();
        // The last pixel offset, -120, is what the background is translated by.
        mEngine.onOffsetsChanged( 0.25f, 0, 0.25f, 0, -120, 0 );
        final String frame = nextFrame().toString();
        assertTrue( frame.contains( "glTranslatef(-120.0, 0.0, 0.0)" ) );
        assertTrue( frame.contains( "glTranslatef(-22.0, 0.0, 0.0), glRotatef(-22.0, 0.0, 1.0, 0.0)" ) );
    }

    @Test
    public void doubleTapStartsTheZoomPulse() throws Exception {
        mEngine = StartWallpaper.show();
        // No pulse before a tap.
        assertTrue( named( nextFrame(), "glScalef" ).isEmpty() );
        doubleTap();
        final float z = named( nextFrame(), "glScalef" ).get( 0 ).arg( 2 );
        // Mid-pulse the scale lies strictly between 1 and 6.
        assertTrue( z > 1 && z < 6 );
    }

    @Test
    public void batterySaverSlowsTheStarsAndWarnsWhenLow() throws Exception {
        prefs().edit().putBoolean( "battery", true ).commit();
        // Sent before show so the wallpaper reads 10% when it starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED )
                .putExtra( BatteryManager.EXTRA_LEVEL, 10 ).putExtra( BatteryManager.EXTRA_SCALE, 100 ) );
        mEngine = StartWallpaper.show();
        // The tap would start a pulse, but the low-battery warning suppresses it.
        doubleTap();
        final List<StubGL.Call> frame = nextFrame();
        // 10% is at the floor of 0.1, so the default step of 1.5 becomes 0.15.
        assertEquals( 0.15f, lastStep(), 1e-3 );
        final StubGL.Call tint = named( frame, "glColor4f" ).get( 0 );
        // Full red with reduced green marks the warning tint.
        assertTrue( tint.arg( 0 ) == 1 && tint.arg( 1 ) < 1 );
        assertEquals( "[glDrawArrays(5, 0, 4)]", named( frame, "glDrawArrays" ).toString() );
        assertTrue( named( frame, "glScalef" ).isEmpty() );
    }

    @Test
    public void hiddenWallpaperDrawsOnlyOnSurfaceChangesAndDestroyEndsTheGLThread() throws Exception {
        mEngine = StartWallpaper.show();
        awaitFrames( 1 );
        mEngine.onVisibilityChanged( false );
        // The wait lets any frame already under way finish before counting.
        Thread.sleep( 100 );
        final int frames = StubGL.frames();
        Thread.sleep( 300 );
        assertEquals( frames, StubGL.frames() );
        // While hidden, a size change draws exactly one frame, with the new viewport.
        StartWallpaper.surfaceChanged( mEngine, 800, 480 );
        awaitFrames( frames + 1 );
        Thread.sleep( 300 );
        assertEquals( frames + 1, StubGL.frames() );
        assertTrue( StubGL.lastFrame().toString().contains( "glViewport(0, 0, 800, 480)" ) );
        // Visible again, drawing resumes without pause.
        mEngine.onVisibilityChanged( true );
        awaitFrames( frames + 4 );

        mEngine.onDestroy();
        // Cleared so that the base class does not destroy the engine a second time.
        mEngine = null;
        assertFalse( StartWallpaper.glThreadRunning() );
        final String calls = StubGL.calls().toString();
        assertTrue( calls.contains( "eglDestroySurface" ) && calls.contains( "eglDestroyContext" ) && calls.contains( "eglTerminate" ) );
    }
}
