/*
 * Runs UpdateCore, SignedMetadata and ProgressiveDownload against UpdateServer. Each test starts
 * that server on port 8081 over a fresh temporary folder and closes it afterwards. Content is
 * signed with SHA256withRSA using one 3072-bit key pair made once for the class, and fetch calls
 * are given its public key. manifest() writes each file under files/ in the served folder and
 * lists its path, size and SHA-256, so installs can be checked byte for byte. The listener keeps
 * every logged line, and its check() throws once a line contains stopOn, which lets a test halt a
 * run at a chosen log message.
 */
package com.pelbeno.mu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbeno.mu.stub.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** UpdateCore, SignedMetadata and ProgressiveDownload against the update server's stand-in. */
public class UpdateCoreTest {
    private static KeyPair keys;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * served is the server's root, where serve() and manifest() put content; game is the folder
     * the code under test installs into.
     */
    private File served, game;
    private UpdateServer server;
    /**
     * log() fills this list and check() scans it, both under a lock on the list; together with the
     * volatile stopOn, this lets the listener be called from threads other than the test's.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Null means check() never stops a run.
     */
    private volatile String stopOn;

    private final UpdateCore.Listener listener = new UpdateCore.Listener() {
        @Override public void progress(String stage, long done, long total, int files, int count) {}
        @Override public void log(String text) { synchronized (log) { log.add(text); } }
        // Every call rescans all lines logged so far, so once a matching line is logged every
        // later check fails with "parado", and tests assert that message to show the run stopped
        // there.
        @Override public void check() throws IOException {
            synchronized (log) {
                for (String line : log) if (stopOn != null && line.contains(stopOn)) throw new IOException("parado");
            }
        }
    };

