package cn.hz.ycqy.wonder.gl;

/**
 * The shader program that draws the camera's external (OES) texture.
 */
public interface CameraShader {

    /**
     * Compiles and links the program in the current EGL context and returns its id.
     */
    int createProgram();
}
