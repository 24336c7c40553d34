/*
 * Runs a GL renderer inside a live wallpaper engine by wrapping the engine's SurfaceHolder in a
 * GLSurfaceView. The constructor only stores the renderer and the depth flag. onCreate then builds
 * the view, chooses the config, attaches the renderer and starts continuous rendering, so it must
 * run before onVisibilityChanged or onDestroy use mGlView. Visibility switches between continuous
 * and on-request rendering, and onDestroy detaches the view.
 */
package com.melbeno.wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.melbeno.gl.GLSurfaceView;

public abstract class Wallpaper3D extends WallpaperService {
    public class Engine3D extends WallpaperService.Engine {
        private GLSurfaceView mGlView;
        private GLSurfaceView.Renderer mRenderer;
        private final boolean mNeedDepth;

        public Engine3D( GLSurfaceView.Renderer renderer, boolean needDepth ) {
            super();
            
            this.mRenderer = renderer;
            mNeedDepth = needDepth;
        }

        @Override
        public void onCreate( SurfaceHolder surfaceHolder ) {
            this.mGlView = new GLSurfaceView( surfaceHolder );

            this.mGlView.setEGLConfigChooser( mNeedDepth );
            this.mGlView.setRenderer( mRenderer );
            // 1 = render continuously
            this.mGlView.setRenderMode( 1 );
        }

        @Override
        public void onSurfaceCreated( SurfaceHolder holder ) {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            this.mGlView.onDetachedFromWindow();
        }

        @Override
        public void onSurfaceDestroyed( SurfaceHolder holder ) {
        }

        @Override
        public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        }

        @Override
        public synchronized void onVisibilityChanged( boolean visible ) {
            // 1 = render continuously, 0 = render only when requested
            if( visible ) {
                this.mGlView.setRenderMode( 1 );
            }
            else {
                // While hidden, the view only renders on request, so nothing is drawn continuously
                // until the wallpaper is visible again and mode 1 is restored.
                this.mGlView.setRenderMode( 0 );
            }
        }
    }
}