    @BeforeClass public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        keys = generator.generateKeyPair();
    }

    @Before public void start() throws Exception {
        served = folder.newFolder("servidor");
        game = folder.newFolder("game");
        // The stop() method closes this server after each test, so the next test can bind port
        // 8081 again.
        server = new UpdateServer(served.toPath(), 8081);
    }

    @After public void stop() {
        server.close();
    }

    private void serve(String path, byte[] content) throws IOException {
        File file = new File(served, path);
        // Creates folders such as files/Data/Local before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static byte[] sign(byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        return signer.sign();
    }

    /** Serves each file under files/ and returns the manifest that lists them. */
    private UpdateCore.Manifest manifest(String version, Map<String, String> files) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> file : files.entrySet()) {
            byte[] bytes = file.getValue().getBytes(StandardCharsets.UTF_8);
            serve("files/" + file.getKey(), bytes);
            // The hash comes from the file just written, so the entry matches the served bytes
            // until a test overwrites them, as wrongShaIsRefused does.
            list.put(new JSONObject().put("path", file.getKey()).put("size", bytes.length)
                .put("sha256", UpdateCore.sha256(new File(served, "files/" + file.getKey()))));
        }
        return new UpdateCore.Manifest(new JSONObject().put("version", version).put("files", list).toString());
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(game, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test public void signedMetadataPassesOnlyWithItsSignature() throws Exception {
        // The served text ends in a newline that fetch is expected to drop.
        byte[] manifest = "{\"version\":\"1.2\"}\n".getBytes(StandardCharsets.UTF_8);
        serve("manifest.json", manifest);
        serve("manifest.json.sig", sign(manifest));
        assertEquals("{\"version\":\"1.2\"}",
            SignedMetadata.fetch("manifest.json", false, UpdateCore::connection, keys.getPublic()));
        // Nothing is served at this path, and with true as the second argument the test expects
        // null instead of an error.
        assertNull(SignedMetadata.fetch("android/version.json", true, UpdateCore::connection, keys.getPublic()));

        byte[] changed = manifest.clone();
        // Flipping the low bit of one byte leaves the old signature covering different bytes, so
        // fetch must throw.
        changed[3] ^= 1;
        serve("manifest.json", changed);
        IOException bad = assertThrows(IOException.class,
            () -> SignedMetadata.fetch("manifest.json", false, UpdateCore::connection, keys.getPublic()));
        assertEquals("Firma inválida o ausente de manifest.json. No se modificaron los datos del juego.", bad.getMessage());
        // The two-argument form, given neither a connection nor a key, must also refuse the
        // changed file.
        assertThrows(IOException.class, () -> SignedMetadata.fetch("manifest.json", false));

        // A 3072-bit RSA signature is 384 bytes; copyOf cuts the correct signature of changed to
        // 256 bytes, and that must be refused too.
        serve("manifest.json.sig", Arrays.copyOf(sign(changed), 256));
        assertThrows(IOException.class,
            () -> SignedMetadata.fetch("manifest.json", false, UpdateCore::connection, keys.getPublic()));
        // Without a .sig file the message says absent rather than invalid.
        new File(served, "manifest.json.sig").delete();
        IOException missing = assertThrows(IOException.class,
            () -> SignedMetadata.fetch("manifest.json", false, UpdateCore::connection, keys.getPublic()));
        assertTrue(missing.getMessage().startsWith("Firma ausente o no disponible de manifest.json"));

        // No version.txt.sig is served, yet fetch returns the value with the BOM, the spaces and
        // the newline stripped.
        serve("version.txt", "\ufeff 1.3 \n".getBytes(StandardCharsets.UTF_8));
        assertEquals("1.3", SignedMetadata.fetch("version.txt", false, UpdateCore::connection, keys.getPublic()));
    }

    @Test public void manifestRefusesRollbackAndMismatch() throws Exception {
        String json = manifestJson("1.2");
        // The manifest's version must equal the first argument and be no older than the third and
        // fourth; 1.2 passes against 1.2 and 1.1.
        assertEquals("1.2", SignedMetadata.manifest("1.2", json, "1.2", "1.1").version);
        IOException rollback = assertThrows(IOException.class, () -> SignedMetadata.manifest("1.2", json, "1.3", ""));
        assertTrue(rollback.getMessage().startsWith("Actualización rechazada"));
        // 1.10 counts as newer than 1.2, so versions are expected to compare part by part as
        // numbers, not as text.
        assertThrows(IOException.class, () -> SignedMetadata.manifest("1.2", json, "", "1.10"));
        // The manifest says 1.2 but 1.3 is expected.
        IOException mismatch = assertThrows(IOException.class, () -> SignedMetadata.manifest("1.3", json, "", ""));
        assertTrue(mismatch.getMessage().contains("manifiesto y versión no coinciden"));
    }

    private static String manifestJson(String version) throws Exception {
        return new JSONObject().put("version", version).put("files", new JSONArray().put(new JSONObject()
            .put("path", "Data/a.bmd").put("size", 1).put("sha256", "a".repeat(64)))).toString();
    }

    @Test public void updateInstallsResumesPinsConfigAndCleansUp() throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        // 15 ASCII characters repeated 5000 times give 75,000 bytes.
        files.put("Data/Local/texto.bmd", "texto esencial ".repeat(5000));
        files.put("Data/World2/mapa.att", "mapa dos");
        files.put("Data/Viejo.bmd", "obsoleto");
        files.put("config.ini.template", "[Juego]\r\nIdioma=es\r\n[CONNECTION SETTINGS]\r\nServerIP=1.2.3.4\r\n");
        files.put("Launcher.exe", "windows");
        UpdateCore.Manifest first = manifest("1.0", files);
        File partial = new File(game, "Data/Local/texto.bmd.descargando");
        partial.getParentFile().mkdirs();
        // The first 30,000 bytes sit in the .descargando file, so the update should resume from
        // byte 30000, which the log line checked below records.
        Files.write(partial.toPath(), files.get("Data/Local/texto.bmd").substring(0, 30000).getBytes(StandardCharsets.UTF_8));

        new UpdateCore(game, listener).update(first, false);

        assertEquals(files.get("Data/Local/texto.bmd"), read("Data/Local/texto.bmd"));
        assertFalse(partial.exists());
        assertTrue(log.contains("Range aceptado: Data/Local/texto.bmd desde 30000"));
        assertEquals("mapa dos", read("Data/World2/mapa.att"));
        // Launcher.exe is listed in the manifest, but the test expects it not to be installed.
        assertFalse(new File(game, "Launcher.exe").exists());
        assertEquals("[Juego]\r\nIdioma=es\r\n[CONNECTION SETTINGS]\r\nServerIP = play.launcher.example\r\n"
            + "ServerPort = 44406\r\nServerIPBackup = backup.game.example\r\nServerPortBackup = 44406\r\n",
            read("config.ini"));
        assertEquals("1.0", SignedMetadata.installedVersion(game));
        // esencial.ok holds the version, and mapas-listos.txt lists map 2, the number in
        // Data/World2.
        assertEquals("1.0", read("descarga/esencial.ok"));
        assertEquals("2\n", read("descarga/mapas-listos.txt"));
        assertFalse(new File(game, "descarga/progresivo").exists());

        // The 1.1 manifest drops Viejo.bmd and changes the map, so the update must delete the one
        // and replace the other.
        files.remove("Data/Viejo.bmd");
        files.put("Data/World2/mapa.att", "mapa 2.0");
        new UpdateCore(game, listener).update(manifest("1.1", files), false);
        assertFalse(new File(game, "Data/Viejo.bmd").exists());
        assertEquals("mapa 2.0", read("Data/World2/mapa.att"));
        assertTrue(read("instalado.json").contains("\"version\":\"1.1\""));
        // Going back from 1.1 to 1.0 must be refused.
        assertThrows(IOException.class, () -> new UpdateCore(game, listener).update(first, false));
    }

    @Test public void repairRehashesWhatAPlainUpdateTrusts() throws Exception {
        Map<String, String> files = Map.of("Data/Local/a.bmd", "original");
        UpdateCore.Manifest manifest = manifest("1.0", files);
        new UpdateCore(game, listener).update(manifest, false);
        File local = new File(game, "Data/Local/a.bmd");
        long recorded = local.lastModified();
        Files.write(local.toPath(), "dañado!".getBytes(StandardCharsets.UTF_8));
        // Both texts are 8 bytes in UTF-8, because ñ takes two. With the old modification time
        // restored, the file looks unchanged by size and time.
        local.setLastModified(recorded);

        // A plain update keeps the damaged file; only a repair (true) rehashes it and downloads
        // the original again.
        new UpdateCore(game, listener).update(manifest, false);
        assertEquals("dañado!", read("Data/Local/a.bmd"));
        new UpdateCore(game, listener).update(manifest, true);
        assertEquals("original", read("Data/Local/a.bmd"));
    }

    @Test public void wrongShaIsRefused() throws Exception {
        UpdateCore.Manifest manifest = manifest("1.0", Map.of("Data/Local/a.bmd", "correcto"));
        // Overwriting the served file after the manifest was built makes its SHA-256 differ from
        // the listed one.
        serve("files/Data/Local/a.bmd", "cambiado".getBytes(StandardCharsets.UTF_8));
        stopOn = "SHA-256 incorrecto: Data/Local/a.bmd";
        assertEquals("parado", assertThrows(IOException.class,
            () -> new UpdateCore(game, listener).update(manifest, false)).getMessage());
        // Neither the file nor its partial remains, and no version is recorded.
        assertFalse(new File(game, "Data/Local/a.bmd").exists());
        assertFalse(new File(game, "Data/Local/a.bmd.descargando").exists());
        assertEquals("", SignedMetadata.installedVersion(game));
    }

    @Test public void apkResumesAndIsCheckedBySha() throws Exception {
        // 7 characters × 20,000 give 140,000 bytes, and the first 50,000 are left as a partial to
        // resume from.
        byte[] apk = "PK apk ".repeat(20000).getBytes(StandardCharsets.UTF_8);
        serve("android/mu-2.apk", apk);
        String sha = UpdateCore.sha256(new File(served, "android/mu-2.apk"));
        File dir = folder.newFolder("apk");
        Files.write(new File(dir, "PelbeNo.apk.descargando").toPath(), Arrays.copyOf(apk, 50000));

        new UpdateCore(dir, listener).downloadApk(new UpdateCore.Entry("PelbeNo.apk", sha, apk.length), "android/mu-2.apk");
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "PelbeNo.apk").toPath()));

        stopOn = "SHA-256 incorrecto";
        // A hash made of 64 'b' characters can't match, so the run is stopped at the mismatch log
        // and Otra.apk must not appear.
        assertEquals("parado", assertThrows(IOException.class, () -> new UpdateCore(dir, listener)
            .downloadApk(new UpdateCore.Entry("Otra.apk", "b".repeat(64), apk.length), "android/mu-2.apk")).getMessage());
        assertFalse(new File(dir, "Otra.apk").exists());
    }

    @Test public void progressiveOrderPutsEssentialsThenRequestedMapsFirst() throws Exception {
        UpdateCore.Entry sound = new UpdateCore.Entry("Data/Sound/a.wav", "a".repeat(64), 1);
        UpdateCore.Entry world5 = new UpdateCore.Entry("Data/World5/a.att", "a".repeat(64), 1);
        UpdateCore.Entry object7 = new UpdateCore.Entry("Data/Object7/a.bmd", "a".repeat(64), 1);
        UpdateCore.Entry essential = new UpdateCore.Entry("Data/Local/a.bmd", "a".repeat(64), 1);
        ProgressiveDownload plan = new ProgressiveDownload(game, List.of(sound, world5, object7, essential), "2.0");
        // pending is filled directly, so take() can be driven without downloading.
        plan.pending.addAll(List.of(sound, world5, object7, essential));
        plan.begin(true);
        assertTrue(new File(game, "descarga/progresivo").exists());

        // The essential entry comes first even though it is listed last, and nothing else is
        // handed out until it is verified.
        assertEquals(essential, plan.take(false));
        assertNull("nada más hasta tener lo esencial", plan.take(false));
        plan.verified(essential);
        plan.publishReady();
        assertEquals("2.0", read("descarga/esencial.ok"));

        // The request file holds a BOM, a line that is not a number and map 7 twice; tick() reads
        // it.
        Files.write(new File(game, "descarga/pedido.txt").toPath(), "\ufeffx\n7\n7\n".getBytes(StandardCharsets.UTF_8));
        plan.tick();
        // Data/Object7 counts as map 7, so take(true) hands it out. After that take(true) gets
        // nothing, because the last thread is kept for requested maps, while take(false) gives the
        // rest in list order.
        assertEquals(object7, plan.take(true));
        assertNull("el último hilo queda para mapas pedidos", plan.take(true));
        assertEquals(sound, plan.take(false));
        assertEquals(world5, plan.take(false));
        plan.verified(object7);
        plan.publishReady();
        assertEquals("7\n", read("descarga/mapas-listos.txt"));
        assertTrue(read("descarga/estado.json").contains("\"mapa\":7"));

        ProgressiveDownload.setGameOpen(true);
        try {
            long started = System.nanoTime();
            // With the game open, 40 chunks of 32 KiB (1.25 MiB) are timed for an essential entry,
            // then the same for a sound file.
            for (int i = 0; i < 40; i++) plan.throttle(essential, 1 << 15, listener);
            long essentials = System.nanoTime() - started;
            for (int i = 0; i < 40; i++) plan.throttle(sound, 1 << 15, listener);
            // At 3 MiB/s, 1.25 MiB takes about 0.42 s. The test asks for more than 0.3 s plus four
            // times the essentials' time, so essentials must pass much faster.
            assertTrue("1.25 MiB de fondo a 3 MiB/s", System.nanoTime() - started > 300_000_000L + essentials * 4);
        } finally {
            // The flag is static, so it is reset even when the check fails, and later tests run
            // unthrottled.
            ProgressiveDownload.setGameOpen(false);
        }
    }
}
