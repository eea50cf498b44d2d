/*
 * Orders update entries for download and publishes progress through files in a descarga directory
 * under the root. The constructor records each entry's priority and map folder. Callers pull from
 * pending with take, report each verified entry, and pass byte counts to throttle. tick rereads
 * the requested maps from pedido.txt, reorders the queue and rewrites estado.json. Essentials
 * (priority 0) hold back every other entry in take; once none remain, esencial.ok is written, and
 * maps with every entry verified are listed in mapas-listos.txt.
 */
package com.pelbeno.mu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ordena la descarga por prioridad y limita el ancho de banda de fondo mientras el juego está abierto. */
final class ProgressiveDownload {
    static final long BACKGROUND_BPS = 3L * 1024 * 1024;
    private static final Pattern MAP = Pattern.compile("(?:world|object)([0-9]+)");
    /** Verdadero mientras el juego está abierto. */
    private static volatile boolean gameOpen;
    private final File dir, root;
    private final String version;
    private final Set<String> complete = new HashSet<>();
    private final Map<Integer, List<UpdateCore.Entry>> maps = new TreeMap<>();
    private final Map<UpdateCore.Entry, Integer> priorities = new HashMap<>();
    private final Map<UpdateCore.Entry, Integer> folders = new HashMap<>();
    private final Map<Integer, Integer> mapsLeft = new HashMap<>();
    private final Map<Integer, Integer> mapKinds = new HashMap<>(); // bit 1 = world, bit 2 = object
    final PriorityQueue<UpdateCore.Entry> pending = new PriorityQueue<>(this::compare);
    private volatile List<Integer> requests = Collections.emptyList();
    private final Set<Integer> ready = new TreeSet<>();
    private boolean dirty = true;
    private int essentialLeft;
    private int sampleMap;
    private long sampleBytes, sampleTime;
    /**
     * Token bucket for throttle, starting full at its 256 KiB cap.
     */
    private double tokens = 256 * 1024;
    private long tokenTime = System.nanoTime();

    static void setGameOpen(boolean open) { gameOpen = open; }
    static boolean gameOpen() { return gameOpen; }

    /**
     * Returns the number from a second path segment of exactly world<n> or object<n> under data/,
     * ignoring case, and 0 otherwise. "Data/World74/terrain.att" gives 74, while "data/world0/x",
     * a two-segment path, or digits too large for an int give 0.
     */
    static int mapFolder(String path) {
        String[] parts = path.toLowerCase(Locale.ROOT).split("/");
        if (parts.length < 3 || !parts[0].equals("data")) {
            return 0;
        }
        Matcher matcher = MAP.matcher(parts[1]);
        if (!matcher.matches()) {
            return 0;
        }
        try {
            int folder = Integer.parseInt(matcher.group(1));
            return folder > 0 ? folder : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Lower numbers come first. Maps 1, 31, 74 and 75 and every non-map path not listed get 0,
     * sound and music get 2, other maps 3, data/hd 4 and cinematics 5; priority() can raise a
     * non-zero entry to 1.
     */
    static int basePriority(String path) {
        int folder = mapFolder(path);
        if (folder == 0) {
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith("data/sound/") || lower.startsWith("data/music/")) {
                return 2;
            }
            if (lower.startsWith("data/hd/")) {
                return 4;
            }
            if (lower.startsWith("data/cinematics/")) {
                return 5;
            }
            return 0;
        }
        return folder == 1 || folder == 31 || folder == 74 || folder == 75 ? 0 : 3;
    }

    ProgressiveDownload(File root, List<UpdateCore.Entry> entries) throws IOException {
        this(root, entries, "");
    }

    ProgressiveDownload(File root, List<UpdateCore.Entry> entries, String version) throws IOException {
        this.version = version;
        this.root = root;
        dir = UpdateCore.resolve(root, "descarga");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("No se puede crear descarga/");
        }
        // Clears the markers left by an earlier run, so readers see no essentials and no ready
        // maps until publishReady rewrites them.
        delete("esencial.ok");
        UpdateCore.writeAtomic(new File(dir, "mapas-listos.txt"), "");
        // Any entry later passed to verified or priority must appear here, because those lookups
        // unbox the map values without a null check.
        for (UpdateCore.Entry entry : entries) {
            int folder = mapFolder(entry.path);
            folders.put(entry, folder);
            priorities.put(entry, basePriority(entry.path));
            if (basePriority(entry.path) == 0) {
                essentialLeft++;
            }
            if (folder != 0) {
                maps.computeIfAbsent(folder, ignored -> new ArrayList<>()).add(entry);
                mapsLeft.put(folder, mapsLeft.getOrDefault(folder, 0) + 1);
                String category = entry.path.toLowerCase(Locale.ROOT).split("/")[1];
                mapKinds.put(folder, mapKinds.getOrDefault(folder, 0)
                        | (category.startsWith("world") ? 1 : 2));
            }
        }
    }

    /** Marca una entrada como verificada y actualiza los contadores de esenciales y mapas. */
    void verified(UpdateCore.Entry entry) {
        // Repeated reports of the same path are ignored, so each counter drops once per path.
        if (!complete.add(entry.path)) {
            return;
        }
        // Reaching zero only sets dirty; the files change on the next publishReady, which tick
        // calls.
        if (priorities.get(entry) == 0 && --essentialLeft == 0) {
            dirty = true;
        }
        Integer folder = folders.get(entry);
        if (folder != 0) {
            int remaining = mapsLeft.get(folder) - 1;
            mapsLeft.put(folder, remaining);
            if (remaining == 0) {
                ready.add(folder);
                dirty = true;
            }
        }
    }

    boolean essentialReady() { return essentialLeft == 0; }

