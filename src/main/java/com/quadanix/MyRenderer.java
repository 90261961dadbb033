/*
 * Draws the photos in Singleton's photoArray as textured squares, in an orthographic view that is
 * ratio wide and 1 high, with y growing downward. Each frame waits out the rest of a 33 ms slot,
 * clears to transparent and calls draw. draw wraps new photoArray entries, uploads their textures
 * on the GL thread, and places each photo from its longitude and latitude plus its own drag
 * offset. onReleaseGPS sets the shared selection fields through each item's testHit. MyGlSurface
 * reads selection and calls resizeSelectedPhoto and moveSelectedPhoto.
 */
package com.quadanix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Stack;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * @see com.quadanix.MyGlSurface
 */
public class MyRenderer implements GLSurfaceView.Renderer {

    // Our vertices.
    private FloatBuffer  mFVertexBuffer;
    private FloatBuffer  mFTextureBuffer;
    private ShortBuffer mIndexBuffer;

    // Our texture pointer.
    private int[]textures = new int[4];

    // Clipping planes
    float MAX_DEPTH = 10f;
    float MIN_DEPTH = -10f;

    // The Screen ratio
    public float ratio = 1.0f;

    // Timer
    long startTime = System.currentTimeMillis();

    // The Context
    private Context context;

    // Scale
    public float tZoom      = 1;

    /**
     * A photo's screen x is (longitude - lLon) / lDiff times ratio, and its y is (latitude - lLat)
     * / lDiff2. With all four at 1, one degree of longitude spans ratio units.
     */
    double lDiff  = 1;
    double lLon    = 1;
    double lDiff2  = 1;
    double lLat    = 1;

    /**
     * Set by testHit when the last onReleaseGPS hit a photo; MyGlSurface ignores gestures while it
     * is false.
     */
    boolean selection = false;
    String selectedFilename = null;
    double sLon = -1000;
    double sLat = -1000;
    PhotoItem selectedPhoto = null;

    /**
     * The constructor.
     * @param context
     */
    public MyRenderer(Context context, Activity activity, int width, int height) {

        this.context = context;
        ((PinboardActivity)activity).mRenderer = this;
    }

    public int [] getConfigSpec () {
        int [] val = {EGL10.EGL_DEPTH_SIZE, 16,
                      EGL10.EGL_NONE };
        return val;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
        // init clears both photo lists. After the surface is recreated, draw therefore counts from
        // zero and rebuilds and reloads every photo in photoArray on the new context.
        init(gl);

        gl.glDisable(GL10.GL_DITHER);

        // Fast perspective calculations.
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        // A clear alpha of 0 keeps the surface transparent wherever no photo is drawn.
        gl.glClearColor(0,0,0,0);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);

