package com.melbeno.wallpaper.starfield;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.google.android.gles_jni.StubGL;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs each test on a fresh log of the stand-in GL, and destroys the engine that it showed.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class WallpaperTestCase {
    protected WallpaperService.Engine mEngine;

    @Before
    public void resetLog() {
        StubGL.reset();
    }

    @After
    public void destroyEngine() {
        if( mEngine != null )
            mEngine.onDestroy();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() );
    }

    /** Waits until this many frames are drawn since the log was started. */
    protected static void awaitFrames( int frames ) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while( StubGL.frames() < frames ) {
            assertTrue( "the GL thread draws no frames", System.currentTimeMillis() < end );
            Thread.sleep( 5 );
        }
    }

    /**
     * Starts the log anew and returns the calls of the last whole frame once three are drawn, so
     * that the log holds two whole frames.
     */
    protected static List<StubGL.Call> nextFrame() throws InterruptedException {
        StubGL.reset();
        awaitFrames( 3 );
        return StubGL.lastFrame();
    }

    protected static List<StubGL.Call> named( List<StubGL.Call> calls, String name ) {
        return calls.stream().filter( c -> c.name.equals( name ) ).collect( Collectors.toList() );
    }

    /** The camera's z in each frame: it moves by speed * battery a frame. */
    protected static List<Float> depths( List<StubGL.Call> calls ) {
        return named( calls, "glTranslatef" ).stream().map( c -> c.arg( 2 ) ).filter( z -> z < 0 ).collect( Collectors.toList() );
    }

    /** How far the camera moved between the last two frames logged, across the jump back by 100. */
    protected static float lastStep() {
        final List<Float> depths = depths( StubGL.calls() );
        return ( depths.get( depths.size() - 1 ) - depths.get( depths.size() - 2 ) + 100 ) % 100;
    }

    protected void doubleTap() {
        final long t = SystemClock.uptimeMillis();
        mEngine.onTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 100, 100, 0 ) );
        mEngine.onTouchEvent( MotionEvent.obtain( t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0 ) );
        mEngine.onTouchEvent( MotionEvent.obtain( t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0 ) );
    }
}