    void begin(boolean play) throws IOException {
        if (play) {
            UpdateCore.writeAtomic(new File(dir, "progresivo"), "");
        } else {
            delete("progresivo");
        }
        tick();
    }

    void finish() throws IOException {
        tick();
        delete("progresivo");
    }

    private void delete(String name) throws IOException {
        Files.deleteIfExists(new File(dir, name).toPath());
    }

    /**
     * A non-essential entry whose map folder is in the latest pedido.txt is raised to 1.
     * Essentials stay at 0, and folder 0 never matches because tick keeps only positive numbers.
     */
    int priority(UpdateCore.Entry entry) {
        int base = priorities.get(entry);
        return base != 0 && requests.contains(folders.get(entry)) ? 1 : base;
    }

    int requestOrder(UpdateCore.Entry entry) {
        int index = requests.indexOf(folders.get(entry));
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Ties within a priority go to the map requested earliest; entries without a requested map
     * share Integer.MAX_VALUE.
     */
    private int compare(UpdateCore.Entry first, UpdateCore.Entry second) {
        int result = Integer.compare(priority(first), priority(second));
        return result == 0 ? Integer.compare(requestOrder(first), requestOrder(second)) : result;
    }

    UpdateCore.Entry take(boolean foreground) {
        UpdateCore.Entry next = pending.peek();
        // Returns null instead of blocking. While essentials remain unverified, only an essential
        // at the head is handed out, even if every essential is already taken. Foreground callers
        // get only requested-map entries (priority 1).
        if (next == null || (!essentialReady() && priority(next) != 0)
                || (foreground && priority(next) != 1)) {
            return null;
        }
        return pending.poll();
    }

    void tick() throws IOException {
        File file = new File(dir, "pedido.txt");
        List<Integer> requested = new ArrayList<>();
        // The file is skipped when missing or over 64 KiB. A leading BOM is stripped, each line
        // must be a positive folder number, bad lines are dropped, and duplicates keep their first
        // position; a file deleted between check and read counts as empty.
        if (file.isFile() && file.length() <= 64L * 1024L) {
            try {
                for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("\uFEFF", "").split("\\r?\\n")) {
                    try {
                        int folder = Integer.parseInt(line.trim());
                        if (folder > 0 && !requested.contains(folder)) {
                            requested.add(folder);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            } catch (NoSuchFileException ignored) {
            }
        }
        // The comparator reads requests, so the heap is rebuilt whenever the list changes; without
        // that, the queue order would not follow the new priorities.
        if (!requests.equals(requested)) {
            requests = Collections.unmodifiableList(requested);
            ArrayList<UpdateCore.Entry> ordered = new ArrayList<>(pending);
            pending.clear();
            pending.addAll(ordered);
        }
        publishReady();
        // Progress follows the first requested map not yet ready, or the first requested map when
        // all are ready, or 0 when nothing is requested, which gives an empty total.
        int current = 0;
        for (int folder : requested) {
            if (!ready.contains(folder)) {
                current = folder;
                break;
            }
        }
        if (current == 0 && !requested.isEmpty()) {
            current = requested.get(0);
        }
        long total = 0;
        long done = 0;
        for (UpdateCore.Entry entry : maps.getOrDefault(current, Collections.emptyList())) {
            total += entry.size;
            // Unverified entries count the bytes of their .descargando file, capped at the entry
            // size; File.length gives 0 when that file is absent.
            done += complete.contains(entry.path) ? entry.size
                    : Math.min(entry.size, new File(UpdateCore.resolve(root, entry.path)
                    .getPath() + ".descargando").length());
        }
        long now = System.nanoTime();
        long speed = 0;
        // Bytes per second since the previous tick, computed only when the same map was sampled
        // before and done did not shrink; 3 MiB more after 0.5 s gives 6 MiB/s.
        if (current == sampleMap && sampleTime != 0 && done >= sampleBytes) {
            speed = (long) ((done - sampleBytes) * 1_000_000_000d / (now - sampleTime));
        }
        sampleMap = current;
        sampleBytes = done;
        sampleTime = now;
        UpdateCore.writeAtomic(new File(dir, "estado.json"), new Json()
                .put("mapa", current)
                .put("hechos", done)
                .put("total", total)
                .put("velocidad", speed)
                .toString());
    }

    void publishReady() throws IOException {
        if (!dirty) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // The TreeSet gives ascending folder order, one folder per line; esencial.ok holds the
        // version string.
        for (int folder : ready) {
            builder.append(folder).append('\n');
        }
        UpdateCore.writeAtomic(new File(dir, "mapas-listos.txt"), builder.toString());
        if (essentialReady()) {
            UpdateCore.writeAtomic(new File(dir, "esencial.ok"), version);
        }
        dirty = false;
    }

    /**
     * Paces only background entries (priority 2 or more), only while the game is open and
     * UpdateCore.freeDownload() is false. Those conditions are rechecked every 25 ms, so the call
     * returns without spending tokens once any of them stops holding.
     */
    void throttle(UpdateCore.Entry entry, int bytes, UpdateCore.Listener listener) throws IOException {
        while (gameOpen && priority(entry) >= 2 && !UpdateCore.freeDownload()) {
            listener.check();
            synchronized (this) {
                long now = System.nanoTime();
                // Refills at BACKGROUND_BPS up to the 256 KiB cap; 25 ms idle adds about 78643
                // bytes. The lock keeps refill and spend atomic for concurrent callers.
                tokens = Math.min(256 * 1024, tokens + (now - tokenTime) * (double) BACKGROUND_BPS / 1e9);
                tokenTime = now;
                if (tokens >= bytes) {
                    tokens -= bytes;
                    return;
                }
            }
            UpdateCore.sleep(25);
        }
    }
}
