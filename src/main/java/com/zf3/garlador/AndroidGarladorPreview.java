/*
 * Manages one GIF preview view shown over the app's RelativeLayout. Each public method hands its
 * private counterpart to UiThread.runOnUIThread, so all work on gifView is done from those
 * UI-thread tasks. add() asks Garlador for a GifImageView: with no argument when the path is
 * empty, otherwise for the given path. It then attaches the view. The other operations act only
 * while gifView is non-null, so calling them before add() or after remove() does nothing. remove()
 * stops, destroys and detaches the view and clears the field, so a later add() builds a fresh
 * preview.
 */
package com.zf3.garlador;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.garlador.garlador.GifImageView;
import co.garlador.garlador.Garlador;

import com.zf3.core.ZLog;

import services.Services;

import ui.UiThread;

/**
 *  Garlador preview manager.
 */
public class AndroidGarladorPreview {
    /**
     * An empty path selects the no-argument renderPreviewOfGif.
     */
    private final String gifPath;
    /**
     * null means no preview exists; it is read and written only by the private methods run on the
     * UI thread.
     */
    private GifImageView gifView;

    private void createPreview() {
        // Makes repeated add() calls harmless while a preview already exists.
        if (gifView == null) {
            try {
                Garlador garlador = Garlador.getInstance();
                if (garlador != null && gifPath.isEmpty()) {
                    gifView = garlador.renderPreviewOfGif();
                } else if (garlador != null) {
                    gifView = garlador.renderPreviewOfGif(gifPath);
                }
            } catch (OutOfMemoryError | Exception err) {
                ZLog.warn("GarladorPreview", "Preview: OutOfMemoryError");
                gifView = null;
                err.printStackTrace();
            }

            if (gifView != null) {
                ZLog.debug("GarladorPreview", "Preview contains " + gifView.getNumberOfFrames() + " frames");
            }

            // No usable preview could be created.
            if (gifView == null || gifView.getNumberOfFrames() < 1) {
                ZLog.warn("GarladorPreview", "Failed to create GIF preview");
                gifView = null;
                return;
            }

            // FIT_XY stretches the GIF to the size given by layout(), ignoring its aspect ratio.
            gifView.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout relativeLayout = Services.instance().get(RelativeLayout.class);
            relativeLayout.addView(gifView);
        }
    }

    private void makeInvisible() {
        if (gifView != null) {
            gifView.setVisibility(View.INVISIBLE);
        }
    }

    private void applyLayout(float width, float height, float x, float y) {
        if (gifView != null) {
            // The float casts truncate toward zero: width 120.9 becomes 120 pixels, and x 10.5
            // becomes a left margin of 10, measured from the layout's top-left corner.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
            params.leftMargin = (int) x;
            params.topMargin = (int) y;
            gifView.setLayoutParams(params);
        }
    }

    private void destroyPreview() {
        if (gifView != null) {
            gifView.stop();
            gifView.destroy();

            // The parent is looked up rather than assumed; it is null if the view was never
            // attached.
            ViewGroup parent = (ViewGroup) gifView.getParent();
            if (parent != null) {
                parent.removeView(gifView);
            }

            gifView = null;
        }
    }

    private void makeVisible() {
        if (gifView != null) {
            gifView.setVisibility(View.VISIBLE);
        }
    }

    private void startAnimation() {
        if (gifView != null) {
            gifView.start();
        }
    }

    private void stopAnimation() {
        if (gifView != null) {
            gifView.stop();
        }
    }

    public AndroidGarladorPreview(String path) {
        gifPath = path;
    }

    public void add() {
        Services.instance().get(UiThread.class).runOnUIThread(() -> createPreview());
    }

    public void hide() {
        Services.instance().get(UiThread.class).runOnUIThread(() -> makeInvisible());
    }

    public void layout(float x, float y, float width, float height) {
        // Reorders the arguments, since applyLayout takes width and height before x and y.
        Services.instance().get(UiThread.class).runOnUIThread(() -> applyLayout(width, height, x, y));
    }

    public void remove() {
        Services.instance().get(UiThread.class).runOnUIThread(() -> destroyPreview());
    }

    public void show() {
        Services.instance().get(UiThread.class).runOnUIThread(() -> makeVisible());
    }

    public void start() {
        Services.instance().get(UiThread.class).runOnUIThread(() -> startAnimation());
    }

    public void stop() {
        Services.instance().get(UiThread.class).runOnUIThread(() -> stopAnimation());
    }
}
