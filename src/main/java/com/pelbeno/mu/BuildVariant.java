package com.pelbeno.mu;

import android.content.Context;

/** Deja constancia, una vez por proceso, de la versión de la app y de si trae el motor. */
final class BuildVariant {
    private static boolean initialized;

    private BuildVariant() {}

    static synchronized void initialize(Context context) {
        if (initialized) return;
        initialized = true;
        Diagnostics.log(context, "Aplicación " + version(context) + "; motor del juego "
            + (GameActivity.engineIncluded(context) ? "incluido" : "no incluido"));
    }

    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }
}
