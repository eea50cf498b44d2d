/*
 * Sets the SDL surface's internal buffer size and votes a display frame rate on Android R and
 * later. The constructor sizes the buffer from the display's real metrics in landscape order. Each
 * later view size change repeats the calculation through SurfaceResolution, and the holder gets a
 * new fixed size only when the result differs from the cached one. Once native UI is chosen, the
 * holder follows the layout size instead. The frame-rate vote is applied again on every surface
 * creation and change.
 */
package com.pelbeno.mu;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

/** Internal resolution, frame-rate vote and mobile HUD toggle. */
final class GameSurface extends SDLSurface {
    static final int MIN_UI_HEIGHT = 480;

    private final SurfaceResolution resolution;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Hertz passed to Surface.setFrameRate; zero or a negative value disables the vote.
     */
    private float frameRateVote;

    /**
     * Only stores the value; it takes effect at the next surfaceCreated or surfaceChanged call.
     */
    void setFrameRateVote(float hertz) {
        frameRateVote = hertz;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        voteFrameRate(holder);
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        voteFrameRate(holder);
    }

    private void voteFrameRate(SurfaceHolder holder) {
        // Surface.setFrameRate exists from API 30 (R), and the overload with a change strategy
        // exists from API 31 (S).
        if (frameRateVote <= 0f || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            Surface surface = holder.getSurface();
            if (surface == null || !surface.isValid()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                surface.setFrameRate(frameRateVote, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                        Surface.CHANGE_FRAME_RATE_ALWAYS);
            } else {
                surface.setFrameRate(frameRateVote, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
        } catch (Exception ignored) {
            // Frame-rate voting is advisory; rendering continues if the platform rejects it.
        }
    }

    GameSurface(Context context, int fixedHeight) {
        super(context);
        resolution = new SurfaceResolution(fixedHeight);
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getRealMetrics(metrics);
        // The larger dimension goes in as width so the first buffer is computed for landscape
        // whatever the current orientation; for example, metrics of 1080x2400 give resize(2400,
        // 1080).
        resize(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        resize(width, height);
    }

    /** Switches a mobile-HUD session to the real Surface size. */
    public void useNativeUi() {
        if (resolution.isNativeUi()) return;
        resolution.useNativeUi();
        bufferWidth = 0;
        bufferHeight = 0;
        getHolder().setSizeFromLayout();
        Diagnostics.log(getContext(), "HUD móvil: superficie UI nativa; resolución del mundo independiente");
    }

    private void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (resolution.isNativeUi()) {
            // Use the actual layout size.
            getHolder().setSizeFromLayout();
            return;
        }
        int nextHeight = resolution.bufferHeight(height);
        int nextWidth = resolution.bufferWidth(width, height);
        // Skips setFixedSize and the log when the computed size matches the cached one, so
        // repeated onSizeChanged calls with the same result do nothing.
        if (nextWidth == bufferWidth && nextHeight == bufferHeight) return;

        bufferWidth = nextWidth;
        bufferHeight = nextHeight;
        getHolder().setFixedSize(nextWidth, nextHeight);
        Diagnostics.log(getContext(), "Resolución interna: " + nextWidth + "x" + nextHeight
                + "; vista: " + width + "x" + height);
    }
}
