package com.pelbeno.mu;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Registro de diagnóstico en diagnostico.log, que leen la crónica del launcher y el informe. */
final class Diagnostics {
    private static final String TAG = "MUDiagnostico";

    private Diagnostics() {}

    static File file(Context context) {
        return new File(context.getFilesDir(), "diagnostico.log");
    }

    /** Appends one timestamped line; a failure is only sent to logcat, never to the caller. */
    static synchronized void log(Context context, String message) {
        try {
            Log.i(TAG, message);
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                + " " + message + "\n";
            try (FileOutputStream out = new FileOutputStream(file(context), true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo escribir el diagnóstico", e);
        }
    }
}
