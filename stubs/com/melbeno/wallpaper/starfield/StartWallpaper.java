package com.melbeno.wallpaper.starfield;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;
import com.google.android.gles_jni.StubGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stands in for the wallpaper system, and starts the wallpaper here: it creates StarfieldWallpaper
 * under Robolectric as Android does, creates its engine on the engine's surface holder, fires the
 * holder's surface events, shows it for about two seconds, then hides and destroys it. Run it
 * with: mvn test -Dtest=StartWallpaper
 */
@RunWith( RobolectricTestRunner.class )
public class StartWallpaper {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    public static WallpaperService.Engine createEngine() {
        final StarfieldWallpaper service = Robolectric.setupService( StarfieldWallpaper.class );
        final WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate( engine.getSurfaceHolder() );
        return engine;
    }

    private static SurfaceHolder.Callback[] callbacks( WallpaperService.Engine engine ) {
        return ( (BaseSurfaceHolder)engine.getSurfaceHolder() ).getCallbacks();
    }

    public static void surfaceCreated( WallpaperService.Engine engine ) {
        for( SurfaceHolder.Callback callback : callbacks( engine ) )
            callback.surfaceCreated( engine.getSurfaceHolder() );
    }

    public static void surfaceChanged( WallpaperService.Engine engine, int width, int height ) {
        for( SurfaceHolder.Callback callback : callbacks( engine ) )
            callback.surfaceChanged( engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height );
    }

    public static void surfaceDestroyed( WallpaperService.Engine engine ) {
        for( SurfaceHolder.Callback callback : callbacks( engine ) )
            callback.surfaceDestroyed( engine.getSurfaceHolder() );
    }

    /** Creates the engine on a 480 x 800 surface and shows it. */
    public static WallpaperService.Engine show() {
        final WallpaperService.Engine engine = createEngine();
        surfaceCreated( engine );
        surfaceChanged( engine, WIDTH, HEIGHT );
        engine.onVisibilityChanged( true );
        return engine;
    }

    public static boolean glThreadRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch( t -> t.getName().equals( "GLThread" ) );
    }

    @Test
    public void start() throws InterruptedException {
        StubGL.reset();
        final WallpaperService.Engine engine = show();
        Thread.sleep( 2000 );
        System.out.println( "Frames drawn: " + StubGL.frames() );
        System.out.println( "GL calls of the last frame:" );
        for( StubGL.Call call : StubGL.lastFrame() )
            System.out.println( "  " + call );
        engine.onVisibilityChanged( false );
        surfaceDestroyed( engine );
        engine.onDestroy();
        System.out.println( "GL thread running: " + glThreadRunning() );
    }
}
