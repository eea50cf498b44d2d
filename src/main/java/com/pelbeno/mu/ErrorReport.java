package com.pelbeno.mu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Informe de errores que el launcher comparte por FileProvider.REPORT_URI. */
final class ErrorReport {
    private ErrorReport() {}

    static File reportFile(Context context) {
        return new File(new File(context.getCacheDir(), "informe"), "informe-errores.txt");
    }

    /** Teclado elegido, teclado por defecto de Android y si hay un teclado físico. */
    static String inputEnvironment(Context context) {
        String ime = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.DEFAULT_INPUT_METHOD);
        boolean physical = context.getResources().getConfiguration().keyboard
            == Configuration.KEYBOARD_QWERTY;
        return "teclado=" + (KeyboardChoice.read(context) ? "juego" : "teléfono")
            + "; método de entrada=" + (ime == null ? "desconocido" : ime)
            + "; teclado físico=" + (physical ? "sí" : "no");
    }

    /** Writes the report: app, Android, device, input, update status, then the diagnostics log. */
    static File write(Context context) throws IOException {
        UpdateService.Status status = UpdateService.read(context);
        File log = Diagnostics.file(context);
        String report = "Aplicación: " + BuildVariant.version(context) + "\n"
            + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
            + "Dispositivo: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
            + "Entrada: " + inputEnvironment(context) + "\n"
            + "Estado: " + status.json() + "\n\n"
            + (log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
        File file = reportFile(context);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("No se puede crear la carpeta del informe");
        }
        UpdateCore.writeAtomic(file, report);
        return file;
    }
}
