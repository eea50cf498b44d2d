/*
 * Runs either a game-data update or an app update on one background thread inside a foreground
 * service, and reports progress as a Status snapshot. onStartCommand builds a fresh Status, goes
 * foreground and starts runUpdate. runUpdate branches on the intent action: "apk" fetches signed
 * app metadata, probes the APK size with HEAD, downloads the file and checks the archive's
 * identity and signer; any other start authenticates the server version and manifest and runs
 * UpdateCore.update. Progress flows from the listener into onProgress and then publish, which
 * copies the Status into static memory, two JSON files and the notification. A pause intent, a
 * timeout or destruction sets a flag that the listener's check() turns into an IOException inside
 * the worker.
 */
package com.pelbeno.mu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

public final class UpdateService extends Service {
    private static final String TAG = "MUActualizador";
    public static final String CHANNEL = "actualizaciones";
    public static final String PAUSE = "pausa";
    public static final String APK = "apk";

    /**
     * Written from the main thread (pause, timeout, destroy) and polled by the worker through
     * check(), hence volatile. cancelReason becomes that exception's message, so onTimeout
     * replaces it before setting the flag.
     */
    private volatile boolean cancelled;
    private volatile String cancelReason = "Descarga pausada. Puedes reanudarla.";
    private Thread worker;
    private Status status;
    /**
     * sampleTime and sampleBytes mark the start of the current speed window; lastPublish and
     * lastDiagnostic throttle file writes and log lines in publish.
     */
    private long sampleTime, sampleBytes, lastPublish, lastDiagnostic;
    private String sampleStage = "", diagnosticStage = "";
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    /**
     * Process-wide copy of the last published Status, which read() prefers over the file. running
     * stays true from onStartCommand until the end of runUpdate's finally block.
     */
    private static volatile Status latest;
    private static volatile boolean running;
    /**
     * These are set by checkVersion and after a successful game update, and essentialReady passes
     * them to SignedMetadata.canPlay; until then they keep their initial values.
     */
    private static volatile String authenticatedInstalled = "";
    private static volatile String authenticatedVersion = "";
    /**
     * Rejects a server version that would roll back either the version found in the game directory
     * or the last accepted version, and only then records both values; it returns the server
     * string unchanged and is synchronized on the class so concurrent calls don't interleave their
     * writes.
     */
    static synchronized String checkVersion(Context c, String server) throws IOException {
        String installedVersion = SignedMetadata.installedVersion(gameDir(c));
        SignedMetadata.rejectRollback(server, installedVersion);
        SignedMetadata.rejectRollback(server, acceptedVersion(c));
        authenticatedInstalled = installedVersion;
        authenticatedVersion = server;
        return server;
    }
    /**
     * Holds the version that runUpdate wrote after authentication, trimmed of its trailing
     * newline, or an empty string if the file doesn't exist.
     */
    static String acceptedVersion(Context c) throws IOException {
        File f = new File(c.getFilesDir(), "version-aceptada.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    /**
     * Throws instead of returning a path when external storage is unavailable, so essentialReady
     * treats that case as not ready.
     */
    public static File gameDir(Context c) throws IOException {
        File external = c.getExternalFilesDir(null);
        if (external == null) throw new IOException("Almacenamiento del juego no disponible");
        return new File(external, "game");
    }

    /**
     * Uses the in-memory snapshot when one exists and otherwise the saved file; any failure,
     * including a missing or corrupt file, falls back to a default idle Status.
     */
    public static Status read(Context c) {
        Status s;
        try {
            Status memoryStatus = latest;
            JSONObject json = memoryStatus != null ? memoryStatus.json() :
                    new JSONObject(new String(Files.readAllBytes(new File(c.getFilesDir(), "actualizacion.json").toPath()),
                    StandardCharsets.UTF_8));
            s = Status.parse(json);
        } catch (Exception e) { s = new Status(); }
        // A saved busy status with no running worker means the process ended mid-download, so it
        // is shown as paused with zero speed.
        if (s.busy && !running) {
            s.busy = false;
            s.phase = "paused";
            s.stage = "Descarga interrumpida. Pulsa REANUDAR DESCARGA.";
            s.speed = 0;
        }
        // ready is always recomputed from disk rather than taken from the snapshot.
        s.ready = essentialReady(c);
        return s;
    }

    public static boolean essentialReady(Context c) {
        try { return SignedMetadata.canPlay(gameDir(c), authenticatedInstalled, authenticatedVersion); } catch (IOException e) { return false; }
    }

    /**
     * Counts a network as paid if it is cellular or lacks the not-metered capability; with no
     * active network it returns false, and online() then also returns false, so check() reports
     * the missing connection first.
     */
    public static boolean mobile(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }
    public static boolean online(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override public void onCreate() {
        super.onCreate();
        BuildVariant.initialize(this);
        // Created before any notification is posted on this channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Descarga de MU", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Progreso de datos del juego y de la aplicación");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Pause only sets the flag; the worker notices at its next check() and ends with phase
        // "paused". With no worker yet, the service stops at once.
        if (intent != null && PAUSE.equals(intent.getAction())) {
            cancelled = true;
            if (worker == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A start while a worker is alive is ignored, including its extras, so only one update
        // runs at a time.
        if (worker != null && worker.isAlive()) return START_REDELIVER_INTENT;
        status = new Status();
        status.busy = true;
        status.phase = "running";
        status.stage = "Consultando manifiesto";
        status.repair = intent != null && intent.getBooleanExtra("repair", false);
        status.allowMobile = intent != null && intent.getBooleanExtra("allowMobile", false);
        // The caller's requestId is echoed in every published Status.
        status.requestId = intent != null ? intent.getLongExtra("requestId", 0) : 0;
        cancelled = false;
        // Set before the first publish so that read() doesn't report this busy status as
        // interrupted.
        running = true;
        // Notification id 10 is reused by publish and the finally block, so all of them update
        // this same notification.
        startForeground(10, notification());
        publish(true);
        worker = new Thread(() -> runUpdate(intent), "MU-coordinador");
        worker.start();
        return START_REDELIVER_INTENT;
    }

    private void acquireLocks() {
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MU:descarga");
        wake.setReferenceCounted(false);
        // The wake lock times out by itself after about six hours if releaseLocks is never
        // reached; because it isn't reference-counted, one release frees it.
        wake.acquire(21_660_000L);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MU:WiFi");
            wifi.setReferenceCounted(false);
            wifi.acquire();
        }
    }

    /**
     * The isHeld checks let this run from both onTimeout and the worker's finally block without
     * releasing twice.
     */
    private void releaseLocks() {
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
    }

    private void runUpdate(Intent request) {
        try {
            acquireLocks();
            UpdateCore.Listener listener = new UpdateCore.Listener() {
                @Override public void progress(String stage, long done, long total, int files, int count) {
                    onProgress(stage, done, total, files, count);
                }
                @Override public void log(String message) { Diagnostics.log(UpdateService.this, message); }
                // Order matters: cancellation is tested first, so a pause reports cancelReason
                // rather than a network error; then connectivity, then the metered-network rule
                // unless mobile data was allowed.
                @Override public void check() throws IOException {
                    if (cancelled || Thread.currentThread().isInterrupted())
                        throw new IOException(cancelReason);
                    if (!online(UpdateService.this))
                        throw new IOException("Sin conexión a Internet. Conecta Wi-Fi y reanuda la descarga.");
                    if (!status.allowMobile && mobile(UpdateService.this))
                        throw new IOException("Red de pago o datos móviles detectados. Confirma para reanudar.");
                }
            };
            // Fails before any network request if the service is already paused, offline or on a
            // disallowed network.
            listener.check();
            if (request != null && APK.equals(request.getAction())) {
                status.stage = "Descargando aplicación";
                publish(true);
                JSONObject apk = new JSONObject(SignedMetadata.fetch("android/version.json", false));
                int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                SignedMetadata.validateApk(apk, current);
                // Equal or older versions are refused, so the download is always an upgrade;
                // verifyApk checks this again against the real archive.
                if (apk.getInt("versionCode") <= current) throw new IOException("La aplicación ya tiene esta versión o una más reciente");
                String relative = apk.getString("apk");
                UpdateCore.validatePath(relative);
                if (!relative.startsWith("android/") || !relative.endsWith(".apk"))
                    throw new IOException("Ruta APK inválida");
                // Ask for the APK size with HEAD, alternating between the main host and the mirror.
                long remoteSize = -1;
                IOException remoteFailure = null;
                // Up to four attempts that alternate hosts: attempts 0 and 2 use the main host, 1
                // and 3 the mirror. The loop stops once a positive length arrives, and an absent
                // Content-Length reads as -1, which counts as a failure.
                for (int attempt = 0; attempt < 4 && remoteSize <= 0; attempt++) {
                    listener.check();
                    UpdateCore.preferMirror(attempt % 2 == 1);
                    HttpURLConnection h = null;
                    try {
                        h = UpdateCore.connection(relative);
                        h.setConnectTimeout(15_000); h.setReadTimeout(15_000);
                        h.setRequestMethod("HEAD");
                        int code = h.getResponseCode();
                        if (code != 200) throw new IOException("HTTP " + code + " al consultar el APK (" + UpdateCore.activeHost() + ")");
                        remoteSize = h.getContentLengthLong();
                        if (remoteSize <= 0) throw new IOException("Tamaño del APK desconocido");
                    } catch (IOException e) {
                        remoteFailure = e;
                        Diagnostics.log(this, "HEAD del APK, intento " + (attempt + 1) + ": " + e);
                        // attempt + 2 names the next attempt; for example, after index 0 fails the
                        // stage reads "intento 2".
                        status.stage = "Consultando el APK · intento " + (attempt + 2);
                        publish(true);
                    } finally {
                        if (h != null) h.disconnect();
                    }
                }
                // Clears the mirror preference before the download, whichever attempt succeeded.
                UpdateCore.preferMirror(false);
                if (remoteSize <= 0) throw new IOException("No se pudo consultar el APK en el servidor: " +
                        (remoteFailure == null ? "sin respuesta" : UpdateCore.userMessage(remoteFailure)), remoteFailure);
                // The file lands in cache/apk/PelbeNo.apk, the same path verifyApk reads; the
                // expected hash comes from the signed metadata and the size from HEAD.
                UpdateCore core = new UpdateCore(new File(getCacheDir(), APK), listener);
                core.downloadApk(new UpdateCore.Entry("PelbeNo.apk", apk.getString("sha256"), remoteSize), relative);
                verifyApk(new File(new File(getCacheDir(), APK), "PelbeNo.apk"), apk.getInt("versionCode"));
                status.apkReady = true;
                status.stage = "Aplicación descargada. Pulsa INSTALAR APK.";
            } else {
                // Version and manifest are fetched separately and trusted only after
                // SignedMetadata.manifest checks them against the installed and previously
                // accepted versions.
                String version = SignedMetadata.fetch("version.txt", false);
                String manifest = SignedMetadata.fetch("manifest.json", false);
                File dir = gameDir(this);
                UpdateCore.Manifest trusted = SignedMetadata.manifest(version, manifest,
                        SignedMetadata.installedVersion(dir), acceptedVersion(this));
                version = trusted.version;
                checkVersion(this, version);
                // The accepted version is stored before the download starts, so a later run
                // rejects any older server version even if this download is interrupted.
                UpdateCore.writeAtomic(new File(getFilesDir(), "version-aceptada.txt"), version + "\n");
                status.server = version;
                publish(true);
                Diagnostics.log(this, "Versión autenticada: " + version + "; archivos Android: " + trusted.files.size());
                UpdateCore core = new UpdateCore(dir, listener);
                core.update(trusted, status.repair);
                // Only after update returns does the installed value become this version, which
                // essentialReady then passes to canPlay.
                authenticatedInstalled = version;
                status.ready = true;
                status.stage = "Listo para jugar";
            }
            status.phase = "complete";
        } catch (Exception e) {
            status.error = UpdateCore.userMessage(e);
            status.phase = cancelled ? "paused" : "error";
            status.stage = status.error;
            Log.e(TAG, "Actualización detenida: " + status.error, e);
            Diagnostics.log(this, "Actualización detenida: " + status.error);
        } finally {
            status.busy = false;
            status.speed = 0;
            publish(true);
            // Cleared after the final publish, so read() never pairs a stale busy status with no
            // running worker and shows a finished run as interrupted.
            running = false;
            releaseLocks();
            // Detaches rather than removes the notification, then reposts it without the ongoing
            // flag because busy is now false, so the final state stays visible after the service
            // stops.
            stopForeground(STOP_FOREGROUND_DETACH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(10, notification());
            stopSelf();
        }
    }

    /**
     * Reads the downloaded archive's package info and compares it with the installed app. It
     * requires the same package name, a versionCode exactly equal to the signed metadata's value
     * and newer than the installed one, and an identical signer array. On API 28 and later it uses
     * signingInfo's content signers, and on older versions the legacy signatures field.
     * Arrays.equals compares element by element, so signer order matters too.
     */
    private void verifyApk(File apk, int minimumVersion) throws Exception {
        PackageManager pm = getPackageManager();
        int flagGroup = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flagGroup);
        PackageInfo installed = pm.getPackageInfo(getPackageName(), flagGroup);
        if (candidate == null || !getPackageName().equals(candidate.packageName) ||
                candidate.versionCode != minimumVersion || minimumVersion <= installed.versionCode)
            throw new IOException("Identidad o versión APK incorrecta");
        Signature[] a = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        Signature[] b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                installed.signingInfo.getApkContentsSigners() : installed.signatures;
        if (!Arrays.equals(a, b)) throw new IOException("El APK no está firmado con la llave de esta aplicación");
    }

    /**
     * Speed is bytes per second over windows of at least one second, and a new stage or a drop in
     * bytes restarts the window at 0. Example: a window starts at 3,000,000 bytes, and 1,250 ms
     * later 5,000,000 bytes are done, giving 2,000,000 × 1000 / 1250 = 1,600,000 B/s. Like
     * publish, it is synchronized on the service, so Status and the sampling fields change under
     * one lock.
     */
    private synchronized void onProgress(String stage, long done, long total, int files, int count) {
        long now = SystemClock.elapsedRealtime();
        if (!stage.equals(sampleStage) || done < sampleBytes) {
            sampleStage = stage; sampleTime = now; sampleBytes = done; status.speed = 0;
        }
        if (now - sampleTime >= 1000) {
            status.speed = (done - sampleBytes) * 1000.0 / (now - sampleTime);
            sampleTime = now; sampleBytes = done;
        }
        status.stage = stage; status.done = done; status.total = total;
        status.files = files; status.count = count; publish(false);
    }

    private synchronized void publish(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Unforced calls are throttled to one per second, and forced ones always go through.
        if (!force && now - lastPublish < 1000) return;
        status.ready = essentialReady(this);
        lastPublish = now;
        // The JSON round trip hands read() a separate copy instead of the worker's live Status.
        latest = Status.parse(status.json());
        try { UpdateCore.writeAtomic(new File(getFilesDir(), "actualizacion.json"), status.json().toString()); }
        catch (IOException e) { Log.w(TAG, "No se pudo guardar el progreso", e); }
        File pub = getExternalFilesDir(null);
        if (pub != null) {
            // A second copy goes under the external files directory, which is skipped when that
            // storage is unavailable.
            try { UpdateCore.writeAtomic(new File(pub, "progreso.json"), status.json().toString()); }
            catch (IOException e) { Log.w(TAG, "No se pudo guardar el diagnóstico de progreso", e); }
        }
        // Writes a log line when the stage text changes, on forced calls, or at least every 30
        // seconds.
        if (force || !diagnosticStage.equals(status.stage) || now - lastDiagnostic > 30_000) {
            diagnosticStage = status.stage; lastDiagnostic = now;
            Diagnostics.log(this, status.stage + "; bytes=" + status.done + "/" + status.total +
                    "; archivos=" + status.files + "/" + status.count);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(10, notification());
    }

    private Notification notification() {
        Intent intent = new Intent(this, LauncherActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle("MU Rise of Ascendancy")
                .setContentText(status.stage + (status.total > 0 ?
                        " · " + UpdateCore.formatMB(status.done) + " / " + UpdateCore.formatMB(status.total) + " MB" : ""))
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true).setOngoing(status.busy);
        if (status.busy) {
            // The progress bar is scaled to 1000: 250 MB done of 1000 MB gives 250. When the total
            // is 0 the bar is indeterminate, which also avoids dividing by zero.
            b.setProgress(1000, status.total == 0 ? 0 : (int) Math.min(1000, status.done * 1000 / status.total), status.total == 0);
            PendingIntent pause = PendingIntent.getService(this, 1,
                    new Intent(this, UpdateService.class).setAction(PAUSE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, "Pausar", pause).build());
        }
        return b.build();
    }

    /**
     * Called by Android when the foreground-service time limit is reached. It sets the timeout
     * message before the flag, so the worker's next check() throws with that text. It then marks
     * the status paused and not ready, removes the notification and stops.
     */
    @Override public void onTimeout(int startId, int type) {
        cancelReason = "Android alcanzó el límite de descarga en segundo plano. Abre la app para reanudar.";
        cancelled = true;
        if (status != null) { status.phase = "paused"; status.busy = false; status.ready = false;
            status.stage = cancelReason; publish(true); }
        releaseLocks(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    @Override public void onDestroy() {
        // Makes a worker that is still running stop at its next check().
        cancelled = true;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A mutable snapshot whose json() and parse() use the same keys, so a field added to one must
     * be added to the other. parse() uses opt getters, so missing keys fall back to the defaults:
     * "idle", "Preparado", empty strings, zero or false.
     */
    public static final class Status {
        public String phase = "idle", stage = "Preparado", server = "", error = "";
        public long done, total, requestId; public double speed;
        public int files, count;
        public boolean busy, ready, apkReady, repair, allowMobile;

        JSONObject json() {
            return new Json().put("phase", phase).put("stage", stage).put("server", server).put("error", error)
                    .put("done", done).put("total", total).put("speed", speed).put("files", files).put("count", count)
                    .put("busy", busy).put("ready", ready).put("apkReady", apkReady)
                    .put("repair", repair).put("allowMobile", allowMobile).put("requestId", requestId);
        }

        static Status parse(JSONObject object) {
            Status s = new Status();
            s.phase = object.optString("phase", "idle"); s.stage = object.optString("stage", "Preparado");
            s.server = object.optString("server"); s.error = object.optString("error");
            s.done = object.optLong("done"); s.total = object.optLong("total");
            s.speed = object.optDouble("speed", 0); s.files = object.optInt("files");
            s.count = object.optInt("count"); s.busy = object.optBoolean("busy");
            s.ready = object.optBoolean("ready"); s.apkReady = object.optBoolean("apkReady");
            s.repair = object.optBoolean("repair"); s.allowMobile = object.optBoolean("allowMobile");
            s.requestId = object.optLong("requestId");
            return s;
        }
    }
}
