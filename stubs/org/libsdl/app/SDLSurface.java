/*
 * Stand-in for SDL's SDLSurface (see SDLActivity): the view the native engine would draw into.
 * Only the members that GameSurface uses are here.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    protected final Display mDisplay;

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {}

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {}
}
