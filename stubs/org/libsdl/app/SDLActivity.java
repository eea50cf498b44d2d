/*
 * Stand-in for SDL's Java layer (org.libsdl.app), which no package registry serves. It hosts the
 * game's native engine, which is not part of this repository: loadLibraries() loads nothing and
 * nativeGetVersion() says so. Only the members that GameActivity uses are here.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    public SDLSurface mSurface;
    public SDLDummyEdit mTextEdit;
    protected boolean mBrokenLibraries;
    /** What the engine would receive as its command line. */
    public String[] mArguments;

    protected String[] getLibraries() { return new String[] {"main"}; }

    protected String[] getArguments() { return new String[0]; }

    protected SDLSurface createSDLSurface(Context context) { return new SDLSurface(context); }

    /** The stand-in has no native libraries to load. */
    public void loadLibraries() {}

    public static String nativeGetVersion() { return "stand-in (sin motor nativo)"; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
        } catch (Exception e) {
            mBrokenLibraries = true;
            new AlertDialog.Builder(this)
                .setTitle("SDL Error")
                .setMessage(e.getMessage())
                .setPositiveButton("Salir", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
            return;
        }
        mSurface = createSDLSurface(this);
        mTextEdit = new SDLDummyEdit(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(mSurface);
        layout.addView(mTextEdit, new RelativeLayout.LayoutParams(1, 1));
        setContentView(layout);
        mArguments = getArguments();
    }
}
