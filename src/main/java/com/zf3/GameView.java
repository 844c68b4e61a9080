/*
 * GLSurfaceView that asks for the OpenGL ES client version of its RenderApi: ES2 gives 2 and ES3
 * gives 3.
 */
package com.zf3;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The surface the native game renders into with OpenGL ES.
 */
public class GameView extends GLSurfaceView {
    public enum RenderApi {
        ES2(2),
        ES3(3);

        private final int value;

        RenderApi(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public GameView(Context context, RenderApi renderApi) {
        super(context);
        // GLSurfaceView requires the client version to be set before a renderer is attached.
        setEGLContextClientVersion(renderApi.value());
    }
}
