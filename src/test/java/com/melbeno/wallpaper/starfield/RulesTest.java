/*
 * Checks the renderer's numeric rules by calling its callbacks directly on the test thread, and
 * the GL view's threading with an empty renderer. startRenderer sets up the service and its
 * renderer at 480 by 800 on the GL from an EGL context. draw clears the StubGL log and returns the
 * calls of one onDrawFrame. The view tests count frames and read the EGL calls that StubGL logs.
 */
package com.melbeno.wallpaper.starfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gles_jni.StubGL;
import com.melbeno.gl.GLSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * The rules that the wallpaper rests on: the renderer's drawn on this thread, and the GL view's thread.
 */
public class RulesTest extends WallpaperTestCase {
    private StarfieldWallpaper.MyRenderer mRenderer;
    private GL10 mGL;

    private void startRenderer() {
        // The inner renderer belongs to a service that Robolectric sets up, so it reads that
        // service's preferences.
        mRenderer = Robolectric.setupService( StarfieldWallpaper.class ).new MyRenderer();
        // Only the GL of the context is used, so all of eglCreateContext's arguments are null.
        mGL = (GL10)( (EGL10)EGLContext.getEGL() ).eglCreateContext( null, null, null, null ).getGL();
        mRenderer.onSurfaceCreated( mGL, null );
        mRenderer.onSurfaceChanged( mGL, 480, 800 );
    }

    private List<StubGL.Call> draw() {
        StubGL.reset();
        mRenderer.onDrawFrame( mGL );
        return StubGL.calls();
    }

    @Test
    public void starCountsAreRoundedUpToEvenAndCappedAt2000() {
        prefs().edit().putString( "stars", "7" ).commit();
        startRenderer();
        // 7 stars round up to 8; 5123 is GL_UNSIGNED_SHORT and 1 is GL_LINES, so the second batch
        // starts 8 indices of 2 bytes in, at 16.
        assertEquals( "glDrawElements(1, 8, 5123, 16)", named( draw(), "glDrawElements" ).get( 1 ).toString() );
        prefs().edit().putString( "stars", "2500" ).commit();
        final List<StubGL.Call> calls = draw();
        // The new count is read on the next frame, with no restart: 2500 caps at 2000, and its
        // offset is 2000 × 2 = 4000.
        assertEquals( "glDrawElements(1, 2000, 5123, 4000)", named( calls, "glDrawElements" ).get( 1 ).toString() );
        // 56 bytes a star: two points of three coordinates and two colours of four components.
        assertTrue( named( calls, "glBufferData" ).toString().startsWith( "[glBufferData(34962, 112000," ) );
    }

    @Test
    public void speedIsHalfTheValueCappedAt20() {
        prefs().edit().putString( "speed", "7" ).commit();
        startRenderer();
        // Speed 7 halves to a step of 3.5, seen in the first translate with a negative z.
        assertEquals( -100 + 3.5f - 100, depths( draw() ).get( 0 ), 1e-3 );
        prefs().edit().putString( "speed", "41" ).commit();
        // 41 halves to 20.5 and caps at 20, added to the -96.5 that the first frame left.
        assertEquals( -96.5f + 20 - 100, depths( draw() ).get( 0 ), 1e-3 );
    }

    @Test
    public void batteryHasAFloorOfATenthAndWarnsAtOrBelow15Percent() {
        startRenderer();
        // A touch just now would start the zoom pulse, so an absent glScalef below shows that the
        // warning suppresses it.
        mRenderer.setLastTouch( System.currentTimeMillis() );
        mRenderer.setBattery( 0.0f );
        List<StubGL.Call> calls = draw();
        // An empty battery still counts as 0.1: the default step of 1.5 (speed 3 halved) becomes
        // 0.15.
        assertEquals( -100 + 1.5f * 0.1f - 100, depths( calls ).get( 0 ), 1e-3 );
        assertEquals( 1, named( calls, "glDrawArrays" ).size() );
        // The warning quad is drawn at exactly 15% and disappears at 16%, where the pulse returns.
        mRenderer.setBattery( 0.15f );
        calls = draw();
        assertEquals( 1, named( calls, "glDrawArrays" ).size() );
        assertTrue( named( calls, "glScalef" ).isEmpty() );
        mRenderer.setBattery( 0.16f );
        calls = draw();
        assertTrue( named( calls, "glDrawArrays" ).isEmpty() );
        assertEquals( 1, named( calls, "glScalef" ).size() );
    }

