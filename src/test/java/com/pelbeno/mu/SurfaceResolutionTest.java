/*
 * Checks how SurfaceResolution sizes the render buffer: the height is clamped between 480 and the
 * screen height, the width follows the screen's aspect ratio, and a height of 0 or useNativeUi()
 * gives 0, which means one-to-one.
 */
package com.pelbeno.mu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SurfaceResolutionTest {
    @Test public void bufferHeightStaysBetween480AndTheScreen() {
        assertEquals(480, new SurfaceResolution(360).bufferHeight(1080));
        assertEquals(1080, new SurfaceResolution(1440).bufferHeight(1080));
        assertEquals(400, new SurfaceResolution(720).bufferHeight(400));
        // The width keeps the screen's shape: 2400 × 720 / 1080 = 1600.
        assertEquals(1600, new SurfaceResolution(720).bufferWidth(2400, 1080));
    }

    @Test public void zeroOrNativeUiMeansOneToOne() {
        assertEquals(0, new SurfaceResolution(0).bufferHeight(1080));
        SurfaceResolution resolution = new SurfaceResolution(720);
        resolution.useNativeUi();
        assertEquals(0, resolution.bufferHeight(1080));
        assertEquals(0, resolution.bufferWidth(2400, 1080));
        assertEquals(0, SurfaceResolution.initialHeight(720, true));
        assertEquals(720, SurfaceResolution.initialHeight(720, false));
    }
}
