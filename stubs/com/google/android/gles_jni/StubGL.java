package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Part of the stand-in for the device's EGL and GL: the log of each EGL and GL call with its
 * arguments, where a test or the start can read it. A buffer swap ends a frame.
 */
public final class StubGL {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call( Object[] entry ) {
            this.name = (String)entry[0];
            this.args = (Object[])entry[1];
        }

        public float arg( int i ) {
            return ( (Number)args[i] ).floatValue();
        }

        @Override
        public String toString() {
            final String args = Arrays.deepToString( this.args );
            return name + "(" + args.substring( 1, args.length() - 1 ) + ")";
        }
    }

    /**
     * Each entry is { name, arguments }. EGLContext comes from the application class loader, and so
     * do the EGL and GL that it makes; Robolectric's sandbox loads a second copy of this class for
     * the tests, which reads the first copy's log.
     */
    private static final List<Object[]> LOG = deviceLog();

    @SuppressWarnings( "unchecked" )
    private static List<Object[]> deviceLog() {
        try {
            final Class<?> device = EGLContext.class.getClassLoader().loadClass( StubGL.class.getName() );
            if( device == StubGL.class )
                return Collections.synchronizedList( new ArrayList<>() );
            final java.lang.reflect.Field log = device.getDeclaredField( "LOG" );
            log.setAccessible( true );
            return (List<Object[]>)log.get( null );
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    static void record( String name, Object... args ) {
        LOG.add( new Object[] { name, args == null ? new Object[0] : args } );
    }

    public static void reset() {
        LOG.clear();
    }

    /** Every call since the last reset. */
    public static List<Call> calls() {
        final List<Call> calls = new ArrayList<>();
        synchronized( LOG ) {
            for( Object[] entry : LOG )
                calls.add( new Call( entry ) );
        }
        return calls;
    }

    /** The number of buffer swaps since the last reset. */
    public static int frames() {
        synchronized( LOG ) {
            return (int)LOG.stream().filter( entry -> entry[0].equals( "eglSwapBuffers" ) ).count();
        }
    }

    /** The calls after the last swap but one, up to the last swap. */
    public static List<Call> lastFrame() {
        final List<Call> calls = calls();
        int end = calls.size();
        while( end > 0 && !calls.get( end - 1 ).name.equals( "eglSwapBuffers" ) )
            --end;
        int start = end - 1;
        while( start > 0 && !calls.get( start - 1 ).name.equals( "eglSwapBuffers" ) )
            --start;
        return calls.subList( Math.max( start, 0 ), end );
    }
}
