/*
 * Hands out display, context and surface handles from one shared counter, and logs each call to
 * StubGL instead of drawing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stands in for the device's EGL: one display with one config, contexts and window surfaces that
 * draw nothing. Each call is kept in StubGL's log.
 */
public class EGLImpl implements EGL10 {
    private static final EGLConfig CONFIG = new EGLConfig() {
    };
    private long mNextHandle = 1;

    public synchronized EGLDisplay eglGetDisplay( Object nativeDisplay ) {
        StubGL.record( "eglGetDisplay", nativeDisplay );
        return new EGLDisplayImpl( mNextHandle++ );
    }

    public boolean eglInitialize( EGLDisplay display, int[] majorMinor ) {
        // Reports version 1.0 regardless of the device, whereas real EGL reports the
        // implementation's version.
        majorMinor[0] = 1;
        majorMinor[1] = 0;
        StubGL.record( "eglInitialize", display );
        return true;
    }

    public boolean eglChooseConfig( EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count ) {
        StubGL.record( "eglChooseConfig", display, attributes );
        // Ignores the attributes and size and returns the single shared config, whereas real EGL
        // returns only configs that match the attributes.
        configs[0] = CONFIG;
        count[0] = 1;
        return true;
    }

    public synchronized EGLContext eglCreateContext( EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes ) {
        final EGLContext context = new EGLContextImpl( mNextHandle++ );
        StubGL.record( "eglCreateContext", display, config, context );
        return context;
    }

    public synchronized EGLSurface eglCreateWindowSurface( EGLDisplay display, EGLConfig config, Object window, int[] attributes ) {
        final EGLSurface surface = new EGLSurfaceImpl( mNextHandle++ );
        StubGL.record( "eglCreateWindowSurface", display, config, window, surface );
        return surface;
    }

    public boolean eglMakeCurrent( EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context ) {
        StubGL.record( "eglMakeCurrent", display, draw, read, context );
        return true;
    }

    public boolean eglSwapBuffers( EGLDisplay display, EGLSurface surface ) {
        StubGL.record( "eglSwapBuffers", display, surface );
        return true;
    }

    public boolean eglDestroySurface( EGLDisplay display, EGLSurface surface ) {
        StubGL.record( "eglDestroySurface", display, surface );
        return true;
    }

    public boolean eglDestroyContext( EGLDisplay display, EGLContext context ) {
        StubGL.record( "eglDestroyContext", display, context );
        return true;
    }

    public boolean eglTerminate( EGLDisplay display ) {
        StubGL.record( "eglTerminate", display );
        return true;
    }

    public int eglGetError() {
        // Returns EGL_SUCCESS regardless of earlier calls, whereas real EGL returns the last
        // call's error.
        return EGL_SUCCESS;
    }

    // Not called by the wallpaper.
    public boolean eglCopyBuffers( EGLDisplay d, EGLSurface s, Object p ) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePbufferSurface( EGLDisplay d, EGLConfig c, int[] a ) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePixmapSurface( EGLDisplay d, EGLConfig c, Object p, int[] a ) { throw new UnsupportedOperationException(); }
    public boolean eglGetConfigAttrib( EGLDisplay d, EGLConfig c, int a, int[] v ) { throw new UnsupportedOperationException(); }
    public boolean eglGetConfigs( EGLDisplay d, EGLConfig[] c, int s, int[] n ) { throw new UnsupportedOperationException(); }
    public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
    public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
    public EGLSurface eglGetCurrentSurface( int which ) { throw new UnsupportedOperationException(); }
    public boolean eglQueryContext( EGLDisplay d, EGLContext c, int a, int[] v ) { throw new UnsupportedOperationException(); }
    public String eglQueryString( EGLDisplay d, int name ) { throw new UnsupportedOperationException(); }
    public boolean eglQuerySurface( EGLDisplay d, EGLSurface s, int a, int[] v ) { throw new UnsupportedOperationException(); }
    public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
    public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
    public boolean eglWaitNative( int engine, Object bindTarget ) { throw new UnsupportedOperationException(); }
}
