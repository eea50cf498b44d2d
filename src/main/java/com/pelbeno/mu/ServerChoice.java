package com.pelbeno.mu;

import android.content.Context;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Selección de servidor que ofrece el launcher oficial.
 *
 * Escribe la clave {@code Servidor} del {@code [LAUNCHER]} de {@code config.ini}.
 *
 * La opción {@code auto} mide 3 conexiones TCP por endpoint y recuerda la mejor.
 * Se usa la última medición válida (máx. 2 minutos) o el host genérico.
 */
final class ServerChoice {

    private ServerChoice() {}

    /** Id persistido para "elegir automáticamente el server más rápido". */
    static final String AUTO = "auto";

    /** Una opción de servidor: clave persistida, nombre visible y host de conexión. */
    static final class Option {
        final String id;
        final String name;
        final String host;

        Option(String id, String name, String host) {
            this.id = id;
            this.name = name;
            this.host = host;
        }
    }

    /** Endpoints oficiales más "auto" (que se resuelve al más rápido, aparte). */
    static final Option[] OPTIONS = {
        new Option(AUTO, "Automático (recomendado)", "play.launcher.example"),
        new Option("pe", "Estados Unidos", "pe.launcher.example"),
        new Option("ca", "Canadá", "ca.launcher.example"),
        new Option("lm", "Perú (Lima)", "lima.launcher.example")
    };

    /** Opción por id; {@link #AUTO} (la primera) si no hay coincidencia. */
    static Option option(String id) {
        if (id != null) {
            for (Option o : OPTIONS) {
                // The id is trimmed and compared case-insensitively, so " PE " selects "pe".
                if (o.id.equalsIgnoreCase(id.trim())) {
                    return o;
                }
            }
        }
        return OPTIONS[0];
    }

    /** Índice de la opción en {@link #OPTIONS} (para un spinner). */
    static int index(String id) {
        Option o = option(id);
        for (int i = 0; i < OPTIONS.length; i++) {
            // Comparing by reference works because option() always returns an element of OPTIONS.
            if (OPTIONS[i] == o) {
                return i;
            }
        }
        return 0;
    }

    /** Nombre para mostrar en la tarjeta. */
    static String cardName(String id) {
        Option o = option(id);
        return o.id.equals(AUTO) ? "Rise of Ascendancy" : o.name;
    }

