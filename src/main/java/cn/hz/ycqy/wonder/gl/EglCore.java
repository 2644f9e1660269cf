/*
 * Lets GL work be done outside Unity's EGL context while sharing objects with it. The call order
 * is fixed: saveCurrent records Unity's current display, context and surfaces. makeOwnCurrent then
 * switches to a context that shares with the saved one. makeSavedCurrent switches back. The own
 * context, its pbuffer and its display are created once and reused on later switches.
 */
package cn.hz.ycqy.wonder.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Switches between Unity's EGL context and an own context that shares its objects, so textures
 * made here can be read by Unity. The own context draws into a 1x1 pbuffer.
 */
public class EglCore {

    /**
     * Filled by saveCurrent. makeOwnCurrent reads savedDisplay and savedContext, so saveCurrent
     * must run first.
     */
    private EGLDisplay savedDisplay;
    private EGLContext savedContext;
    private EGLSurface savedDrawSurface;
    private EGLSurface savedReadSurface;

    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    /**
     * Remembers the context current on this thread (Unity's).
     */
    public void saveCurrent() {
        savedDisplay = EGL14.eglGetCurrentDisplay();
        savedContext = EGL14.eglGetCurrentContext();
        savedDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        savedReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
    }

    /**
     * Makes the own context current, creating it on first use as a context that shares with the
     * saved one.
     */
    public void makeOwnCurrent() {
        // Only the first call builds the context. Later calls reuse it even if a different context
        // was saved since.
        if (context == null) {
            display = savedDisplay;
            int[] version = new int[2];
            // Fills version[0] with the major and version[1] with the minor EGL version.
            // Initialising an already initialised display is allowed by EGL.
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0);
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            // Passing savedContext as the share context is what makes textures created here
            // visible in Unity's context.
            context = EGL14.eglCreateContext(display, configs[0], savedContext, contextAttribs, 0);
            int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
        }
        // Draw and read both target the 1x1 pbuffer, since drawing goes to bound framebuffers
        // rather than to this surface.
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    /**
     * Makes the saved context current again.
     */
    public void makeSavedCurrent() {
        // Restores the exact draw and read surfaces that were current at saveCurrent.
        EGL14.eglMakeCurrent(savedDisplay, savedDrawSurface, savedReadSurface, savedContext);
    }
}
