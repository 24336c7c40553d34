/*
 * Runs a renderer on its own thread, which owns the EGL display, context and window surface, and
 * drives it from the holder's surface callbacks. The callbacks and setRenderMode change fields
 * under this view's monitor and call notifyAll. The GL thread waits on the same monitor until
 * there is a surface of nonzero width and either continuous mode or a pending request. It then
 * makes the window surface if none exists and calls the renderer outside the lock.
 * surfaceDestroyed blocks until the thread has released its surface, and onDetachedFromWindow
 * stops and joins the thread, whose finally block tears EGL down. setRenderer must come before
 * surfaceDestroyed or onDetachedFromWindow, which use the thread it starts.
 */
package com.melbeno.gl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws with a renderer on a surface holder from its own GL thread. It is built on the holder
 * rather than being a view, and gets the surface's events as a callback on that holder.
 */
public class GLSurfaceView implements SurfaceHolder.Callback {
    public interface Renderer {
        void onSurfaceCreated( GL10 gl, EGLConfig config );

        void onSurfaceChanged( GL10 gl, int width, int height );

        void onDrawFrame( GL10 gl );
    }

    private final SurfaceHolder mHolder;
    /**
     * Read by startEgl on the GL thread, so it only takes effect if set before setRenderer.
     */
    private boolean mNeedDepth = true;
    private GLThread mGLThread;

    // The fields below are shared with the GL thread and guarded by this view.
    private int mRenderMode = 1;
    private boolean mHasSurface;
    /**
     * Stays 0 until surfaceChanged, and the GL thread does not draw while it is 0, so
     * surfaceCreated alone never brings a frame.
     */
    private int mWidth;
    private int mHeight;
    private boolean mSizeChanged;
    private boolean mRequestRender;
    private boolean mDone;
    /**
     * Written only by the GL thread, but read by surfaceDestroyed under the lock; non-null means
     * the thread still holds a window surface.
     */
    private EGLSurface mEglSurface;

    public GLSurfaceView( SurfaceHolder holder ) {
        this.mHolder = holder;
        holder.addCallback( this );
    }

    public void setEGLConfigChooser( boolean needDepth ) {
        this.mNeedDepth = needDepth;
    }

    public void setRenderer( Renderer renderer ) {
        // The thread starts at once and sets up EGL, then waits in its loop until a surface
        // arrives.
        this.mGLThread = new GLThread( renderer );
        this.mGLThread.start();
    }

    /**
     * 1 draws continuously; 0 draws only after the surface is created or changes size.
     */
    public synchronized void setRenderMode( int renderMode ) {
        this.mRenderMode = renderMode;
        // Wakes a GL thread idling in mode 0, so switching to 1 resumes drawing at once.
        notifyAll();
    }

    public synchronized void surfaceCreated( SurfaceHolder holder ) {
        this.mHasSurface = true;
        // Asks for one frame even in mode 0, drawn once surfaceChanged has given a width.
        this.mRequestRender = true;
        notifyAll();
    }