    /** Id normalizado de la clave {@code Servidor} del {@code [LAUNCHER]}. */
    static String fromConfig(String cfg) {
        String sect = "";
        String server = AUTO;
        // A BOM is stripped and both CRLF and LF endings are accepted. When the key appears more
        // than once in [LAUNCHER], the last one wins.
        for (String raw : cfg.replace("\ufeff", "").split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("[")) {
                sect = line;
            } else if (sect.equalsIgnoreCase("[LAUNCHER]")
                && IniSettings.key(line).equalsIgnoreCase("Servidor")) {
                server = line.substring(line.indexOf('=') + 1).trim();
            }
        }
        // Empty or unknown values are normalized through option(), so any id that is not listed
        // comes back as auto.
        return option(server).id;
    }

    /** Servidor elegido en el {@code config.ini} del directorio del juego. */
    static String read(Context context) {
        try {
            File f = new File(UpdateService.gameDir(context), "config.ini");
            return fromConfig(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A missing or unreadable config.ini counts as auto, not as an error.
            return AUTO;
        }
    }

    /** Persiste la selección en la clave {@code Servidor}; el resto del archivo queda intacto. */
    static void write(Context context, String id) throws Exception {
        File f = new File(UpdateService.gameDir(context), "config.ini");
        String orig = f.isFile()
            ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        // The file's existing line ending is kept. A new or empty file gets LF.
        String nl = orig.contains("\r\n") ? "\r\n" : "\n";
        String out = IniSettings.replaceSetting(orig, "[LAUNCHER]", "Servidor", option(id).id, nl);
        UpdateCore.writeConfigIfChanged(f, orig, out);
    }

    /** Host de la última medición "auto" (null = aún no se ha medido). */
    private static volatile String autoHost;
    /** Cuándo se hizo la última medición (ms). */
    private static volatile long autoAt;
    /** Una medición a la vez. */
    private static final AtomicBoolean measuring = new AtomicBoolean();

    /** Antigüedad máxima de una medición reutilizable. */
    static final long AUTO_TTL_MS = 120_000L;

    /** Hay medición reciente para usar antes de iniciar el juego. */
    static boolean autoFresh() {
        // A measurement expires after 120 000 ms. Until the first measurement finishes, the result
        // is false.
        return autoHost != null && System.currentTimeMillis() - autoAt < AUTO_TTL_MS;
    }

    /**
     * Host a usar para "auto": el más rápido si ya se midió hace poco, o el
     * genérico en caso contrario.
     */
    static String autoHost() {
        return autoFresh() ? autoHost : OPTIONS[0].host;
    }

    /** Nombre legible del host de "auto": el ganador de la medición, si hay. */
    static String autoName() {
        String h = autoHost;
        if (h != null) {
            for (Option o : OPTIONS) {
                if (o.host.equals(h)) {
                    return o.name;
                }
            }
        }
        // A winner that matches no option is shown as its raw host. Before any measurement, the
        // text is "sin medida".
        return h == null ? "sin medida" : h;
    }

    /**
     * El host conocido de launcher que configura la IP actual de "ServerIP", o {@code null}
     * si fue editada manualmente.
     */
    static String knownHostIn(String config) {
        String section = "";
        // Only the first ServerIP in [CONNECTION SETTINGS] decides. If that value is not a known
        // host, the result is null even when a later line matches.
        for (String raw : config.replace("\ufeff", "").split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("[")) {
                section = line;
            } else if (section.equalsIgnoreCase("[CONNECTION SETTINGS]")
                && IniSettings.key(line).equalsIgnoreCase("ServerIP")) {
                String host = line.substring(line.indexOf('=') + 1).trim();
                for (Option o : OPTIONS) {
                    if (o.host.equalsIgnoreCase(host)) {
                        // The match is case-insensitive, but the host is returned in the spelling
                        // used in OPTIONS.
                        return o.host;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Candidatos para "auto": los endpoints conocidos de launcher, sin la opción
     * {@code auto}. Incluye Perú solo si {@code servidores-abiertos.txt} lo publica.
     */
    static List<Option> autoCandidates(Context context) {
        boolean limaOpen = false;
        try {
            File data = new File(UpdateService.gameDir(context), "Data" + File.separator + "Local");
            File open = new File(data, "servidores-abiertos.txt");
            if (open.isFile()) {
                for (String raw : new String(Files.readAllBytes(open.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
                    String line = raw.trim();
                    // Lines look like "id|..." and lines starting with ';' are ignored. Lima
                    // counts as open if any line's first field is "lm".
                    if (!line.isEmpty() && !line.startsWith(";")
                        && line.split("\\|", 2)[0].trim().equalsIgnoreCase("lm")) {
                        limaOpen = true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        List<Option> candidates = new ArrayList<>();
        for (Option o : OPTIONS) {
            if (o.id.equals(AUTO)) {
                continue;
            }
            if (o.id.equals("lm") && !limaOpen) {
                continue;
            }
            candidates.add(o);
        }
        return candidates;
    }

    /**
     * Mejor conexión TCP medida: tres intentos al puerto dado, ignorando los fallos.
     * {@link Long#MAX_VALUE} si el host no resuelve o ningún intento conecta.
     */
    static long tcpMillis(String host, int port) {
        InetSocketAddress address = new InetSocketAddress(host, port);
        // The InetSocketAddress constructor already did the DNS lookup. An unresolved host is not
        // probed at all.
        if (address.isUnresolved()) {
            return Long.MAX_VALUE;
        }
        long best = Long.MAX_VALUE;
        for (int attempt = 0; attempt < 3; attempt++) {
            try (Socket socket = new Socket()) {
                long started = System.nanoTime();
                // Each attempt may take up to 2500 ms, so a host that never answers costs about
                // 7.5 s.
                socket.connect(address, 2500);
                // Nanoseconds are truncated to whole ms, so a connect under 1 ms reads as 0.
                best = Math.min(best, (System.nanoTime() - started) / 1_000_000L);
            } catch (Exception ignored) {
            }
        }
        return best;
    }

    /**
     * Mide la latencia TCP al puerto de juego de los endpoints candidatos y recuerda el
     * más rápido para que {@link #autoHost()} lo devuelva. Es asíncrona y solo corre una
     * medición a la vez.
     */
    static void measureAuto(Context context, Runnable done) {
        // Calls made while a measurement is running return at once, and their done callback is
        // never run.
        if (!measuring.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            String best = null;
            String detail = "";
            try {
                List<Option> measuredOptions = autoCandidates(context);
                long[] millis = new long[measuredOptions.size()];
                Thread[] probes = new Thread[measuredOptions.size()];
                for (int i = 0; i < probes.length; i++) {
                    final int index = i;
                    probes[i] = new Thread(() -> millis[index] = tcpMillis(
                        measuredOptions.get(index).host,
                        Integer.parseInt(UpdateCore.GAME_PORT)));
                    probes[i].start();
                }
                // The probes run in parallel, so the joins together wait roughly 9 s at most. A
                // probe still running after its join leaves its slot at 0.
                for (Thread probe : probes) {
                    probe.join(9_000L);
                }
                StringBuilder sb = new StringBuilder();
                long bestMs = Long.MAX_VALUE;
                for (int i = 0; i < measuredOptions.size(); i++) {
                    sb.append(' ').append(measuredOptions.get(i).id).append('=')
                        .append(millis[i] == Long.MAX_VALUE || millis[i] == 0
                            ? "sin respuesta" : millis[i] + "ms");
                    // Both 0 (an unfinished probe or a sub-millisecond reading) and MAX_VALUE (no
                    // connection) are excluded from the winner.
                    if (millis[i] > 0 && millis[i] < bestMs) {
                        bestMs = millis[i];
                        best = measuredOptions.get(i).host;
                    }
                }
                detail = sb.toString();
            } catch (Throwable ignored) {
            }
            // Even when every probe fails or there are no candidates, the generic host is stored
            // with a fresh timestamp, so autoFresh() stays true for 2 minutes.
            autoHost = best != null ? best : OPTIONS[0].host;
            autoAt = System.currentTimeMillis();
            // The flag is cleared before the callback, so done may start another measurement. done
            // runs on the auto-ping thread.
            measuring.set(false);
            try {
                Diagnostics.log(context, "Servidor automático: " + autoName() + " (" + autoHost + ") |" + detail);
            } catch (Throwable ignored) {
            }
            if (done != null) {
                done.run();
            }
        }, "auto-ping").start();
    }
}
