package com.vs98.PlaySDK;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written (issue 6)
public class GL2JNIView extends GLSurfaceView {
    public boolean isResetScal;
    public Renderer renderer;

    public GL2JNIView(Context context) {
        super(context);
        renderer = new Renderer();
    }

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new Renderer();
    }

    public static class Renderer implements GLSurfaceView.Renderer {
        public float mAngleX, mAngleY, minAngleX, maxAngleX, minAngleY, maxAngleY, zoom, minZoom, maxZoom, mXSpeed;
        public boolean isAnimalEnd;
        public byte[] mydata;
        public long avHandle;
        public int getgType() { return 5; }
        public void setInitType(int t) {}
        public void setRGBBuff(int w, int h) {}
        public void clear() {}
        public void releaseLib() {}
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
        @Override public void onSurfaceChanged(GL10 gl, int w, int h) {}
        @Override public void onDrawFrame(GL10 gl) {}
    }
}