    public synchronized void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        this.mWidth = width;
        this.mHeight = height;
        // Makes the next frame call onSurfaceChanged with the new size even when the EGL surface
        // already exists.
        this.mSizeChanged = true;
        this.mRequestRender = true;
        notifyAll();
    }

    /**
     * Waits until the GL thread has released its EGL surface, so that nothing draws on a surface
     * that is gone.
     */
    public synchronized void surfaceDestroyed( SurfaceHolder holder ) {
        this.mHasSurface = false;
        notifyAll();
        // wait releases the monitor so that the GL thread can release its surface, set it to null
        // and notify. The isAlive check ends the wait if the thread has already finished.
        while( this.mEglSurface != null && this.mGLThread.isAlive() ) {
            try {
                wait();
            }
            catch( InterruptedException e ) {
                // Keeps the interrupt flag set for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Ends the GL thread, which releases its EGL surface, context and display, and waits for it.
     */
    public void onDetachedFromWindow() {
        synchronized( this ) {
            this.mDone = true;
            notifyAll();
        }
        try {
            // Returns only after the thread's finally block has destroyed the context and
            // terminated the display.
            this.mGLThread.join();
        }
        catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }

    private final class GLThread extends Thread {
        private final Renderer mRenderer;
        private EGL10 mEgl;
        private EGLDisplay mEglDisplay;
        private EGLConfig mEglConfig;
        private EGLContext mEglContext;

        GLThread( Renderer renderer ) {
            super( "GLThread" );
            this.mRenderer = renderer;
        }

        @Override
        public void run() {
            try {
                startEgl();
                while( true ) {
                    final boolean createSurface;
                    final boolean sizeChanged;
                    final int width;
                    final int height;
                    synchronized( GLSurfaceView.this ) {
                        // Example in mode 0: after surfaceCreated the request is pending but
                        // mWidth is 0, so the thread waits; after surfaceChanged to 480 by 800 it
                        // goes on.
                        while( !mDone && !( mHasSurface && mWidth > 0 && ( mRenderMode == 1 || mRequestRender ) ) ) {
                            // The surface is released inside the wait loop, so a destroyed surface
                            // is let go even while idle; notifyAll wakes surfaceDestroyed.
                            if( !mHasSurface && mEglSurface != null ) {
                                releaseSurface();
                                GLSurfaceView.this.notifyAll();
                            }
                            GLSurfaceView.this.wait();
                        }
                        // The finally block still releases everything on this return.
                        if( mDone )
                            return;
                        createSurface = mEglSurface == null;
                        if( createSurface ) {
                            // Created under the lock, so surfaceDestroyed cannot see a surface
                            // half made.
                            mEglSurface = mEgl.eglCreateWindowSurface( mEglDisplay, mEglConfig, mHolder, null );
                            mEgl.eglMakeCurrent( mEglDisplay, mEglSurface, mEglSurface, mEglContext );
                        }
                        // A new surface always gets onSurfaceChanged after onSurfaceCreated, so
                        // the renderer learns its size.
                        sizeChanged = mSizeChanged || createSurface;
                        width = mWidth;
                        height = mHeight;
                        mSizeChanged = false;
                        // Clearing the request makes mode 0 wait again after this one frame.
                        mRequestRender = false;
                    }
                    // The renderer runs outside the lock so that holder callbacks are not held up
                    // for a whole frame; only this thread releases the surface, so the surface
                    // stays valid while it draws.
                    final GL10 gl = (GL10)mEglContext.getGL();
                    if( createSurface )
                        mRenderer.onSurfaceCreated( gl, mEglConfig );
                    if( sizeChanged )
                        mRenderer.onSurfaceChanged( gl, width, height );
                    mRenderer.onDrawFrame( gl );
                    mEgl.eglSwapBuffers( mEglDisplay, mEglSurface );
                }
            }
            catch( InterruptedException e ) {
                // Ends the thread like a detach does.
            }
            finally {
                // Under the lock, so a surfaceDestroyed waiter sees mEglSurface null once woken by
                // notifyAll.
                synchronized( GLSurfaceView.this ) {
                    releaseSurface();
                    mEgl.eglDestroyContext( mEglDisplay, mEglContext );
                    mEgl.eglTerminate( mEglDisplay );
                    GLSurfaceView.this.notifyAll();
                }
            }
        }

        private void startEgl() {
            mEgl = (EGL10)EGLContext.getEGL();
            mEglDisplay = mEgl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
            // The array receives the EGL version, which is not used.
            mEgl.eglInitialize( mEglDisplay, new int[2] );
            // Asks for RGB 565 colour and a 16-bit depth buffer, or no depth buffer when
            // mNeedDepth is false.
            final int[] attributes = {
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, mNeedDepth ? 16 : 0,
                EGL10.EGL_NONE
            };
            final EGLConfig[] configs = new EGLConfig[1];
            // Only the first matching config is kept; the count of matches is ignored.
            mEgl.eglChooseConfig( mEglDisplay, attributes, configs, 1, new int[1] );
            mEglConfig = configs[0];
            mEglContext = mEgl.eglCreateContext( mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null );
        }

        private void releaseSurface() {
            if( mEglSurface != null ) {
                // Unbinds the context before the surface is destroyed.
                mEgl.eglMakeCurrent( mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
                mEgl.eglDestroySurface( mEglDisplay, mEglSurface );
                // Null makes the next frame create a new surface and ends surfaceDestroyed's wait.
                mEglSurface = null;
            }
        }
    }
}
