package com.melbeno.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A textured rectangle in the x-y plane, its front face counter-clockwise.
 */
public class GLRectangleShape {
    private final float mWidth;
    private final float mHeight;
    private final FloatBuffer mVertices;
    private FloatBuffer mTexCoords;
    private String mTexture;
    private int mTextureName;

    /**
     * A rectangle of this size centred at (centreX, centreY), showing its texture once.
     */
    public GLRectangleShape( float width, float height, float centreX, float centreY ) {
        this.mWidth = width;
        this.mHeight = height;
        final float left = centreX - width / 2;
        final float right = centreX + width / 2;
        final float bottom = centreY - height / 2;
        final float top = centreY + height / 2;
        this.mVertices = toBuffer( new float[] { left, bottom, right, bottom, left, top, right, top } );
        this.setTexCoords( 1.0f, 1.0f );
    }

    public void setTexture( String texture ) {
        this.mTexture = texture;
    }

    public String getTexture() {
        return this.mTexture;
    }

    public void setTextureName( int textureName ) {
        this.mTextureName = textureName;
    }

    public int getTextureName() {
        return this.mTextureName;
    }

    /**
     * Tiles the texture at its original size in pixels instead of stretching it once over the
     * rectangle.
     */
    public void setTextureRepeat( GL10 gl, int origWidth, int origHeight ) {
        this.setTexCoords( mWidth / origWidth, mHeight / origHeight );
        gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureName );
        gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT );
        gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT );
    }

    public void draw( GL10 gl ) {
        // The client-side arrays below are read only while no vertex buffer object is bound.
        if( gl instanceof GL11 )
            ( (GL11)gl ).glBindBuffer( GL11.GL_ARRAY_BUFFER, 0 );
        gl.glEnable( GL10.GL_TEXTURE_2D );
        gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureName );
        gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, mVertices );
        gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTexCoords );
        gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
        gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glDisable( GL10.GL_TEXTURE_2D );
    }

    /**
     * The image's first row is its top, so the top edge takes t = 0.
     */
    private void setTexCoords( float s, float t ) {
        this.mTexCoords = toBuffer( new float[] { 0, t, s, t, 0, 0, s, 0 } );
    }

    private static FloatBuffer toBuffer( float[] values ) {
        final FloatBuffer buffer = ByteBuffer.allocateDirect( values.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
        buffer.put( values ).position( 0 );
        return buffer;
    }
}
