/*
 * Draws a flying starfield as a live wallpaper: each star is a short line whose bright head and
 * faint tail sit in fixed-point arrays, and the camera moves through two stacked copies of the
 * field along z. MyEngine turns touch, home-screen offset, visibility and battery level into
 * setter calls on MyRenderer, whose onDrawFrame reads those fields every frame. The renderer's
 * preference listener changes speed and direction directly but only flags GL work: mNewStars asks
 * for a star rebuild and mSettingsChanged for a full reload, and the next frame handles both.
 * Stars are drawn from VBOs when the context is GL11, otherwise from client arrays.
 */
package com.melbeno.wallpaper.starfield;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLU;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melbeno.gl.GLRectangleShape;
import com.melbeno.gl.GLSurfaceView;
import com.melbeno.gl.GLTextureManager;
import com.melbeno.wallpaper.Wallpaper3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class StarfieldWallpaper extends Wallpaper3D {
    /**
     * Converts to 16.16 fixed point for GL_FIXED arrays, truncating toward zero; e.g. 1.5f gives
     * 98304 and 0.1f gives 6553.
     */
    public static final int toFixed(float x) {
        return (int) (x * 65536.0f);
    }

    /**
     * Returns an integer from min up to but not including max, because Math.random() is below 1;
     * for a non-negative min the cast floors, so rand(3, 6) yields 3, 4 or 5.
     */
    public static final int rand( int min, int max ) {
        return (int)(min + Math.random() * (max - min));
    }
    
    /**
     * The same MyRenderer is passed to Engine3D as its GL renderer and kept here for setter calls,
     * so input and GL drawing share one instance.
     */
    public class MyEngine extends Wallpaper3D.Engine3D {
        private GestureDetector mGestureDetector;
        private MyRenderer mRenderer;
        private boolean mBattery;

        public MyEngine(MyRenderer renderer, boolean needDepth) {
            super(renderer, needDepth);
            // A double tap stamps the current time; the renderer measures elapsed time from it to
            // play either the z-stretch burst or, on low battery, the warning flash.
            this.mGestureDetector = new GestureDetector( new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap( MotionEvent e ) {
                    mRenderer.setLastTouch( System.currentTimeMillis() );
                    
                    return true;
                }
    
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            } );
            this.mRenderer = renderer;
            setTouchEventsEnabled( true );
            
            // The battery preference is read once here and kept current by mPrefsListener. That
            // field's initializer runs before this constructor body, so it is non-null when
            // registered, and keeping it in a field keeps it reachable, since SharedPreferences
            // holds listeners only weakly.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( StarfieldWallpaper.this );
            this.mBattery = sp.getBoolean( getString( R.string.PREFS_BATTERY ), false );
            sp.registerOnSharedPreferenceChangeListener( this.mPrefsListener );
        }
        
        @Override
        public void onTouchEvent(MotionEvent event) {
            this.mGestureDetector.onTouchEvent( event );
        }
        
        final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged( SharedPreferences sp, String key ) {
                if( key.equals(  getString( R.string.PREFS_BATTERY ) ) ) {
                    mBattery = sp.getBoolean( getString( R.string.PREFS_BATTERY ), false );
                }
            }
        };
        
        @Override
        public void onOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset ) {
            // Maps the home-screen offset 0..1 to a tilt of -45..45 degrees; e.g. xOffset 0.75
            // gives 22 after the cast truncates 22.5. The same offset also pans the background.
            this.mRenderer.setRotation( (int)( 90 * ( xOffset - 0.5f ) ) );
            this.mRenderer.setOffset( xPixelOffset, xOffset );
        }
        
        @Override
        public void onVisibilityChanged( boolean visible ) {
            super.onVisibilityChanged( visible );
            // Battery level becomes a fraction of scale, e.g. level 30 of scale 100 gives 0.3.
            // When hidden or with the preference off, the renderer gets 1.0, which leaves speed
            // unscaled and keeps the warning off. The sticky broadcast is read with a null
            // receiver, so nothing stays registered.
            if( visible && mBattery ) {
                Intent battery = StarfieldWallpaper.this.registerReceiver( null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
                if( battery != null )
                    this.mRenderer.setBattery( (float)battery.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 ) / battery.getIntExtra( BatteryManager.EXTRA_SCALE, 100 ) );
            }
            else {
                this.mRenderer.setBattery( 1.0f );
            }
        }
    }
    
    /**
     * Setters only store values, and the next onDrawFrame picks them up.
     */
    public final class MyRenderer implements GLSurfaceView.Renderer {
        private static final long FRAME_RATE = 30;
        /**
         * Integer division gives 33 ms per frame, so the pacing loop caps drawing at about 30
         * frames per second.
         */
        private static final long FRAME_TIME = 1000 / FRAME_RATE;
        private int mStars = 250;
        private IntBuffer mVertexBuffer;
        private IntBuffer mColorBuffer;
        private ShortBuffer mIndexBuffer;
        private float mRatio;
        /**
         * Non-null means a pending star count: onDrawFrame rebuilds the arrays when it sees a
         * value, and generateStars resets it to null.
         */
        private Integer mNewStars = null;
        private int mWidth;
        private int mHeight;
        private float mSpeed = 2.0f;
        private int mRotation = 0;
        private int mPixelOffset = 0;
        private long mLastTouch = 0;
        private float mOffset = 0.5f;
        private GLTextureManager mGLTextureManager;
        private GLRectangleShape mBackground;
        private GLRectangleShape mNoBattery;
        /**
         * Multiplies the per-frame z step; at or below 0.15 a double tap shows the warning flash
         * instead of the stretch burst.
         */
        private float mBattery = 1.0f;
        private boolean mReverse = false;
        private int mStarsColor = 0xFFFFFFFF;
        private int mBackgroundColor = 0xFF000000;
        /**
         * The preference listener sets this for any key, so background changes also trigger a
         * reload on the next frame.
         */
        private boolean mSettingsChanged = false;
        private IntBuffer mFogColorBuffer;
        
        public MyRenderer() {
            super();
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( StarfieldWallpaper.this );
            // Speed is stored as a string: "3" gives 1.5, and anything above 40 caps at 20. The
            // star count caps at 2000, and because mNewStars is set here, the first frame builds
            // the arrays.
            this.mSpeed = Math.min( Integer.parseInt( sp.getString( getString( R.string.PREFS_SPEED ), "3" ) ) / 2.0f, 20.0f );
            this.mNewStars = Math.min( Integer.parseInt( sp.getString( getString( R.string.PREFS_STARS ), "300" ) ), 2000 );
            this.mReverse = sp.getBoolean( getString( R.string.PREFS_REVERSE ), false );
            sp.registerOnSharedPreferenceChangeListener( mPrefsListener );
            
            // The 16 bytes hold four fixed-point ints for the fog color's RGBA, filled from the
            // background color with alpha 1.0 and rewound so glFogxv reads from the start.
            ByteBuffer vbb = ByteBuffer.allocateDirect( 16 );
            vbb.order( ByteOrder.nativeOrder() );
            this.mFogColorBuffer = vbb.asIntBuffer();
            mFogColorBuffer.put(toFixed(Color.red(mBackgroundColor) / 255.0f));
            mFogColorBuffer.put(toFixed(Color.green(mBackgroundColor) / 255.0f));
            mFogColorBuffer.put(toFixed(Color.blue(mBackgroundColor) / 255.0f));
            mFogColorBuffer.put(toFixed(1.0f));
            this.mFogColorBuffer.position(0);
        }
        
        public void setBattery( float value ) {
            // Floors the factor at 0.1 so stars never stop, e.g. 0.05 becomes 0.1; values up to
            // 0.15 still count as low battery in onDrawFrame.
            this.mBattery = Math.max( value, 0.1f );
        }
        
        public final void setRotation( int rotation ) {
            this.mRotation = rotation;
        }
        
        public final void setOffset( int xPixelOffset, float xOffset ) {
            this.mOffset = xOffset;
            this.mPixelOffset = xPixelOffset;
        }
        
        public final void setLastTouch( long touch ) {
            this.mLastTouch = touch;
        }
        
        private final int BACK_ORIG_WIDTH = 600;
        private final int BACK_ORIG_HEIGHT = 900;

        /**
         * Rounds the count up to even, e.g. 301 becomes 302, because the GL11 path draws the first
         * mStars indices and the next mStars indices in separate GL_LINES calls, and an odd count
         * would split a head and tail pair. The single buffer holds mStars*2 positions of 3 ints
         * followed by mStars*2 colors of 4 ints; for 250 stars that is 6000 plus 8000, or 14000
         * bytes.
         */
        private final synchronized void generateStars() {
            if( this.mNewStars % 2 != 0 )
                ++this.mNewStars;

            this.mStars = this.mNewStars;
            this.mNewStars = null;
            final ByteBuffer vbb = ByteBuffer.allocateDirect( mStars * 2 * 3 * 4 + mStars * 2 * 4 * 4 );
            vbb.order( ByteOrder.nativeOrder() );
            mVertexBuffer = vbb.asIntBuffer();
            final ByteBuffer ibb = ByteBuffer.allocateDirect( mStars * 2 * 2 );
            ibb.order( ByteOrder.nativeOrder() );
            mIndexBuffer = ibb.asShortBuffer();
            final int maxW = 80;
            final int maxH = 80;
            final int maxZ = 100;
            final int minL = 3;
            final int maxL = 6;
            int i = 0;
            for( ; i < mStars; ++i ) {
                final int x = StarfieldWallpaper.rand( 0, maxW ) - maxW / 2;
                final int y = StarfieldWallpaper.rand( 0, maxH ) - maxH / 2;
                final int l = StarfieldWallpaper.rand( minL, maxL ); // Line length
                // z is at least the line length, so the tail at z - l never drops below 0 and
                // every star stays inside the 0..100 slab that the two drawn copies stack end to
                // end.
                final int z = StarfieldWallpaper.rand( l, maxZ );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( x ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( y ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( z ) );
                // The tail shares x and y with the head, so each star is a segment parallel to z
                // that shows as a streak under perspective.
                mVertexBuffer.put( StarfieldWallpaper.toFixed( x ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( y ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( z - l ) );
            }

            for( i = 0; i < mStars; ++i ) {
                mVertexBuffer.put( StarfieldWallpaper.toFixed( Color.red( mStarsColor ) / 255.f ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( Color.green( mStarsColor ) / 255.f ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( Color.blue( mStarsColor ) / 255.f ) );
                // The head is opaque and the tail has alpha 0.1, so with blending each line fades
                // from head to tail.
                mVertexBuffer.put( StarfieldWallpaper.toFixed( 1 ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( Color.red( mStarsColor ) / 255.f ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( Color.green( mStarsColor ) / 255.f ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( Color.blue( mStarsColor ) / 255.f ) );
                mVertexBuffer.put( StarfieldWallpaper.toFixed( 0.1f ) );
            }

            // Indices enumerate the vertices in order, so vertices 2k and 2k+1 form one line.
            for( i = 0; i < mStars * 2; ++i ) {
                mIndexBuffer.put( (short)i );
            }
            // The client-array path reads the colors from a view that starts after the positions,
            // at mStars*2*3 ints. Rewinds both buffers, because the GL calls read from the current
            // position.
            mVertexBuffer.position( mStars * 2 * 3 );
            mColorBuffer = mVertexBuffer.slice();
            mIndexBuffer.position( 0 );
            mVertexBuffer.position( 0 );
        }
        
        /**
         * Only the star count is written under the renderer's lock, the same monitor generateStars
         * holds while it reads and clears mNewStars.
         */
        final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged( SharedPreferences sp, String key ) {
                if( key.equals(  getString( R.string.PREFS_STARS ) ) ) {
                    synchronized( MyRenderer.this ) {
                        mNewStars = Math.min( Integer.parseInt( sp.getString( getString( R.string.PREFS_STARS ), "300" ) ), 2000 );
                    }
                }
                else if( key.equals( getString( R.string.PREFS_SPEED ) ) ) {
                    mSpeed = Math.min( Integer.parseInt( sp.getString( getString( R.string.PREFS_SPEED ), "3" ) ) / 2.0f, 20.0f );
                }
                else if( key.equals( getString( R.string.PREFS_REVERSE ) ) ) {
                    mReverse = sp.getBoolean( getString( R.string.PREFS_REVERSE ), false );
                }

                mSettingsChanged = true;
            }
        };
        
        @Override
        public final void onSurfaceCreated( GL10 gl, EGLConfig config ) {
            // Blending is needed for the faint tails and the warning fade; depth testing is off,
            // so draw order alone decides what covers what.
            gl.glEnable( GL10.GL_BLEND );
            gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
            gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
            gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
            gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
            gl.glDisable( GL10.GL_DEPTH_TEST );
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glDisable( GL10.GL_LIGHTING );

            // Linear fog fades stars between distance 30 and 100 into the fog color; the density
            // setting only matters for exponential modes.
            gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
            gl.glFogf(GL10.GL_FOG_DENSITY, 1.0f);
            gl.glHint(GL10.GL_FOG_HINT, GL10.GL_DONT_CARE);
            gl.glFogf(GL10.GL_FOG_START, 30.0f);
            gl.glFogf(GL10.GL_FOG_END, 100.0f);
            gl.glEnable(GL10.GL_FOG);
        }

        @Override
        public final void onSurfaceChanged( GL10 gl, int w, int h ) {
            // Width and height are kept so onDrawFrame can rerun this method with the same size
            // after a preference change.
            mWidth = w;
            mHeight = h;
            this.mRatio = (float)w / h;
            
            gl.glViewport( 0, 0, w, h );
            gl.glClearColor( Color.red( mBackgroundColor ) / 255.0f, Color.green( mBackgroundColor ) / 255.0f, Color.blue( mBackgroundColor ) / 255.0f, 1.0f );
            
            // Overwrites red, green and blue with 0 while keeping the alpha of 1.0 from the
            // constructor, then rewinds before handing the buffer to GL.
            mFogColorBuffer.position( 0 );
            mFogColorBuffer.put( 0 );
            mFogColorBuffer.put( 0 );
            mFogColorBuffer.put( 0 );
            mFogColorBuffer.position( 0 );
            gl.glFogxv(GL10.GL_FOG_COLOR, mFogColorBuffer );
            
            // Force re-upload of hardware buffers
            this.forgetHardwareBuffers();
            
            // Textures are loaded through a new manager on each call; the background exists only
            // while its preference is on, otherwise it stays null and frames clear the screen
            // instead.
            mGLTextureManager = new GLTextureManager( StarfieldWallpaper.this, gl );
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( StarfieldWallpaper.this );
            if( sp.getBoolean( getString( R.string.PREFS_BACKGROUND ), false ) ) {
                mBackground = new GLRectangleShape( 2 * w, 2 * h, w, h );
                mBackground.setTexture( "starfield_04.png" );
                mBackground.setTextureName( mGLTextureManager.getTextureName( mBackground.getTexture() ) );
                mBackground.setTextureRepeat( gl, BACK_ORIG_WIDTH, BACK_ORIG_HEIGHT );
            }
            else {
                mBackground = null;
            }
            
            // The warning image is always loaded, so the low-battery path can draw it without a
            // check.
            mNoBattery = new GLRectangleShape( 256.0f, 128.0f, 0.0f, 0.0f );
            mNoBattery.setTexture( "not_enough.png" );
            mNoBattery.setTextureName( mGLTextureManager.getTextureName( mNoBattery.getTexture() ) );
        }
        
        private float mCurZ = -100;
        private int mVertexVbo = -1;
        private int mIndexVbo = -1;
        private long mLastFrame = 0;
        
        /**
         * If we're losing GL context, these VBOs will be invalid on next frame.
         * Not a big problems, but this function prevents overwriting invalid
         * buffers.
         */
        public final void forgetHardwareBuffers() {
            this.mIndexVbo = this.mVertexVbo = -1;
        }
        
        /**
         * Only the index id is tested because both ids are set and reset together; the reset
         * afterwards makes the next frame upload again.
         */
        private final void deleteBuffers( GL11 gl11 ) {
            if( mIndexVbo != -1 ) {
                int buffer[] = { mIndexVbo, mVertexVbo };
                gl11.glDeleteBuffers( 2, buffer, 0 );
                this.forgetHardwareBuffers();
            }
        }
        
        /**
         * Uploads the whole vertex buffer, positions and colors, as capacity*4 bytes (14000 for
         * 250 stars) and the indices as capacity*2 bytes, then binds both for drawing.
         */
        private final void prepareBuffers( GL11 gl11 ) {
            int buffer[] = new int[1];
            gl11.glGenBuffers( 1, buffer, 0 );
            mVertexVbo = buffer[0];
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, this.mVertexVbo );
            gl11.glBufferData( GL11.GL_ARRAY_BUFFER, mVertexBuffer.capacity() * 4, mVertexBuffer, GL11.GL_STATIC_DRAW );
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, 0 );

            gl11.glGenBuffers( 1, buffer, 0 );
            this.mIndexVbo = buffer[0];
            gl11.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, this.mIndexVbo );
            gl11.glBufferData( GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.capacity() * 2, mIndexBuffer, GL11.GL_STATIC_DRAW );
            gl11.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, 0 );

            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, this.mVertexVbo );
            gl11.glVertexPointer( 3, GL10.GL_FIXED, 0, 0 );
            gl11.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, this.mIndexVbo );
        }

        /**
         * When false, mCurZ stops advancing and the field freezes while still being drawn.
         */
        private boolean moving = true;
        public final void toggleMoving() {
            this.moving = !this.moving;
        }

        @Override
        public final void onDrawFrame( GL10 gl ) {
            // Reapplies preferences on the GL thread using the last known surface size. The context
            // is still valid, so the old buffers and textures are deleted first.
            if( mSettingsChanged ) {
                mSettingsChanged = false;
                if( gl instanceof GL11 )
                    this.deleteBuffers( (GL11)gl );
                // Deletes the warning and background textures before the reload; a name of 0, used
                // when there is no background, is ignored by glDeleteTextures.
                gl.glDeleteTextures( 2, new int[] { mNoBattery.getTextureName(), mBackground != null ? mBackground.getTextureName() : 0 }, 0 );
                this.onSurfaceChanged( gl, mWidth, mHeight );
            }

            long now;
            // Sleeps until FRAME_TIME has passed since the last frame, e.g. 10 ms after it, it
            // sleeps 23 ms; the loop checks again because an interrupted sleep returns early.
            while( ( now = System.currentTimeMillis() ) - this.mLastFrame < FRAME_TIME ) {
                try {
                    Thread.sleep( FRAME_TIME - ( now - this.mLastFrame ) );
                }
                catch( InterruptedException e ) {

                }
            }
            
            this.mLastFrame = now;
            
            // The per-frame advance is speed times battery; e.g. 1.5 at full charge crosses the
            // 100-unit range in about 67 frames, a little over 2 seconds.
            if( moving )
                this.mCurZ += this.mSpeed * this.mBattery;
            
            // Wraps back to -100 once 0 is reached, dropping any overshoot; the field repeats
            // every 100 units along z, so the jump only swaps which copy is behind the camera or
            // beyond the far plane.
            if( this.mCurZ >= 0 ) this.mCurZ = -100;

            // Milliseconds since the last double tap; mLastTouch starts at 0, so t is huge until
            // the first tap and no touch effect plays.
            final long t = System.currentTimeMillis() - this.mLastTouch;
            
            // The background pass uses a pixel-space orthographic projection.
            gl.glMatrixMode( GL10.GL_PROJECTION );
            gl.glLoadIdentity();
            GLU.gluOrtho2D( gl, 0, mWidth, 0, mHeight );
            gl.glMatrixMode( GL10.GL_MODELVIEW );
            gl.glLoadIdentity();
            
            // c ramps as (t % 750) / 500 capped at 1, e.g. t 250 gives 0.5, t 600 gives 1.0 and t
            // 800 gives 0.1, so for 1.5 s the background is tinted red and the warning fades in
            // twice.
            if( this.mBattery <= 0.15f && t < 1500 ) {
                final float c = Math.min( ( t % 750 ) / 500.f, 1.0f );
                gl.glColor4f( 1.0f, c, c, 1.0f );
                // Pans by the wallpaper offset, e.g. with w 480 this is -240 at offset 0.5 and
                // -480 at offset 1.
                gl.glTranslatef( -( this.mOffset - 0.5f ) * mWidth - mWidth / 2, 0, 0 );
                
                if( mBackground != null )
                    mBackground.draw( gl );
                else 
                    gl.glClear( GL10.GL_COLOR_BUFFER_BIT );
                
                gl.glColor4f( 1.0f, 1.0f, 1.0f, c );
                gl.glLoadIdentity();
                // Resets the pan so the warning sits centered on screen.
                gl.glTranslatef( mWidth / 2, mHeight / 2, 0.0f );        
                
                mNoBattery.draw( gl );
            }
            else {
                gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
                gl.glTranslatef( -( this.mOffset - 0.5f ) * mWidth - mWidth / 2, 0, 0 );
                
                if( mBackground != null )
                    mBackground.draw( gl );
                else 
                    gl.glClear( GL10.GL_COLOR_BUFFER_BIT );
            }
            
            gl.glMatrixMode( GL10.GL_PROJECTION );
            gl.glLoadIdentity();
            // Perspective with a 60 degree field of view, the surface's aspect ratio and a depth
            // range from 1 to 100.
            GLU.gluPerspective( gl, 60.0f, mRatio, 1.0f, 100.0f );
            gl.glMatrixMode( GL10.GL_MODELVIEW );
            gl.glLoadIdentity();
            // The tilt value is applied both as a sideways shift in units and as a rotation in
            // degrees around y.
            gl.glTranslatef( this.mRotation, 0, 0 );
            gl.glRotatef( this.mRotation, 0, 1, 0 );
            
            // Reverse turns the view 180 degrees about y, and the extra 100 on the z shift below
            // moves the copies to match, so rising mCurZ makes stars recede instead of approach.
            if( mReverse ) gl.glRotatef( 180, 0, 1, 0 );
            
            if( mBattery > 0.15f ) {
                // A double tap stretches z: the scale rises from 1 to 6 over 2 s and falls back to
                // 1 by 4 s, e.g. t 1000 and t 3000 both give 3.5. This is skipped on low battery,
                // where the tap shows the warning instead.
                if( t < 2000 ) {
                    gl.glScalef( 1.0f, 1.0f, 1.0f + 5.0f * ( t / 2000.0f ) );
                }
                else if( t < 4000 ) {
                    gl.glScalef( 1.0f, 1.0f, 1.0f + ( 5.0f - 5.0f * ( ( t - 2000 ) / 2000.0f ) ) );
                }
            }
            
            // f runs from -200 up to just below -100 as mCurZ runs from -100 to 0.
            final float f = ( this.mCurZ - 100 );
            gl.glTranslatef( 0, 0, f + ( mReverse ? 100 : 0 ) );
            
            // A pending count first frees the old VBOs so that prepareBuffers uploads the new
            // arrays.
            if( this.mNewStars != null ) {
                if( gl instanceof GL11 ) {
                    this.deleteBuffers( (GL11)gl );
                }
                this.generateStars();
            }
            gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
            if( gl instanceof GL11 ) {
                final GL11 gl11 = (GL11)gl;
                if( this.mIndexVbo == -1 )
                    this.prepareBuffers( gl11 );
                gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, this.mVertexVbo );
                gl11.glVertexPointer( 3, GL10.GL_FIXED, 0, 0 );
                // The color offset is in bytes and equals the size of the position block, e.g.
                // 6000 for 250 stars, matching the layout from generateStars.
                gl11.glColorPointer( 4, GL10.GL_FIXED, 0, this.mStars * 2 * 3 * 4 );
                gl11.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, this.mIndexVbo );
                gl.glLineWidth( 1.0f );
                // Each call draws mStars indices, half the lines. The first call uses width 1, and
                // the second starts at byte offset mStars*2, which is index mStars, and uses width
                // 2; e.g. with 250 stars, indices 0..249 draw thin and 250..499 thick.
                gl11.glDrawElements( GL10.GL_LINES, mStars, GL10.GL_UNSIGNED_SHORT, 0 );
                gl.glLineWidth( 2.0f );
                gl11.glDrawElements( GL10.GL_LINES, mStars, GL10.GL_UNSIGNED_SHORT, this.mStars * 2 );
                // The same lines are drawn again 100 units further along z, so two copies of the
                // 100-deep field cover the whole travel range.
                gl11.glTranslatef( 0, 0, 100 );
                gl.glLineWidth( 1.0f );
                gl11.glDrawElements( GL10.GL_LINES, mStars, GL10.GL_UNSIGNED_SHORT, 0 );
                gl.glLineWidth( 2.0f );
                gl11.glDrawElements( GL10.GL_LINES, mStars, GL10.GL_UNSIGNED_SHORT, this.mStars * 2 );
            }
            else {
                // Without GL11, the arrays are passed from client memory, and all 2*mStars indices
                // draw at the current line width, once per copy.
                gl.glVertexPointer( 3, GL10.GL_FIXED, 0, mVertexBuffer );
                gl.glColorPointer( 4, GL10.GL_FIXED, 0, mColorBuffer );
                gl.glDrawElements( GL10.GL_LINES, mStars * 2, GL10.GL_UNSIGNED_SHORT, mIndexBuffer );
                gl.glTranslatef( 0, 0, 100 );
                gl.glDrawElements( GL10.GL_LINES, mStars * 2, GL10.GL_UNSIGNED_SHORT, mIndexBuffer );
            }
            gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
        }
    }
    
    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each engine gets its own renderer, and no depth buffer is requested because depth
        // testing is off.
        return new MyEngine( new MyRenderer(), false );
    }
}
