/*
 * Builds the GL program used to draw the camera texture. TextureDrawer calls createProgram once
 * and looks up aPosition, aTexCoord and uTexMatrix by name, so those names must stay in step with
 * the sources here.
 */
package cn.hz.ycqy.wonder.gl;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Holds the GLSL sources of the camera quad: the vertex shader applies the SurfaceTexture's
 * transform matrix, the fragment shader samples the external (OES) texture.
 */
public class ShaderLoader implements CameraShader {

    /**
     * Positions pass through unchanged, so callers must supply clip-space coordinates. Only
     * texture coordinates go through uTexMatrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";

    /**
     * The extension line must come first; without it samplerExternalOES does not compile.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";

    /**
     * One shared instance, created on the first getInstance call.
     */
    private static ShaderLoader instance;

    public static ShaderLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ShaderLoader();
        }
        return instance;
    }

    /**
     * Needs a current GL context, because the program and shaders belong to whichever context is
     * current.
     */
    @Override
    public int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * Returns the shader id without checking the compile status.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
