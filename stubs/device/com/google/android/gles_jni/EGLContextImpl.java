package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Device stand-in for Robolectric runs, which have no GL: a context without a GL.
 */
public class EGLContextImpl extends EGLContext {

    public EGLContextImpl(final long handle) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