         // For example, a 1080 × 1920 portrait view gives 0.5625; the same value scales photo x
         // positions and drag distances.
         ratio = (float)w/h;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Top 0 and bottom 1 flip y, so screen units grow rightward and downward from the top-left
        // corner.
        gl.glOrthof(0.0f, ratio, 1.0f, 0.0f, MIN_DEPTH, MAX_DEPTH);
    }

    @Override
    public void onDrawFrame(GL10 gl) {


        // sleep for remained time
        long endTime = System.currentTimeMillis();
        // Caps the rate near 30 frames a second: 10 ms of work since the last frame leads to a 23
        // ms sleep. startTime is taken after the sleep.
        long dt      = endTime - startTime;
        if (dt<33)
           try {Thread.sleep(33-dt); } catch (Exception e) {};
        startTime = System.currentTimeMillis();

        gl.glDisable(GL10.GL_DITHER);
        // Clear the color and depth buffers
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        if(true){
           gl.glMatrixMode(GL10.GL_MODELVIEW);
           gl.glLoadIdentity();
           // The eye sits at z 5 looking at the origin with y up, so photos at z 0 are 5 units
           // away, inside the -10 to 10 depth range.
           GLU.gluLookAt(gl,0,0,5,0,0,0,0,1,0);
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // now draw the photos
        this.draw(gl);
    }



    public void  loadGLTexture(GL10 gl) {

    }



    public void init(GL10 gl) {
        // Buffers to be passed to gl*Pointer() functions
        // must be direct, i.e., they must be placed on the
        // native heap where the garbage collector cannot
        // move them.
        //
        // Buffers with multi-byte datatypes (e.g., short, int, float)
        // must have their byte order set to native order

        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 2 * 4);
        vbb.order(ByteOrder.nativeOrder());
        mFVertexBuffer = vbb.asFloatBuffer();

        ByteBuffer ibb = ByteBuffer.allocateDirect(2 * 8);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asShortBuffer();

        float coords[] =  {
                            0.0f, 0.0f,
                            1.0f, 0.0f,
                            1.0f, 1.0f,
                            0.0f, 1.0f,
                          };

        for (int i=0; i<coords.length; i++)
            mFVertexBuffer.put(coords[i]);

        // Index 0 stays 0, giving triangles 0-1-3 and 2-3-1, which together cover the square.
        short myIndecesArray[] = new short[2*3];
        myIndecesArray[1] = 1;
        myIndecesArray[2] = 3;
        myIndecesArray[3] = 2; myIndecesArray[4] = 3; myIndecesArray[5] = 1;
        for (int i=0; i<myIndecesArray.length; i++)
            mIndexBuffer.put(myIndecesArray[i]);

        // Setup Texture.
        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        mFTextureBuffer = tbb.asFloatBuffer();

        // These match the vertex coordinates, so each image corner lands on the same corner of the
        // square.
        float texture[] = {
                            0.0f, 0.0f,
                            1.0f, 0.0f,
                            1.0f, 1.0f,
                            0.0f, 1.0f,
                          };

        for (int i=0; i<texture.length; i++)
            mFTextureBuffer.put(texture[i]);

        mFTextureBuffer.position(0);
        mFVertexBuffer.position(0);
        mIndexBuffer.position(0);

        loadGLTexture(gl);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glFrontFace(GL10.GL_CW);

        // Enable the vertex and texture state
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL10.GL_GEQUAL,0.1f);


        System.out.println("Init!");
        this.mPhotos.clear();
        this.unloadedPhotos.clear();
    }

    private void drawRect(GL10 gl) {
        // Point to our buffers
        gl.glVertexPointer  (2, GL10.GL_FLOAT, 0, mFVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mFTextureBuffer);

        // Draw the vertices as triangles, based on the Index Buffer information
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    }

    public void Line (GL10 gl, float x1, float y1, float x2, float y2 ) {
            ByteBuffer vbb = ByteBuffer.allocateDirect(8 * 2);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer mFVertexBuffer = vbb.asFloatBuffer();

            ByteBuffer ibb = ByteBuffer.allocateDirect(2*2);
            ibb.order(ByteOrder.nativeOrder());
            ShortBuffer mIndexBuffer = ibb.asShortBuffer();

            float LineCoords[] = {x1, y1,
                                  x2, y2
                                 };
            mFVertexBuffer.put(LineCoords);
            mFVertexBuffer.position(0);

            short LineIdx[] = new short[2];
            LineIdx[0]=0; LineIdx[1] = 1;
            mIndexBuffer.put(LineIdx);
            mIndexBuffer.position(0);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer  (2, GL10.GL_FLOAT, 0, mFVertexBuffer);
            gl.glDrawElements(GL10.GL_LINES, 2, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onReleaseGPS(double lon, double lat) {
        // Kept so the menu is also refreshed when a tap clears an earlier selection.
        boolean wasSelected = selection;
        selection = false;
        for (int i=0; i<mPhotos.size(); i++)
        {
            // Every item is tested. Where photos overlap, each one hit gets its selected flag, and
            // the last hit in list order becomes selectedPhoto.
            mPhotos.get(i).testHit(lon, lat);
        }

        if (selection || wasSelected)
        {
           ((PinboardActivity)context).invalidateOptionsMenu();  // refresh the options menu
        }
    }


    Stack<PhotoItem> unloadedPhotos = new Stack <PhotoItem>();
    class PhotoItem {
        int textureId[] = new int[1];
        Singleton.Photo parent = null;
        /**
         * Starts tiny, so drawnSize stays at its 0.08 floor until pinching multiplies tSize past
         * 0.08 / tZoom.
         */
        double tSize = 0.0000001;

        /**
         * Drag offset in screen units, added on top of the geographic position.
         */
        float dx = 0, dy = 0;
        boolean selected = false;

        public PhotoItem(Singleton.Photo ph) {
            parent = ph;
        }

        public void testHit(double hlon, double hlat) {
            // The photo corner and the touch point go through the same transform. The touch must
            // then lie strictly inside the square draw shows: shifted by dx, dy and at least 0.08 wide.
            double pX1 = dx + ratio*(float)(parent.lon - lLon)/(float)lDiff;
            double pY1 = dy + (float)(parent.lat - lLat)/(float)lDiff2;
            double pX2 = pX1 + drawnSize();
            double pY2 = pY1 + drawnSize();

            double pX = ratio*(float)(hlon - lLon)/(float)lDiff;
            double pY = (float)(hlat - lLat)/(float)lDiff2;

            selected = false;
            if ( (pX1<pX) &&  (pX<pX2) &&  (pY1<pY) &&  (pY<pY2) )
               selected = true;


            if (selected)
            {
                selection            = true;
                selectedPhoto     = this;
                sLon             = parent.lon;
                sLat             = parent.lat;
                selectedFilename  = parent.filename;
            }
        }

        double drawnSize() {
            // Side length in screen units, never below 0.08; for example, tZoom 1 with the initial
            // tSize gives 0.08.
            return Math.max(0.08, tZoom*tSize);
        }

        public boolean load(GL10 gl) {
            boolean result = false;

            // Now load the bitmap using an image parser.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The size is read first, and a camera photo is sampled down to at most 1024 pixels a
            // side: at full size it would exhaust memory and exceed the texture size limit.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(parent.filename, options);
            options.inSampleSize = 1;
            // For example, a 4000 × 3000 photo: 4000 > 1024 doubles the factor to 2, and 4000 >
            // 2048 doubles it to 4. Since 4000 ≤ 4096 the loop stops, and the bitmap decodes at
            // 1000 × 750.
            while (Math.max(options.outWidth, options.outHeight) > 1024 * options.inSampleSize)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(parent.filename, options);


            // On a null bitmap, textureId stays 0, so draw binds the default texture for this
            // item.
            if (bitmap == null)
                System.out.println("Could not load file: " + parent.filename);
            else
            {
                // Bind the texture pointer to the texture.
                gl.glGenTextures(1,textureId,0);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);

                // Create Nearest Filtered Texture.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                                   GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                                   GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

                // Use the Android GLUtils to specify a two-dimensional texture image
                // from our bitmap
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                // Clean up.
                bitmap.recycle();
                result = true;
            }
            return result;
        }

        public void draw(GL10 gl) {
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL10.GL_GEQUAL,0.1f);

            // Under the default GL_MODULATE texture mode, the colour multiplies the texture, so
            // while a selection is active the unselected photos appear at half brightness.
            if (!selection)
                gl.glColor4f(1,1,1,1);
            else
            {
                if (selected)
                   gl.glColor4f(1,1,1,1);
                else
                    gl.glColor4f(0.5f,0.5f,0.5f,1);
            }
             gl.glPushMatrix();
             // Moves the square's top-left corner to the same spot that testHit computes, then
             // scales the unit square to drawnSize.
             gl.glTranslatef(dx + (float)(ratio*(parent.lon - lLon)/lDiff), dy + (float)( (parent.lat - lLat)/lDiff2 ), 0);
             double mzoom = drawnSize();
             gl.glScalef((float)mzoom , (float)mzoom, 1);
             gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
             drawRect(gl);
             gl.glPopMatrix();
             gl.glDisable(GL10.GL_ALPHA_TEST);
        }
    }

    void handleUnloadedPhotos(GL10 gl) {

        // load all pending images
        while (!unloadedPhotos.isEmpty())
        {
            // Uploads must run here on the GL thread, where the context is current. Popping means
            // the newest pending photo loads first.
            PhotoItem item = unloadedPhotos.pop();
            item.load(gl);
        }
    }

    void addPhoto(Singleton.Photo item) {
        PhotoItem it = new PhotoItem(item);
        this.unloadedPhotos.push(it);
        // Goes into both lists: mPhotos for drawing, and the stack for its single texture upload.
        this.mPhotos.add(it);
    }

    void clearAll() {
        // The next draw then re-adds every photoArray entry, starting from index 0.
        this.unloadedPhotos.clear();
        this.mPhotos.clear();
    }

    public void resizeSelectedPhoto(double size) {
        // Precondition: selectedPhoto is set, which testHit does on a hit; callers check selection
        // first.
        selectedPhoto.tSize *= size;
    }

    public void moveSelectedPhoto(double dX, double dY) {
        selectedPhoto.dx += dX;
        selectedPhoto.dy += dY;
    }

    ArrayList<PhotoItem> mPhotos = new ArrayList<PhotoItem>();
    protected void draw(GL10 gl) {
        Singleton s = Singleton.getInstance();

        // Only entries past those already wrapped are added, so photoArray must grow by appending.
        // With 4 items in mPhotos, none pending and 6 in photoArray, indices 4 and 5 are added.
        for(int i = this.mPhotos.size() + this.unloadedPhotos.size(); i<s.photoArray.size(); i++)
           this.addPhoto(s.photoArray.get(i));


        // Manage Photos
        this.handleUnloadedPhotos(gl);
        // Draw Photos
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glColor4f(0,0,0,1);
        for(int i = 0; i<this.mPhotos.size(); i++) {
            {
                PhotoItem item = this.mPhotos.get(i);
                item.draw(gl);
            }
        }
    }
}
