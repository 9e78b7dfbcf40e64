package com.vs98.PlaySDK;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the player's picture for one port (renderer.avHandle). The renderer is this view's
 * GLSurfaceView.Renderer: on each frame it sets a GLES 1.x matrix from the angles and zoom, as
 * MyGLSurfaceView sets its own, and has the player library draw the port's current picture with
 * PlayerUpdateImage. GL2JNIViewGesture moves the angles and zoom from touch.
 */
public class GL2JNIView extends GLSurfaceView {
    public boolean isResetScal = false;
    public Renderer renderer;

    public GL2JNIView(Context context) {
        super(context);
        initRenderer();
    }

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();
    }

    private void initRenderer() {
        renderer = new Renderer();
        setRenderer(renderer);
    }

    public static class Renderer implements GLSurfaceView.Renderer {
        /**
         * The flat original picture, the type that GL2JNIViewGesture treats as original.
         */
        public static final int DT_ORIGINAL = 5;

        public float mAngleX = 0, mAngleY = 0;
        public float minAngleX = 0, maxAngleX = 0, minAngleY = 0, maxAngleY = 0;
        public float zoom = 1f, minZoom = 1f, maxZoom = 4f;
        public float mXSpeed = 0;
        public boolean isAnimalEnd = false;
        public byte[] mydata;
        public long avHandle = AVPlaySDK.INVALID_PORT;

        private int gType = DT_ORIGINAL;
        private int rgbWidth = 0;
        private int rgbHeight = 0;

        public int getgType() {
            return gType;
        }

        /**
         * Constants.NORMAL_CAMERA_TYPE (-1) shows the original picture (type 5). Other types are
         * kept as given.
         */
        public void setInitType(int type) {
            gType = (type == Constants.NORMAL_CAMERA_TYPE) ? DT_ORIGINAL : type;
        }

        /**
         * The picture size the player reports. Nothing is drawn before the first one.
         */
        public void setRGBBuff(int w, int h) {
            rgbWidth = w;
            rgbHeight = h;
        }

        /**
         * Forgets the picture size, so the view shows black until the next picture is reported.
         */
        public void clear() {
            rgbWidth = 0;
            rgbHeight = 0;
        }

        public void releaseLib() {
            AVPlaySDK.PlayerFEUninit();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            AVPlaySDK.PlayerFEInit(mydata, 1);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // One unit per pixel of the surface, with the origin at its centre, so zoom scales
            // about the middle of the view.
            gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -1, 1);
            AVPlaySDK.PlayerFEResize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClearColor(0, 0, 0, 1);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            long port = avHandle;
            if (port == AVPlaySDK.INVALID_PORT || rgbWidth == 0 || rgbHeight == 0) {
                return;
            }
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // The angles move the picture by that many pixels (y down, as on the screen).
            gl.glTranslatef(mAngleX, -mAngleY, 0);
            gl.glScalef(zoom, zoom, 1);
            // code_size is the size of the RGB picture, size_type the display type.
            AVPlaySDK.getInstance().PlayerUpdateImage(port, rgbWidth * rgbHeight * 3, gType);
        }
    }
}
