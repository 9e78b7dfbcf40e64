/*
 * Shows one Bitmap in a GLSurfaceView that is its own OpenGL ES 1.x renderer. onSurfaceCreated
 * creates a texture and uploads the bitmap, onSurfaceChanged sets a pixel-unit orthographic
 * projection, and onDrawFrame clears the screen and draws the bitmap as a textured quad at its own
 * pixel size in the bottom-left corner. In the default continuous render mode onDrawFrame runs
 * every frame on the GL thread.
 */
package com.vs98.PlaySDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
  private Bitmap bitmap;
  private int textureId;
  int tag = 0;
  public MyGLSurfaceView(Context context, Bitmap bitmap) {
    super(context);
    // The bitmap is stored before setRenderer because setRenderer starts the GL thread that calls
    // onSurfaceCreated.
    this.bitmap = bitmap;
    setRenderer(this);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    super.surfaceDestroyed(holder);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    if (bitmap!=null) {
      gl.glClearColor(0, 0, 0, 1);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
      // The bitmap is uploaded again on every frame, so changes to its pixels show without any
      // other call.
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

      // Coordinates are pixels because of the projection set in onSurfaceChanged; a bitmap larger
      // than the view is cut off, not scaled.
      float[] vertices = {
              0.0f, 0.0f,
              0.0f, bitmap.getHeight(),
              bitmap.getWidth(), bitmap.getHeight(),
              bitmap.getWidth(), 0.0f
      };
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

      // GL reads these buffers directly, so they must be direct and in native byte order; each
      // float takes 4 bytes.
      ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
      vertexBuffer.order(ByteOrder.nativeOrder());
      FloatBuffer vertexFloatBuffer = vertexBuffer.asFloatBuffer();
      vertexFloatBuffer.put(vertices);
      vertexFloatBuffer.position(0);

      // Texture row t 0 is the bitmap's first row, so the vertex at y 0 takes t 1; this flip keeps
      // the image upright under the y-up projection.
      float[] textureCoords = {
              0.0f, 1.0f,
              0.0f, 0.0f,
              1.0f, 0.0f,
              1.0f, 1.0f
      };

      ByteBuffer textureBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4);
      textureBuffer.order(ByteOrder.nativeOrder());
      FloatBuffer textureFloatBuffer = textureBuffer.asFloatBuffer();
      textureFloatBuffer.put(textureCoords);
      textureFloatBuffer.position(0);

      gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexFloatBuffer);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureFloatBuffer);
      // A four-vertex fan draws the quad as two triangles.
      gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    int[] textures = new int[1];
    gl.glGenTextures(1, textures, 0);
    textureId = textures[0];
    gl.glEnable(GL10.GL_BLEND);
    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    gl.glViewport(0, 0, width, height);
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    // Origin at the bottom-left, one unit per pixel, y pointing up.
    gl.glOrthof(0, width, 0, height, -1, 1);
  }
}
