/*
 * Keeps a local game install in step with a file manifest from an update server, and fetches the
 * app package itself. Manifest parses and normalizes the file list. update() checks each local
 * file against the saved records in instalado.json or its SHA-256, then downloads the rest on a
 * thread pool through download(), which resumes .descargando partials with HTTP Range and retries.
 * Only after every file lands does it remove files dropped from the manifest and store the new
 * version. Server choice is shared static state: base() caches a probed server, and failures call
 * forgetBase() or preferMirror() to force a new probe.
 */
package com.pelbeno.mu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateCore {
    public static final String GAME_HOST = "play.game.example";
    public static final String GAME_HOST_BACKUP = "backup.game.example";
    public static final String GAME_PORT = "44406";
    public static final String BASE_PRIMARY = "https://updates.game.example/full/s6/";
    public static final String BASE_MIRROR = "http://backup.game.example:8081/full/s6/";
    public static final String BASE = BASE_PRIMARY;

    /** Hasta esta fecha la descarga usa 8 conexiones paralelas en vez de 4. */
    static final long FREE_DOWNLOAD_UNTIL =
        LocalDate.of(2026, 10, 30).atStartOfDay(ZoneId.of("America/Lima")).toInstant().toEpochMilli();
    static volatile long clockOverride = 0;
    /**
     * Computed once when the class loads, so setting clockOverride afterwards does not change the
     * pool size used by update().
     */
    static final int DOWNLOAD_THREADS = freeDownload() ? 8 : 4;

    /**
     * Elige el servidor de actualizaciones con un HEAD a android/version.json
     * y recuerda la elección durante BASE_RECHECK_MS; preferMirror prueba
     * primero el espejo.
     */
    private static volatile String activeBase;
    private static volatile long activeBaseAt;
    private static volatile boolean preferMirror;
    /**
     * 300,000 ms is five minutes; within that span every connection() reuses the cached choice
     * without probing again.
     */
    private static final long BASE_RECHECK_MS = 300_000L;

    /**
     * Probes servers only when nothing is cached or the cache has aged past BASE_RECHECK_MS. When
     * the primary is preferred, it wins if it answers or if the mirror is also down, and the
     * mirror is probed only after the primary fails. When the mirror is preferred, the primary
     * wins only if the mirror fails and the primary answers. If both are down, the preferred one
     * is kept. Concurrent callers may each probe, and the last writer's choice stands.
     */
    static String base() {
        String current = activeBase;
        long now = System.currentTimeMillis();
        if (current != null && now - activeBaseAt < BASE_RECHECK_MS) {
            return current;
        }
        String chosen;
        if (preferMirror ? !reachable(BASE_MIRROR) && reachable(BASE_PRIMARY)
                : reachable(BASE_PRIMARY) || !reachable(BASE_MIRROR)) {
            chosen = BASE_PRIMARY;
        } else {
            chosen = BASE_MIRROR;
        }
        activeBase = chosen;
        activeBaseAt = now;
        return chosen;
    }

    static void forgetBase() {
        // Zeroing the timestamp makes the next base() call probe again while keeping activeBase,
        // so activeHost() still names the last choice.
        activeBaseAt = 0;
    }

    /** Fija el servidor preferido y fuerza a elegir de nuevo en la próxima conexión. */
    static void preferMirror(boolean mirror) {
        preferMirror = mirror;
        // The preference alone would not apply until the cache expired, so the timestamp is
        // cleared to make it take effect at once.
        activeBaseAt = 0;
    }

    static String activeHost() {
        // Reports the cached choice even when it has expired; "?" means no probe has run yet.
        String b = activeBase;
        if (b == null) return "?";
        return b.equals(BASE_MIRROR) ? "espejo" : "principal";
    }

    /**
     * Sends a HEAD request for android/version.json under the given base. Redirects are not
     * followed, so a 3xx answer counts as reachable, and so does any 4xx such as 404. Only a 5xx
     * code or an I/O failure, including a connect or read timeout, makes it return false.
     */
    private static boolean reachable(String endpoint) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(endpoint + "android/version.json").openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setRequestMethod("HEAD");
            c.setRequestProperty("User-Agent", "MU-Rise-Android/1");
            int code = c.getResponseCode();
            c.disconnect();
            return code >= 200 && code < 500;      // 5xx no cuenta como vivo
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Callback from the core to its host. check() is called between reads, hashes and retries, and
     * any IOException it throws aborts the current operation, which is how pausing or stopping
     * takes effect.
     */
    public interface Listener {
        void progress(String stage, long done, long total, int files, int count);
        void log(String text);
        void check() throws IOException;
    }

    /**
     * Parses the manifest JSON and folds folder names that differ only in letter case into one
     * spelling, so that case-insensitive storage cannot receive two files at the same place. Any
     * JSON error or arithmetic overflow is rethrown as "Manifiesto inválido". Its own IOExceptions
     * pass through unchanged.
     */
    public static final class Manifest {
        public final String version;
        /**
         * Number of raw entries before case folding, collision resolution and filtering;
         * files.size() can be smaller.
         */
        public int originalCount;
        public final List<Entry> files = new ArrayList<>();
        /**
         * Lower-cased keys of every surviving path, ignored ones included, so cleanup() never
         * deletes a file the manifest still lists even if Android skips it.
         */
        public final Set<String> allPaths = new HashSet<>();
        /**
         * Log lines for case collisions and folder renames; update() writes them to the listener
         * before downloading.
         */
        public final List<String> collisions = new ArrayList<>();
        public long total;

        public Manifest(String text) throws IOException {
            try {
                JSONObject r = new JSONObject(text);
                version = r.getString("version");
                SignedMetadata.validateVersion(version);
                JSONArray array = r.getJSONArray("files");
                originalCount = array.length();
                // The 50,000 limit is checked before any entry is parsed, which bounds the work
                // done on an oversized manifest.
                if (originalCount > 50_000) throw new IOException("Demasiados archivos en el manifiesto");
                var parsed = new ArrayList<Entry>();
                var exact = new HashSet<String>();
                var directories = new HashMap<String, String>();
                for (int i = 0; i < array.length(); i++) {
                    var file = array.getJSONObject(i);
                    Entry entry = new Entry(
                        file.getString("path"),
                        file.getString("sha256"),
                        file.getLong("size"));
                    // Only byte-identical duplicates are rejected here; paths differing only in
                    // case are resolved below instead.
                    if (!exact.add(entry.path)) throw new IOException("Ruta duplicada exacta: " + entry.path);
                    parsed.add(entry);
                    var source = entry.path.split("/");
                    StringBuilder prefix = new StringBuilder();
                    // First pass: for every folder prefix, keyed in lower case, record one
                    // spelling. When prefixes disagree, the lexicographically smaller canonical
                    // name is kept, so "Textures" beats "textures" because uppercase letters sort
                    // first. Known folders such as "data" always become "Data".
                    for (int p = 0; p < source.length - 1; p++) {
                        prefix.append(p == 0 ? "" : "/").append(source[p]);
                        String canonical = canonicalDirectory(source[p]);
                        directories.merge(pathKey(prefix.toString()), canonical, (a, b) ->
                            a.compareTo(b) <= 0 ? a : b);
                    }
                }
                var canonical = new TreeMap<String, Entry>();
                for (Entry entry : parsed) {
                    var parts = entry.path.split("/");
                    StringBuilder current = new StringBuilder();
                    int movedDirs = 0;
                    // Second pass rewrites each folder component to its recorded spelling and
                    // counts how many changed. For example, "data/x.bmd" with "data" mapped to
                    // "Data" becomes "Data/x.bmd" with movedDirs 1.
                    for (int p = 0; p < parts.length - 1; p++) {
                        current.append(p == 0 ? "" : "/").append(parts[p]);
                        // Never null, because the first pass registered every prefix of every
                        // parsed path under the same key.
                        String name = directories.get(pathKey(current.toString()));
                        if (!name.equals(parts[p])) movedDirs++;
                        parts[p] = name;
                    }
                    // Keeps the original spelling as sourcePath, because the server is asked for
                    // "files/" + sourcePath while the file is stored under the rewritten path.
                    Entry rewritten = new Entry(String.join("/", parts), entry.path, entry.sha, entry.size);
                    String key = pathKey(rewritten.path);
                    Entry older = canonical.get(key);
                    if (older != null) {
                        // Gana la entrada con menos carpetas renombradas; si empatan,
                        // la de ruta original menor. El SHA distinto queda en el registro.
                        int oldCost = caseCost(older.sourcePath, older.path);
                        Entry winner = movedDirs < oldCost ? rewritten
                            : movedDirs > oldCost ? older
                            : rewritten.sourcePath.compareTo(older.sourcePath) < 0 ? rewritten : older;
                        collisions.add("Colisión " + (older.sha.equals(rewritten.sha)
                            ? "mismo SHA-256" : "SHA-256 DISTINTO")
                            + ": " + older.sourcePath + " | " + rewritten.sourcePath
                            + "; gana " + winner.sourcePath);
                        canonical.put(key, winner);
                    } else {
                        canonical.put(key, rewritten);
                    }
                    // Every rename is logged together with the SHA so a maintainer can match the
                    // published file to where it was stored.
                    if (!rewritten.path.equals(rewritten.sourcePath)) {
                        collisions.add("Carpeta canónica: " + rewritten.sourcePath + " -> "
                            + rewritten.path + "; sha256=" + rewritten.sha);
                    }
                }
                allPaths.addAll(canonical.keySet());
                // Rejects a manifest in which one path is also a folder of another, such as "a"
                // and "a/b". Each slash position is tested against the set, on lower-cased keys.
                for (String path : allPaths) {
                    for (int slash = path.indexOf('/'); slash >= 0; slash = path.indexOf('/', slash + 1)) {
                        if (allPaths.contains(path.substring(0, slash))) {
                            throw new IOException("Conflicto archivo/carpeta en el manifiesto: " + path);
                        }
                    }
                }
                // The TreeMap yields entries sorted by lower-cased path, so the download order is
                // deterministic. Ignored entries are dropped only now, after the collision and
                // conflict checks have seen them.
                for (Entry entry : canonical.values()) {
                    if (!ignored(entry.path)) {
                        files.add(entry);
                        // addExact throws ArithmeticException on long overflow; the outer catch
                        // turns that into "Manifiesto inválido".
                        total = Math.addExact(total, entry.size);
                    }
                }
                // A manifest whose every entry is ignored or protected is refused rather than
                // treated as an empty install.
                if (files.isEmpty()) throw new IOException("Manifiesto sin archivos para Android");
            } catch (IOException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IOException("Manifiesto inválido", exception);
            }
        }
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the device language, so keys stay stable
     * across locales.
     */
    static String pathKey(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    /** Elige una sola grafía canónica para carpetas por lo demás
     *  idénticas. Los ordinales numéricos quedan exactos. */
    static String canonicalDirectory(String directory) {
        // Matching is case-insensitive, but only the six listed names and the World/Object
        // families are normalized; any other folder keeps its own spelling and is settled by the
        // compareTo rule in Manifest.
        String key = pathKey(directory);
        for (String name : new String[]{
            "Data", "NPC", "HD", "Sound", "Music", "Cinematics"}) {
            if (key.equals(pathKey(name))) return name;
        }
        // Only the prefix is recased and the digits are copied from the input, so "WORLD12"
        // becomes "World12". A bare "world" without digits is returned unchanged.
        if (key.matches("world[0-9]+")) return "World" + directory.substring(5);
        if (key.matches("object[0-9]+")) return "Object" + directory.substring(6);
        return directory;
    }

    /** Cuenta las carpetas que la canonicalización renombró en la ruta. */
    private static int caseCost(String sourcePath, String canonicalPath) {
        String[] source = sourcePath.split("/");
        String[] canonical = canonicalPath.split("/");
        int cost = 0;
        for (int i = 0; i < source.length - 1; i++) {
            if (!source[i].equals(canonical[i])) cost++;
        }
        return cost;
    }

    /**
     * One manifest file, whose SHA is stored in lower case so it compares directly with the
     * lower-case hex from sha256().
     */
    public static final class Entry {
        public final String path;
        /** Ruta original publicada en el manifiesto. */
        public final String sourcePath;
        public final String sha;
        public final long size;

        /**
         * For entries read straight from the manifest, the storage path and the source path are
         * the same string.
         */
        public Entry(String path, String sha, long size) throws IOException {
            this(path, path, sha, size);
        }

        Entry(String path, String sourcePath, String sha, long size) throws IOException {
            validatePath(path);
            validatePath(sourcePath);
            // Requires exactly 64 hex digits in either case and a non-negative size; zero-byte
            // files are allowed.
            if (!sha.matches("[a-fA-F0-9]{64}") || size < 0) {
                throw new IOException("Entrada inválida: " + path);
            }
            this.path = path;
            this.sourcePath = sourcePath;
            this.sha = sha.toLowerCase(Locale.ROOT);
            this.size = size;
        }

        /**
         * Record form saved in instalado.json; record() adds the file's mtime on top of these
         * three keys.
         */
        Json json() {
            return new Json().put("path", path).put("sha256", sha).put("size", size);
        }
    }

    /**
     * Only relative paths of plain segments are accepted. split with limit -1 keeps trailing empty
     * parts, so "a/", "a//b" and "" all fail. Backslash and colon are refused so a segment cannot
     * act as a separator or drive prefix. The ".descargando" suffix is reserved for partial
     * downloads, and a manifest file with that name could collide with another file's partial.
     */
    public static void validatePath(String path) throws IOException {
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":")) {
            throw new IOException("Ruta no permitida: " + path);
        }
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("Ruta no permitida: " + path);
            }
            for (int i = 0; i < part.length(); i++) {
                if (Character.isISOControl(part.charAt(i))) {
                    throw new IOException("Ruta con caracteres de control");
                }
            }
        }
        if (path.toLowerCase(Locale.ROOT).endsWith(".descargando")) {
            throw new IOException("Ruta reservada: " + path);
        }
    }

    /**
     * Files the player or the updater itself owns, such as config.ini, instalado.json, their .tmp
     * siblings written by writeAtomic, the error log, macros and the screenshots and descarga
     * folders. Matching is on the lower-cased path, either exactly or as a folder prefix. These
     * are never downloaded over and never deleted by cleanup().
     */
    public static boolean protectedPath(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        for (String exact : new String[]{"config.ini", "config.ini.tmp", "instalado.json",
            "instalado.json.tmp", "muerror.log", "data/macro.txt"}) {
            if (lower.equals(exact) || lower.startsWith(exact + "/")) return true;
        }
        return lower.equals("config.ini")
            || lower.equals("instalado.json")
            || lower.equals("instalado.json.tmp")
            || lower.equals("descarga") || lower.startsWith("descarga/")
            || lower.equals("muerror.log") || lower.equals("data/macro.txt")
            || lower.equals("screenshots") || lower.startsWith("screenshots/");
    }

    /** El cliente Android no descarga el launcher ni ejecutables de Windows. */
    public static boolean ignored(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        // The extension test runs on the lower-cased path, so "Game.EXE" is skipped too. Protected
        // paths are included so the manifest cannot overwrite local user files.
        return protectedPath(path) || lower.equals("launcher nuevo") || lower.startsWith("launcher nuevo/")
            || lower.matches(".*\\.(exe|dll|lnk|vbs|bat|ps1)$");
    }

    /**
     * Percent-encodes the UTF-8 bytes of a validated path, keeping letters, digits, "-_.~" and "/"
     * as they are. A space becomes %20 and "ñ" (bytes C3 B1) becomes %C3%B1. The byte is masked to
     * 0–255 first so high bytes index the hex table correctly.
     */
    public static String encodePath(String path) throws IOException {
        validatePath(path);
        StringBuilder encoded = new StringBuilder();
        char[] hex = "0123456789ABCDEF".toCharArray();
        for (byte raw : path.getBytes(StandardCharsets.UTF_8)) {
            int c = raw & 255;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(hex[c >> 4]).append(hex[c & 15]);
            }
        }
        return encoded.toString();
    }

    public static File resolve(File root, String path) throws IOException {
        validatePath(path);
        File file = new File(root, path);
        // The canonical form follows symbolic links, so a link that leads outside the root is
        // caught. The appended separator stops a sibling such as "game2" from passing as inside
        // "game", and the root itself is refused.
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Ruta fuera del juego");
        }
        return file;
    }

    /**
     * Calls base() on every connection, so a server switch after forgetBase() applies to the next
     * retry. Identity encoding keeps the body length equal to the manifest size, and redirects are
     * not followed, so a 3xx reaches the caller as a plain HTTP error.
     */
    public static HttpURLConnection connection(String path) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(base() + encodePath(path)).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "MU-Rise-Android/1");
        return connection;
    }

    public static String fetch(String path, boolean optional) throws IOException {
        return SignedMetadata.fetch(path, optional);
    }

    public static String sha256(File file) throws IOException {
        return sha256(file, null);
    }

    /** El hashing también responde al botón de parada. */
    public static String sha256(File file, Listener listener) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[1 << 18];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (listener != null) listener.check();
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder result = new StringBuilder();
            for (byte part : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", part & 255));
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Replaces the target in one step. Only AccessDeniedException is retried: 20 tries 25 ms
     * apart, about half a second in total. Any other failure, including a file system without
     * atomic moves, propagates at once.
     */
    public static void atomicMove(File temp, File target) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                Files.move(temp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (AccessDeniedException exception) {
                if (attempt >= 19) throw exception;
                sleep(25);
            }
        }
    }

    /** Solo reescribe config.ini si su contenido cambió. */
    public static void writeConfigIfChanged(File config, String before, String after) throws IOException {
        // A missing config.ini is always written, even when the text would be unchanged.
        if (config.isFile() && IniSettings.sameContent(before, after)) return;
        writeAtomic(config, after);
    }

    public static void writeAtomic(File target, String content) throws IOException {
        // The temporary file sits next to the target so the move stays on one file system. It is
        // synced before the move so a crash cannot leave a renamed but empty file.
        File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        atomicMove(temp, target);
    }

    /**
     * Converts an interrupt into an IOException and sets the interrupt flag again. That lets
     * shutdownNow() in update() stop workers that are waiting between retries.
     */
    static void sleep(long milliseconds) throws IOException {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Actualización pausada", exception);
        }
    }

    private final File root;
    private final Listener listener;
    /** Abre la conexión de descarga para una ruta; por defecto connection(). */
    interface Transport { HttpURLConnection open(String path) throws IOException; }
    private final Transport transport;
    /**
     * Saved state keyed by lower-cased path. Each record keeps the stored spelling, SHA, size and
     * mtime, and is read and written under this object's lock.
     */
    private final Json records = new Json();
    private volatile String installedVersion = "";
    /**
     * Shared with worker threads: bytes received so far and files completed, read by report().
     */
    private final AtomicLong done = new AtomicLong();
    private final AtomicInteger finished = new AtomicInteger();
    private long total;
    private int count;
    private long lastSave;

    /**
     * A missing instalado.json means a fresh install with an empty version. A file that exists but
     * cannot be parsed, or names an invalid path, aborts construction rather than starting over,
     * since starting over would lose the installed version used by the rollback check.
     */
    UpdateCore(File root, Listener listener, Transport transport) throws IOException {
        this.root = root.getCanonicalFile();
        this.listener = listener;
        this.transport = transport;
        File state = new File(root, "instalado.json");
        if (state.exists()) {
            try {
                JSONObject saved = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
                installedVersion = saved.optString("version", "");
                JSONObject files = saved.getJSONObject("files");
                Iterator<String> names = files.keys();
                while (names.hasNext()) {
                    String path = names.next();
                    validatePath(path);
                    JSONObject fileRecord = files.getJSONObject(path);
                    records.put(pathKey(path), new Json()
                        .put("path", fileRecord.optString("path", path))
                        .put("sha256", fileRecord.optString("sha256"))
                        .put("size", fileRecord.optLong("size", -1))
                        .put("mtime", fileRecord.optLong("mtime", -1)));
                }
            } catch (Exception exception) {
                throw new IOException("Estado local ilegible: no se puede garantizar anti-rollback", exception);
            }
        }
    }

    public UpdateCore(File root, Listener listener) throws IOException {
        this(root, listener, UpdateCore::connection);
    }

    public String installedVersion() {
        return installedVersion;
    }

    /**
     * Unforced saves happen at most once every 2 seconds, so record() calls from many workers do
     * not rewrite the state file after every file.
     */
    private synchronized void save(boolean force) throws IOException {
        long now = System.currentTimeMillis();
        if (force || now - lastSave > 2000) {
            writeAtomic(new File(root, "instalado.json"), new Json()
                .put("version", installedVersion).put("files", records).toString());
            lastSave = now;
        }
    }

    /**
     * Lets a file skip hashing only if its current size matches the manifest and its saved record
     * has the same size, the same SHA and exactly the same mtime. Any later write to the file
     * changes its mtime and forces a rehash.
     */
    private synchronized boolean trusted(Entry entry, File file) {
        JSONObject saved = records.optJSONObject(pathKey(entry.path));
        return file.isFile() && file.length() == entry.size && saved != null
            && saved.optLong("size", -1) == entry.size
            && saved.optString("sha256").equals(entry.sha)
            && saved.optLong("mtime", -1) == file.lastModified();
    }

    private synchronized void record(Entry entry) throws IOException {
        // The mtime is read after the file is in place, so trusted() accepts it on the next run
        // without hashing.
        records.put(pathKey(entry.path), entry.json().put("mtime", resolve(root, entry.path).lastModified()));
        save(false);
    }

    private void report(String stage) {
        listener.progress(stage, done.get(), total, finished.get(), count);
    }

    /**
     * Runs the full update. First a rollback check on the manifest version against the installed
     * one. Then a scan that trusts or hashes each file, then resumable parallel downloads. Then
     * removal of files dropped from the manifest, and only then the new installed version is
     * saved. An interruption at any stage keeps the old version, so the next run repeats the work.
     * repair forces every file to be hashed.
     */
    public void update(Manifest manifest, boolean repair) throws IOException {
        SignedMetadata.rejectRollback(manifest.version, installedVersion);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("No se puede crear la carpeta del juego");
        for (String collision : manifest.collisions) listener.log(collision);
        done.set(0);
        progressive = new ProgressiveDownload(root, manifest.files, manifest.version);
        var toDownload = new ArrayList<Entry>();
        count = manifest.files.size();
        total = manifest.total;
        long checked = 0;
        for (int i = 0; i < manifest.files.size(); i++) {
            listener.check();
            Entry entry = manifest.files.get(i);
            File local = resolve(root, entry.path);
            boolean ok = trusted(entry, local);
            // A file already trusted is still hashed when repair is set; a hash match refreshes
            // its record with the current mtime.
            if (repair || !ok) {
                ok = local.isFile() && local.length() == entry.size && sha256(local, listener).equals(entry.sha);
                if (ok) record(entry);
            }
            if (!ok) {
                toDownload.add(entry);
            } else {
                progressive.verified(entry);
            }
            checked += entry.size;
            // Scan progress counts manifest bytes checked against manifest.total, not bytes
            // downloaded.
            listener.progress(repair ? "Verificando SHA-256" : "Revisando instalación",
                checked, manifest.total, i + 1, count);
        }
        // total now covers only the files to download. Existing partials no longer than their
        // entry count as already done, so the progress bar starts at the resumed amount.
        total = 0;
        long pending = 0;
        for (Entry entry : toDownload) {
            total = Math.addExact(total, entry.size);
            File partial = new File(resolve(root, entry.path).getPath() + ".descargando");
            long progress = partial.isFile() && partial.length() <= entry.size ? partial.length() : 0;
            done.addAndGet(progress);
            pending = Math.addExact(pending, entry.size - progress);
        }
        // If the essential files are already present, config.ini is created before any download
        // starts.
        if (progressive.essentialReady()) createConfig();
        progressive.pending.addAll(toDownload);
        progressive.begin(!toDownload.isEmpty());
        // Needs the pending bytes plus a 64 MiB margin (67,108,864 bytes). With 500,000,000 bytes
        // pending and 550,000,000 usable, the margin leaves 482,891,136, so the update stops and
        // asks for "567.1" MB.
        if (pending > root.getUsableSpace() - (64L << 20)) {
            throw new IOException("Espacio insuficiente: se necesitan "
                + formatMB(pending + (64L << 20)) + " MB libres");
        }
        count = toDownload.size();
        finished.set(0);
        report("Descargando");
        listener.log("Plan: " + count + " archivos, " + pending + " bytes pendientes; versión " + manifest.version);
        // ExecutorCompletionService hands back each finished download in completion order, so
        // verification and progress follow actual completion rather than submission order.
        var workers = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
        var completions = new ExecutorCompletionService<Entry>(workers);
        int active = 0;
        long nextTick = 0;
        try {
            while (!progressive.pending.isEmpty() || active > 0) {
                long now = System.nanoTime();
                if (now >= nextTick) {
                    // tick() runs at most once a second, timed with nanoTime so a change to the
                    // wall clock cannot skip or repeat it.
                    progressive.tick();
                    nextTick = now + TimeUnit.SECONDS.toNanos(1);
                }
                while (active < DOWNLOAD_THREADS) {
                    // Fills free slots from the pending queue; the flag tells take() when only the
                    // last free slot is left.
                    var entry = progressive.take(active >= DOWNLOAD_THREADS - 1);
                    if (entry == null) break;
                    completions.submit(() -> {
                        // Each task records its own entry as soon as the file is in place, so
                        // finished files survive a later failure once save() runs.
                        download(entry);
                        record(entry);
                        return entry;
                    });
                    active++;
                }
                listener.check();
                // The 100 ms poll keeps check() and tick() responsive while downloads run.
                Future<Entry> finishedFuture = completions.poll(100, TimeUnit.MILLISECONDS);
                if (finishedFuture != null) {
                    Entry finishedEntry = finishedFuture.get();
                    progressive.verified(finishedEntry);
                    active--;
                    finished.incrementAndGet();
                    if (progressive.essentialReady()) createConfig();
                    progressive.publishReady();
                    report("Descargando");
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Actualización pausada", exception);
        } catch (ExecutionException exception) {
            // Unwraps the worker's exception, so the caller sees the original download error and
            // its message.
            throw new IOException(exception.getCause().getMessage(), exception.getCause());
        } finally {
            // shutdownNow interrupts the workers; sleep() turns that into IOException and read
            // timeouts bound any blocked socket. The forced save then persists every record made
            // so far, on success or failure.
            workers.shutdownNow();
            try {
                workers.awaitTermination(40, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            save(true);
        }
        // Los obsoletos se borran solo después de descargar todo el manifiesto.
        progressive.finish();
        listener.check(); // no convertir una cancelación en éxito
        createConfig();
        // Cleanup relies on the records of this manifest, so it runs only after every download has
        // been recorded.
        cleanup(manifest);
        // Version and records are saved together under the lock, so no concurrent save() can write
        // the new version alongside stale records.
        synchronized (this) {
            installedVersion = manifest.version;
            save(true);
        }
        listener.log("Actualización completa: " + manifest.version);
        report("Listo para jugar");
    }

    private void download(Entry entry) throws IOException {
        // Requests the original spelling under "files/", since only the local path was
        // case-folded.
        download(entry, "files/" + entry.sourcePath);
    }

    /** Esperas máximas y pausa base cuando el servidor responde 503/429. */
    static final int BUSY_MAX_WAITS = 120;
    /**
     * With 120 waits of 1.5 to 3 seconds each, a busy server can delay one file by 3 to 6 minutes
     * without using up a retry.
     */
    static final long BUSY_WAIT_MS = 1500;

    /** Control de atasco del APK: menos de APK_MIN_BYTES_PER_WINDOW en
     *  APK_STALL_MS cuenta como conexión detenida. */
    static final long APK_STALL_MS = 15_000;
    /**
     * The window is 15 s and the minimum 16 KiB, so a transfer slower than about 1 KiB/s is
     * dropped and retried.
     */
    static final long APK_MIN_BYTES_PER_WINDOW = 16 * 1024;
    static final int APK_ATTEMPTS = 10;

    /**
     * Descarga el APK reanudando el parcial .descargando, alternando entre
     * principal y espejo en cada intento, y lo verifica por SHA-256 antes
     * de moverlo a su sitio.
     */
    public void downloadApk(Entry entry, String sourceUrl) throws IOException {
        progressive = null;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("No se puede crear la carpeta del APK");
        validatePath(sourceUrl);
        total = entry.size;
        count = 1;
        finished.set(0);
        File target = resolve(root, entry.path);
        File temp = new File(target.getPath() + ".descargando");
        if (temp.exists() && temp.length() > entry.size && !temp.delete()) {
            throw new IOException("No se puede reiniciar el APK");
        }
        done.set(temp.exists() ? temp.length() : 0);
        if (entry.size - done.get() > root.getUsableSpace() - (64L << 20)) {
            throw new IOException("Espacio insuficiente para el APK");
        }
        IOException last = null;
        try {
            for (int attempt = 0; attempt < APK_ATTEMPTS; attempt++) {
                listener.check();
                boolean mirror = attempt % 2 == 1;
                preferMirror(mirror);
                // Desde el tercer intento se piden bloques de 2 MB y desde el quinto de 1 MB.
                long chunk = attempt >= 4 ? (1L << 20) : attempt >= 2 ? (2L << 20) : 0;
                try {
                    boolean complete = apkAttempt(entry, sourceUrl, temp, chunk, attempt);
                    if (!complete) continue;
                    // A hash mismatch deletes the partial and throws, so the catch below moves on
                    // to the next attempt, which starts again from zero.
                    if (!sha256(temp, listener).equals(entry.sha)) {
                        done.set(0);
                        if (!temp.delete()) throw new IOException("No se puede eliminar el APK corrupto");
                        throw new IOException("El APK llegó dañado (SHA-256 incorrecto)");
                    }
                    atomicMove(temp, target);
                    finished.set(1);
                    report("APK verificado");
                    return;
                } catch (IOException exception) {
                    last = exception;
                    listener.check();
                    listener.log("APK intento " + (attempt + 1) + "/" + APK_ATTEMPTS
                        + " (" + activeHost() + (chunk > 0 ? ", bloques de " + (chunk >> 20) + " MB" : "")
                        + "): " + exception);
                    if (attempt < APK_ATTEMPTS - 1) {
                        // Waits 1, 2, 4 and then 8 seconds between attempts, with no wait after
                        // the last one.
                        sleep(Math.min(8_000, 1_000L << Math.min(attempt, 3)));
                    }
                }
            }
        } finally {
            // Runs on success and on failure, so later connection() calls go back to the primary
            // server and probe again.
            preferMirror(false);  // el siguiente uso vuelve al principal
        }
        // Shows the player-facing text and, when it differs, the raw exception message in
        // brackets.
        throw new IOException("No se pudo descargar la aplicación tras " + APK_ATTEMPTS
            + " intentos (principal y espejo). Último error: "
            + (last != null ? userMessage(last)
            + ((last.getMessage() != null && !userMessage(last).equals(last.getMessage()))
            ? " [" + last.getMessage() + "]" : "") : "desconocido"), last);
    }

    /** Completa el parcial del APK pidiendo bloques de chunk bytes (o el resto
     *  entero si chunk es 0); devuelve true cuando alcanza el tamaño anunciado
     *  y lanza IOException ante cualquier fallo. */
    private boolean apkAttempt(Entry entry, String sourceUrl, File temp, long chunk, int attempt) throws IOException {
        // Loops until the partial reaches the announced size. For a 5,000,000-byte package at
        // offset 3,000,000 with 2 MiB chunks, end = min(4,999,999, 5,097,151) = 4,999,999, so the
        // last range stops at the final byte.
        while (true) {
            long offset = temp.exists() ? temp.length() : 0;
            if (offset >= entry.size) return true;
            long end = entry.size - 1;
            if (chunk > 0) end = Math.min(end, offset + chunk - 1);
            HttpURLConnection connection = transport.open(sourceUrl);
            try {
                connection.setReadTimeout(15_000);
                // A Range header is sent even from offset 0 when chunking, so the first request
                // already asks for a single block.
                if (offset > 0 || chunk > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-"
                        + (chunk > 0 ? end : ""));
                }
                int response = connection.getResponseCode();
                // A 200 reply to a ranged request holds the whole file, so the partial is deleted
                // and the body is written from the start.
                if (response == 200 && offset > 0) {
                    done.set(0);
                    if (!temp.delete()) throw new IOException("No se puede reiniciar el APK");
                    offset = 0;
                    listener.log("Servidor no aceptó Range: APK desde 0");
                }
                if (response != 200 && response != 206) {
                    throw new IOException("HTTP " + response + " del servidor " + activeHost());
                }
                if (response == 206) {
                    String range = connection.getHeaderField("Content-Range");
                    // The reply must start exactly at the requested offset and report the
                    // package's full size; otherwise appending would corrupt the partial.
                    if (range == null || !range.matches("bytes " + offset + "-[0-9]+/" + entry.size)) {
                        throw new IOException("Content-Range inválido: " + range);
                    }
                }
                String tag = attempt > 0 ? " · intento " + (attempt + 1) + "/" + APK_ATTEMPTS
                    + " (" + activeHost() + ")" : "";
                String stage = "Descargando aplicación" + tag;
                long start = offset;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temp, offset > 0)) {
                    byte[] buffer = new byte[1 << 15];
                    long windowStart = System.currentTimeMillis();
                    long windowBytes = 0;
                    while (true) {
                        listener.check();
                        int read = input.read(buffer);
                        if (read == -1) break;
                        // Checked before writing, so a body longer than announced never grows the
                        // partial past the package size.
                        if (read > entry.size - offset) throw new IOException("El APK es mayor que lo anunciado");
                        output.write(buffer, 0, read);
                        offset += read;
                        windowBytes += read;
                        done.set(offset);
                        report(stage);
                        long now = System.currentTimeMillis();
                        // The stall check runs only after a read returns, so a fully silent
                        // connection is ended by the 15 s read timeout instead.
                        if (now - windowStart >= APK_STALL_MS) {
                            if (windowBytes < APK_MIN_BYTES_PER_WINDOW) {
                                throw new IOException("La descarga no avanza ("
                                    + (windowBytes / 1024) + " KB en " + (APK_STALL_MS / 1000) + " s)");
                            }
                            windowStart = now;
                            windowBytes = 0;
                        }
                    }
                    output.getFD().sync();
                }
                // A response that added nothing would make the loop request the same range
                // forever, so it counts as a failed attempt.
                if (temp.length() <= start) {
                    // la respuesta no añadió ningún byte al parcial
                    throw new IOException("El servidor cerró sin enviar datos");
                }
                // In whole-remainder mode a single response must finish the file; chunked mode
                // loops back for the next range.
                if (chunk == 0 && temp.length() != entry.size) {
                    throw new IOException("Descarga incompleta (" + formatMB(temp.length())
                        + " de " + formatMB(entry.size) + " MB)");
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /** URLs directas del APK en el principal y en el espejo. */
    public static String[] apkUrls(String sourceUrl) throws IOException {
        validatePath(sourceUrl);
        return new String[]{
            BASE_PRIMARY + encodePath(sourceUrl),
            BASE_MIRROR + encodePath(sourceUrl)};
    }

    /**
     * Same setup as downloadApk, but hands off to download(), which retries up to five times
     * through base() instead of alternating servers and shrinking ranges. done starts at the
     * usable partial length, and download() adds only newly read bytes.
     */
    public void downloadSingle(Entry entry, String sourceUrl) throws IOException {
        progressive = null;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("No se puede crear la carpeta del APK");
        validatePath(sourceUrl);
        total = entry.size;
        count = 1;
        finished.set(0);
        File temp = new File(resolve(root, entry.path).getPath() + ".descargando");
        done.set(temp.isFile() && temp.length() <= entry.size ? temp.length() : 0);
        if (entry.size - done.get() > root.getUsableSpace() - (64L << 20)) {
            throw new IOException("Espacio insuficiente para el APK");
        }
        download(entry, sourceUrl);
        finished.set(1);
        report("APK verificado");
    }

    private ProgressiveDownload progressive;

    private void download(Entry entry, String sourceUrl) throws IOException {
        File target = resolve(root, entry.path);
        File temp = new File(target.getPath() + ".descargando");
        File parent = target.getParentFile();
        // isDirectory is checked again after mkdirs fails, since another worker may create the
        // same folder at the same moment.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("No se puede crear " + entry.path);
        }
        IOException last = null;
        int busy = 0;
        for (int attempt = 0; attempt < 5; attempt++) {
            listener.check();
            HttpURLConnection connection = null;
            try {
                // An oversized partial is deleted; an exact-size partial is hashed and moved
                // without any network request if it matches. Otherwise its bytes are removed from
                // done before the partial is deleted.
                long offset = temp.exists() ? temp.length() : 0;
                if (offset > entry.size && !temp.delete()) {
                    throw new IOException("No se puede reiniciar " + entry.path);
                }
                offset = temp.exists() ? temp.length() : 0;
                if (offset == entry.size && temp.exists()) {
                    if (sha256(temp, listener).equals(entry.sha)) {
                        atomicMove(temp, target);
                        return;
                    }
                    done.addAndGet(-offset);
                    if (!temp.delete()) throw new IOException("No se puede eliminar descarga corrupta");
                    offset = 0;
                }
                connection = transport.open(sourceUrl);
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int response = connection.getResponseCode();
                // Servidor ocupado: espera sin gastar uno de los reintentos.
                if ((response == 503 || response == 429) && busy < BUSY_MAX_WAITS) {
                    busy++;
                    attempt--;
                    connection.disconnect();
                    sleep((long) (BUSY_WAIT_MS + Math.random() * BUSY_WAIT_MS));
                    continue;
                }
                // The server ignored Range and sends the whole file, so the resumed bytes leave
                // done, and offset 0 makes the output stream below truncate the partial.
                if (response == 200 && offset > 0) {
                    done.addAndGet(-offset);
                    offset = 0;
                    listener.log("Servidor no aceptó Range: reiniciando " + entry.path);
                }
                if (response != 200 && response != 206) {
                    throw new IOException("HTTP " + response + " al bajar " + entry.path);
                }
                if (response == 206) {
                    String range = connection.getHeaderField("Content-Range");
                    if (range == null || !range.matches("bytes " + offset + "-[0-9]+/" + entry.size)) {
                        throw new IOException("Content-Range inválido para " + entry.path);
                    }
                    listener.log("Range aceptado: " + entry.path + " desde " + offset);
                }
                String encoding = connection.getHeaderField("Content-Encoding");
                // Any encoding other than identity would make the byte count differ from the
                // manifest size, so the transfer is refused.
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new IOException("Compresión HTTP inesperada");
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temp, offset > 0)) {
                    byte[] buffer = new byte[1 << 15];
                    while (true) {
                        listener.check();
                        if (progressive != null) {
                            // Called before each read with the most bytes that read may take,
                            // which is never more than what is left of the file.
                            progressive.throttle(entry, (int) Math.min(buffer.length, entry.size - offset), listener);
                        }
                        int read = input.read(buffer);
                        if (read == -1) break;
                        if (offset + read > entry.size) {
                            throw new IOException("Archivo mayor que el manifiesto: " + entry.path);
                        }
                        output.write(buffer, 0, read);
                        offset += read;
                        done.addAndGet(read);
                        report("Descargando");
                    }
                    output.getFD().sync();
                }
                if (temp.length() != entry.size) throw new IOException("Descarga incompleta: " + entry.path);
                if (!sha256(temp, listener).equals(entry.sha)) {
                    // A corrupt file leaves progress and disk together, so the next attempt starts
                    // from zero with an accurate done count.
                    done.addAndGet(-temp.length());
                    if (!temp.delete()) throw new IOException("No se puede eliminar descarga corrupta");
                    throw new IOException("SHA-256 incorrecto: " + entry.path);
                }
                atomicMove(temp, target);
                return;
            } catch (IOException exception) {
                last = exception;
                // Clears the cached server so the next connection() probes again and can switch to
                // the mirror.
                forgetBase(); // el reintento vuelve a elegir servidor
                listener.check();
                listener.log("Reintento " + (attempt + 1) + "/5: " + exception.getMessage());
                // Backoff of 1, 2, 4 and 8 seconds between the five attempts; after the fifth
                // failure the last exception is thrown.
                if (attempt < 4) sleep(1000L << attempt);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw last;
    }

    public void createConfig() throws IOException {
        // An existing config.ini is left alone; update() calls this repeatedly, so the file is
        // written only once.
        if (!new File(root, "config.ini").exists()) pinServer(root);
    }

    /** clockOverride, si no es 0, reemplaza la hora del sistema. */
    static boolean freeDownload() {
        return (clockOverride != 0 ? clockOverride : System.currentTimeMillis()) < FREE_DOWNLOAD_UNTIL;
    }

    /**
     * Escribe en config.ini el servidor elegido, partiendo del config actual
     * o de la plantilla, y quita las claves de servidor repetidas.
     */
    public static void pinServer(File root) throws IOException {
        File config = resolve(root, "config.ini");
        File source = resolve(root, "config.ini.template");
        if (config.isFile()) source = config;
        String text = source.isFile()
            ? new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8) : "";
        String eol = text.contains("\r\n") ? "\r\n" : "\n";
        ServerChoice.Option choice = ServerChoice.option(ServerChoice.fromConfig(text));
        String primary = choice.id.equals(ServerChoice.AUTO)
            ? ServerChoice.autoHost() : choice.host;
        // En automático sin elección reciente se mantiene el host conocido del config.
        if (choice.id.equals(ServerChoice.AUTO) && !ServerChoice.autoFresh()) {
            String known = ServerChoice.knownHostIn(text);
            if (known != null) primary = known;
        }
        StringBuilder output = new StringBuilder();
        // Se quita el BOM y la sección de conexión se reconstruye completa.
        boolean wrote = false;
        for (String line : text.replace("\ufeff", "").split("\r?\n")) {
            String clean = line.trim();
            if (clean.startsWith("[") && clean.contains("]")
                && clean.substring(0, clean.indexOf(']') + 1).equalsIgnoreCase("[CONNECTION SETTINGS]")) {
                output.append("[CONNECTION SETTINGS]").append(eol);
                appendServer(output, eol, primary);
                wrote = true;
                continue;
            }
            // Takes the text before the first "=" or ":" as the key; a line like "serverport: 1"
            // is also removed.
            String key = clean.split("[=:]", 2)[0].trim();
            if (key.equalsIgnoreCase("ServerIP") || key.equalsIgnoreCase("ServerPort")
                || key.equalsIgnoreCase("ServerIPBackup") || key.equalsIgnoreCase("ServerPortBackup")) continue;
            output.append(line).append(eol);
        }
        if (!wrote) {
            output.append("[CONNECTION SETTINGS]").append(eol);
            appendServer(output, eol, primary);
        }
        // Editing the existing config goes through writeConfigIfChanged so an unchanged file is
        // not rewritten; a config built from the template or from nothing is always written.
        if (source == config) writeConfigIfChanged(config, text, output.toString());
        else writeAtomic(config, output.toString());
    }

    private static void appendServer(StringBuilder output, String eol, String primary) {
        output.append("ServerIP = ").append(primary).append(eol);
        output.append("ServerPort = ").append(GAME_PORT).append(eol);
        output.append("ServerIPBackup = ").append(GAME_HOST_BACKUP).append(eol);
        output.append("ServerPortBackup = ").append(GAME_PORT).append(eol);
    }

    /**
     * Deletes files recorded as installed but missing from the manifest's lower-cased key set.
     * Protected paths are skipped. A path with a symbolic link anywhere between it and the root is
     * skipped and keeps its record. Only regular files are deleted, never folders. Each other
     * record is dropped even when its file is already gone.
     */
    public void cleanup(Manifest manifest) throws IOException {
        var removing = new ArrayList<String>();
        synchronized (this) {
            Iterator<String> keys = records.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                if (!manifest.allPaths.contains(path)) removing.add(path);
            }
        }
        entries:
        for (String path : removing) {
            listener.check();
            JSONObject record = records.optJSONObject(path);
            // The record's stored spelling is used to find the file on disk; the key is only its
            // lower-cased form.
            String actual = record.optString("path", path);
            if (protectedPath(actual)) continue;
            validatePath(actual);
            Path local = new File(root, actual).toPath();
            Path current = local;
            while (current != null && !current.equals(root.toPath())) {
                if (Files.isSymbolicLink(current)) continue entries;
                current = current.getParent();
            }
            // Kept for its exception: a path whose canonical form leaves the root stops cleanup
            // before anything is deleted.
            resolve(root, actual);
            if (Files.isRegularFile(local, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(local);
                listener.log("Archivo administrado obsoleto eliminado: " + actual);
            }
            synchronized (this) {
                records.remove(path);
            }
        }
    }

    public static String formatMB(long bytes) {
        // Decimal megabytes with one digit: 1,500,000 bytes gives "1.5".
        return String.format(Locale.ROOT, "%.1f", bytes / 1_000_000.0);
    }

    /** Traduce las causas de red y de datos a mensajes para el jugador. */
    public static String userMessage(Throwable exception) {
        // Walks the cause chain and returns the message for the first known type. ConnectException
        // is tested before SocketException because it is a subclass of it. With no known cause the
        // exception's own message is used, or a generic one when that is null.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException) {
                return "No se pudo resolver el servidor. Revisa la conexión a Internet y vuelve a intentar.";
            }
            if (cause instanceof SocketTimeoutException) {
                return "El servidor tardó demasiado en responder. Vuelve a intentar.";
            }
            if (cause instanceof ConnectException) {
                return "No se pudo conectar con el servidor de actualizaciones. Vuelve a intentar.";
            }
            if (cause instanceof SocketException) {
                return "La conexión se interrumpió. Puedes reanudar la descarga.";
            }
            if (cause instanceof JSONException) return "El servidor devolvió datos inválidos.";
        }
        return exception.getMessage() == null
            ? "No se pudo completar la operación. Vuelve a intentar." : exception.getMessage();
    }
}
