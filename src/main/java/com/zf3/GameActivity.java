/*
 * Builds a full-screen RelativeLayout that holds an OpenGL ES 3 GameView. It registers the
 * activity, the view, the layout and a UiThread with the Services locator, and only then calls
 * AndroidGarlador.init(). Activity results are forwarded to the Garlador instance when one exists.
 */
package com.zf3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import co.garlador.garlador.Garlador;

import com.zf3.garlador.AndroidGarlador;

import services.Services;

import ui.UiThread;

/**
 * The engine's start: lays out the game view, registers the engine services and starts the SDK.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        GameView gameView = new GameView(this, GameView.RenderApi.ES3);
        layout.addView(gameView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        Services services = Services.instance();
        // The activity is registered under both Context and Activity, so a lookup by either type
        // finds it.
        services.register(Context.class, this);
        services.register(Activity.class, this);
        services.register(GLSurfaceView.class, gameView);
        services.register(RelativeLayout.class, layout);
        services.register(UiThread.class, new UiThread());
        // Runs after every registration above, so the services are already in place when init
        // starts.
        AndroidGarlador.init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Garlador garlador = Garlador.getInstance();
        // No instance means the SDK has not started yet, and the result is dropped.
        if (garlador != null) {
            garlador.handleActivityResult(requestCode, resultCode);
        }
    }
}
