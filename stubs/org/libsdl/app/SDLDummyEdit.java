/*
 * Stand-in for SDL's SDLDummyEdit (see SDLActivity): the hidden view that takes the soft
 * keyboard's text for the engine.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class SDLDummyEdit extends View {
    /** IME action of the keyboard's enter key, set by the game. */
    public static int imeAction;

    public SDLDummyEdit(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
        outAttrs.imeOptions = imeAction;
        return new BaseInputConnection(this, false);
    }
}
