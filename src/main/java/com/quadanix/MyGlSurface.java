/*
 * Draws the selected-photo overlay and turns touches into edits of it. When the context is a
 * PinboardActivity, it builds a MyRenderer, hands itself and the renderer to the activity, and
 * renders continuously on a translucent surface stacked above other views. Touches reach a pinch
 * detector and a scroll detector only while the renderer reports a selection; pinching resizes and
 * dragging moves the selected photo. Each view owns a daemon Timer that is cancelled when the view
 * leaves its window.
 */
package com.quadanix;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;

public class MyGlSurface extends GLSurfaceView{
    private MyRenderer myRenderer = null;
    GoogleMap map = null;

    Timer updateLocTimer;

    LatLng origin = new LatLng(51.507198333740234,0.12749999761581420);

    public MyGlSurface(Context context) {
        super(context);
        // Create our ScaleGestureDetector
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mPanListener = new GestureDetector(context, new PanListener());
        init(context);
    }

    public MyGlSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Create our ScaleGestureDetector
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mPanListener = new GestureDetector(context, new PanListener());
        init(context);
    }

    public void init(Context context) {
        if (context instanceof PinboardActivity) {
            PinboardActivity activity = (PinboardActivity)context;

            PinboardActivity.glSurface = this;

            myRenderer = new MyRenderer(context, activity, this.getWidth(), this.getHeight());

            activity.mRenderer = myRenderer;

            // Eight bits for each colour channel and for alpha, plus a 16-bit depth buffer. With
            // the translucent format and on-top ordering, pixels the renderer clears to alpha 0
            // let the views beneath show through.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);


            // setRenderer has to come before setRenderMode, which relies on the render thread that
            // setRenderer starts.
            setRenderer(myRenderer);
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        }

        // Created outside the if, so onDetachedFromWindow can cancel it for any context; as a
        // daemon thread it does not keep the process alive.
        updateLocTimer = new Timer("FileWather", true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view is made at each activity creation, each with its own timer thread.
        updateLocTimer.cancel();
        super.onDetachedFromWindow();
    }

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mPanListener;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gestures are only handled while a photo is selected.
        if (myRenderer == null) {
            return super.onTouchEvent(ev);
        }
        else if (!myRenderer.selection) return false;
        else
        {
            // Both detectors see every event, and returning true claims the gesture so that later
            // moves keep arriving.
            mScaleDetector.onTouchEvent(ev);
            mPanListener.onTouchEvent(ev);
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return myRenderer != null;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (myRenderer == null)
                return false;

            // The factor is relative to the previous event, so it is multiplied in: two steps of
            // 1.1 make the photo 1.21 times larger.
            myRenderer.resizeSelectedPhoto(detector.getScaleFactor());
            invalidate();
            return true;
        }
    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
            if (myRenderer == null) return false;

            // Turns a pixel distance into view units, where the width spans ratio and the height
            // spans 1. The sign is flipped because scroll distances run from the new point back to
            // the old. For a view at left 0, 1000 px wide, with ratio 1.5, a 100 px drag to the
            // right (distanceX -100) adds 0.15.
            float dmx = -myRenderer.ratio*(distanceX - getLeft())/(getRight()-getLeft());
            float dmy = -(distanceY - getTop())/(getBottom()-getTop());

            myRenderer.moveSelectedPhoto(dmx, dmy);
            invalidate();
            return true;
        }

        @Override
        public boolean onFling (MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (myRenderer == null) return;
        }
    }
}