    @Test
    public void zoomPulseRisesForTwoSecondsAndFallsForTwo() {
        startRenderer();
        // 400 ms after a touch the scale is near 2, at 3800 ms it is falling near 1.5, and at 4000
        // ms it is gone.
        mRenderer.setLastTouch( System.currentTimeMillis() - 400 );
        assertEquals( 2.0f, named( draw(), "glScalef" ).get( 0 ).arg( 2 ), 0.15f );
        mRenderer.setLastTouch( System.currentTimeMillis() - 3800 );
        assertEquals( 1.5f, named( draw(), "glScalef" ).get( 0 ).arg( 2 ), 0.15f );
        mRenderer.setLastTouch( System.currentTimeMillis() - 4000 );
        assertTrue( named( draw(), "glScalef" ).isEmpty() );
    }

    /**
     * The renderer does nothing, so the log holds only the view's EGL calls and frame counts.
     */
    private static GLSurfaceView startView( SurfaceHolder holder ) {
        final GLSurfaceView view = new GLSurfaceView( holder );
        view.setRenderer( new GLSurfaceView.Renderer() {
            public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
            }

            public void onSurfaceChanged( GL10 gl, int width, int height ) {
            }

            public void onDrawFrame( GL10 gl ) {
            }
        } );
        return view;
    }

    @Test
    public void glThreadStopsWhileWaitingForASurface() {
        // Detaching before any surface exists wakes the thread from its wait through mDone; join
        // has returned, so teardown is already logged.
        startView( new SurfaceView( RuntimeEnvironment.getApplication() ).getHolder() ).onDetachedFromWindow();
        assertFalse( StartWallpaper.glThreadRunning() );
        final String calls = StubGL.calls().toString();
        assertTrue( calls.contains( "eglDestroyContext" ) && calls.contains( "eglTerminate" ) );
    }

    @Test
    public void renderModeZeroDrawsOnlyWhenTheSurfaceChangesAndADestroyedSurfaceIsReleased() throws Exception {
        final SurfaceHolder holder = new SurfaceView( RuntimeEnvironment.getApplication() ).getHolder();
        final GLSurfaceView view = startView( holder );
        // In mode 0, surfaceCreated alone draws nothing, since the width is still 0.
        view.setRenderMode( 0 );
        view.surfaceCreated( holder );
        Thread.sleep( 200 );
        assertEquals( 0, StubGL.frames() );
        // One size change gives exactly one frame; the sleep checks that no second one follows.
        view.surfaceChanged( holder, 0, 480, 800 );
        awaitFrames( 1 );
        Thread.sleep( 200 );
        assertEquals( 1, StubGL.frames() );

        // This returns only after the GL thread has released the surface, so the destroy call is
        // logged already; the check matches it to the surface that was created.
        view.surfaceDestroyed( holder );
        final List<StubGL.Call> created = named( StubGL.calls(), "eglCreateWindowSurface" );
        assertEquals( created.get( 0 ).args[3], named( StubGL.calls(), "eglDestroySurface" ).get( 0 ).args[1] );
        // The width 480 is still known and the request is pending, so a second window surface is
        // made and a second frame drawn.
        view.surfaceCreated( holder );
        awaitFrames( 2 );
        assertEquals( 2, named( StubGL.calls(), "eglCreateWindowSurface" ).size() );
        view.onDetachedFromWindow();
    }
}
