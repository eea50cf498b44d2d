package com.pelbeno.mu;

/** Resolución interna del búfer de la superficie de juego. */
final class SurfaceResolution {
    static final int MIN_UI_HEIGHT = 480;

    private final int configuredHeight;
    private boolean nativeUi;

    SurfaceResolution(int height) {
        configuredHeight = height;
    }

    void useNativeUi() {
        nativeUi = true;
    }

    boolean isNativeUi() {
        return nativeUi || configuredHeight == 0;
    }

    /**
     * Altura del búfer interno. Cero significa 1:1 con la pantalla (sin buffer fijo); un valor
     * positivo limita el escalado sin superar la resolución real ni bajar de 480 px.
     */
    int bufferHeight(int screenH) {
        // A height of 0 means 1:1 with the screen. nativeUi, once set, is never cleared.
        if (screenH <= 0 || isNativeUi()) return 0;
        // With a 1080 screen, 360 gives 480 and 1440 gives 1080. With a 400 screen, the result is
        // 400.
        return Math.min(Math.max(configuredHeight, MIN_UI_HEIGHT), screenH);
    }

    /** Ancho coherente con la misma proporción de la pantalla y la altura elegida. */
    int bufferWidth(int screenW, int screenH) {
        int h = bufferHeight(screenH);
        if (screenW <= 0 || h == 0) return 0;
        // A 2400x1080 screen with h 720 gives 1600. The result is at least 1.
        return Math.max(1, Math.round(screenW * (float) h / screenH));
    }

    static int initialHeight(int base, boolean originalStretchedUi) {
        return originalStretchedUi ? 0 : base;
    }
}
