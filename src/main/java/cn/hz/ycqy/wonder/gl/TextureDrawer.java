/*
 * Draws one external (OES) texture over the whole viewport. The constructor builds the program
 * through a CameraShader and caches the attribute and uniform locations. Each draw call binds the
 * texture and sets the matrix, then draws a four-vertex strip. It unbinds the texture afterwards,
 * so the context is left without it bound.
 */
package cn.hz.ycqy.wonder.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (OES) camera texture as a full-viewport quad into the bound framebuffer.
 */
public class TextureDrawer {

    /**
     * Triangle-strip order is bottom-left, bottom-right, top-left, top-right, covering clip space
     * from -1 to 1.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture corners in the same order as POSITIONS, from 0 to 1. The matrix passed to draw
     * adjusts them.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final int textureId;
    private final int program;
    private final int positionHandle;
    private final int texCoordHandle;
    private final int texMatrixHandle;
    private final FloatBuffer positions = toBuffer(POSITIONS);
    private final FloatBuffer texCoords = toBuffer(TEX_COORDS);

    /**
     * Must run with a GL context current, since createProgram and the location lookups act on it.
     */
    public TextureDrawer(CameraShader shaders, int oesTextureId) {
        textureId = oesTextureId;
        program = shaders.createProgram();
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    public void draw(float[] texMatrix) {
        GLES20.glUseProgram(program);
        // sTexture is never set, so it keeps its default of unit 0. That is why the texture is
        // bound on GL_TEXTURE0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Takes 16 floats as a column-major 4x4 matrix.
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * A direct buffer in native byte order, which GL can read in place. Example: 8 floats need 32
     * bytes. position(0) rewinds after put, so GL reads from the first float.
     */
    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
