package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Device stand-in for Robolectric runs, which have no EGL library: one display that initializes
 * and terminates, and one config that every choice returns. Nothing is ever drawn.
 */
public class EGLImpl implements EGL10 {

    private static final EGLDisplay DISPLAY = new EGLDisplay() {
    };
    private static final EGLConfig CONFIG = new EGLConfig() {
    };

    @Override
    public EGLDisplay eglGetDisplay(final Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(final EGLDisplay display, final int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            // Reports 1.4 for any display; real EGL reports its own version and can fail.
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(final EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglChooseConfig(final EGLDisplay display, final int[] attribList, final EGLConfig[] configs,
                                   final int configSize, final int[] numConfig) {
        // Ignores the attribute list, so the single config always matches; real EGL filters
        // configs by it.
        return eglGetConfigs(display, configs, configSize, numConfig);
    }

    @Override
    public boolean eglGetConfigs(final EGLDisplay display, final EGLConfig[] configs, final int configSize,
                                 final int[] numConfig) {
        if (configs != null && configSize > 0) {
            configs[0] = CONFIG;
        }
        if (numConfig != null) {
            numConfig[0] = 1;
        }
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(final EGLDisplay display, final EGLConfig config, final int attribute,
                                      final int[] value) {
        // Every attribute reads 0 here; real EGL writes the config's actual value.
        value[0] = 0;
        return true;
    }

    @Override
    public EGLContext eglCreateContext(final EGLDisplay display, final EGLConfig config,
                                       final EGLContext shareContext, final int[] attribList) {
        return new EGLContextImpl(1);
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(final EGLDisplay display, final EGLConfig config,
                                              final int[] attribList) {
        // This and the other two surface calls give EGL_NO_SURFACE, which real EGL returns only on
        // failure, yet eglGetError still reports EGL_SUCCESS.
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(final EGLDisplay display, final EGLConfig config,
                                             final Object nativePixmap, final int[] attribList) {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(final EGLDisplay display, final EGLConfig config,
                                             final Object nativeWindow, final int[] attribList) {
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglDestroyContext(final EGLDisplay display, final EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(final EGLDisplay display, final EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglMakeCurrent(final EGLDisplay display, final EGLSurface draw, final EGLSurface read,
                                  final EGLContext context) {
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        // Stays EGL_NO_CONTEXT after eglMakeCurrent returns true; real EGL returns the context
        // made current.
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(final int readdraw) {
        return EGL_NO_SURFACE;
    }

    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    @Override
    public boolean eglQueryContext(final EGLDisplay display, final EGLContext context, final int attribute,
                                   final int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(final EGLDisplay display, final int name) {
        return "";
    }

    @Override
    public boolean eglQuerySurface(final EGLDisplay display, final EGLSurface surface, final int attribute,
                                   final int[] value) {
        return false;
    }

    @Override
    public boolean eglSwapBuffers(final EGLDisplay display, final EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(final EGLDisplay display, final EGLSurface surface, final Object nativePixmap) {
        return true;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(final int engine, final Object bindTarget) {
        return true;
    }
}
