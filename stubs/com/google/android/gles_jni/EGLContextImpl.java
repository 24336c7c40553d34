package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stands in for the device's EGL context. Its GL (OpenGL ES 1.0 and 1.1, or 1.0 alone while the
 * system property stubgl.gl10 is true) draws nothing: it keeps each call in StubGL's log and hands
 * out fresh names from glGenBuffers and glGenTextures.
 */
public class EGLContextImpl extends EGLContext {
    private static int sNextName = 1;
    final long mEGLContext;
    private final GL mGL;

    public EGLContextImpl( long context ) {
        this.mEGLContext = context;
        this.mGL = (GL)Proxy.newProxyInstance( EGLContextImpl.class.getClassLoader(),
            Boolean.getBoolean( "stubgl.gl10" ) ? new Class<?>[] { GL10.class } : new Class<?>[] { GL10.class, GL11.class },
            ( proxy, method, args ) -> {
                if( method.getDeclaringClass() == Object.class )
                    return method.getName().equals( "equals" ) ? (Object)( proxy == args[0] ) : method.getName().equals( "hashCode" ) ? (Object)0 : "GL";
                if( method.getName().equals( "glGenBuffers" ) || method.getName().equals( "glGenTextures" ) ) {
                    synchronized( EGLContextImpl.class ) {
                        for( int i = 0; i < (Integer)args[0]; ++i )
                            ( (int[])args[1] )[(Integer)args[2] + i] = sNextName++;
                    }
                }
                StubGL.record( method.getName(), args );
                final Class<?> type = method.getReturnType();
                return type == int.class ? (Object)0 : type == boolean.class ? (Object)false : null;
            } );
    }

    @Override
    public GL getGL() {
        return mGL;
    }
}
