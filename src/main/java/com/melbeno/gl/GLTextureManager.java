package com.melbeno.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads images from the assets into textures of one GL context.
 */
public class GLTextureManager {
    private final Context mContext;
    private final GL10 mGL;

    public GLTextureManager( Context context, GL10 gl ) {
        this.mContext = context;
        this.mGL = gl;
    }

    /**
     * Loads the PNG at this asset path into a new texture and returns the texture's GL name.
     */
    public int getTextureName( String asset ) {
        final Bitmap bitmap;
        try( InputStream in = mContext.getAssets().open( asset ) ) {
            bitmap = BitmapFactory.decodeStream( in );
        }
        catch( IOException e ) {
            throw new IllegalArgumentException( "Cannot read the asset " + asset, e );
        }

        final int[] names = new int[1];
        mGL.glGenTextures( 1, names, 0 );
        mGL.glBindTexture( GL10.GL_TEXTURE_2D, names[0] );
        // Without mipmaps the default minifying filter would leave the texture incomplete.
        mGL.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
        mGL.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
        bitmap.recycle();
        return names[0];
    }
}
