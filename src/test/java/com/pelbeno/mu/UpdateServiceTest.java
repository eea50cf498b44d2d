/*
 * Runs UpdateService under Robolectric as the launcher starts it, against UpdateServer on port
 * 8081 serving a temporary folder. start() serves version 1.3, a manifest with no files whose .sig
 * is 384 'x' characters, and android/version.json with no signature, so no run can get past a
 * signature check. Each test starts the service, waits for the MU-coordinador worker thread and
 * reads the stored status through UpdateService.read.
 */
package com.pelbeno.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.pelbeno.mu.stub.UpdateServer;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** UpdateService as the launcher starts it, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File served;
    private UpdateServer server;

    @Before public void start() throws Exception {
        served = folder.getRoot();
        server = new UpdateServer(served.toPath(), 8081);
        Device.wifi(app, false);
        Device.write(new File(served, "version.txt"), "1.3\n");
        Device.write(new File(served, "manifest.json"), "{\"version\":\"1.3\",\"files\":[]}");
        // 384 bytes is the length of a 3072-bit RSA signature, but these bytes sign nothing, so
        // the manifest fails verification.
        Device.write(new File(served, "manifest.json.sig"), "x".repeat(384));
        Device.write(new File(served, "android/version.json"), "{\"versionCode\":2}");
    }

    @After public void stop() {
        server.close();
    }

    private UpdateService.Status run(Intent intent) throws Exception {
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create();
        service.startCommand(0, 1);
        return finish();
    }

    /** Waits for the worker to end, so no test reads a run that is still finishing. */
    private UpdateService.Status finish() throws Exception {
        // Joins each thread with the worker's name for up to 10 s, so the status read afterwards
        // is the run's final one.
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (worker.getName().equals("MU-coordinador")) worker.join(10_000);
        return UpdateService.read(app);
    }

    @Test public void updateReadsTheVersionThenStopsAtTheManifestSignature() throws Exception {
        // The requestId extra, 7, is expected back unchanged in the status.
        UpdateService.Status status = run(new Intent(app, UpdateService.class).putExtra("requestId", 7L));
        assertEquals("error", status.phase);
        assertEquals("Firma inválida o ausente de manifest.json. No se modificaron los datos del juego.", status.stage);
        assertEquals(7L, status.requestId);
        assertFalse(new File(UpdateService.gameDir(app), "instalado.json").exists());
        assertTrue(Device.read(Diagnostics.file(app)).contains("Actualización detenida: Firma inválida"));
    }

    @Test public void apkActionStopsAtTheVersionSignature() throws Exception {
        // The APK action reads android/version.json, which has no .sig, so it stops as absent
        // rather than invalid, and no APK is ready.
        UpdateService.Status status = run(new Intent(app, UpdateService.class).setAction(UpdateService.APK));
        assertEquals("error", status.phase);
        assertTrue(status.stage, status.stage.startsWith("Firma ausente o no disponible de android/version.json"));
        assertFalse(status.apkReady);
    }

    @Test public void pauseStopsARunningWorker() throws Exception {
        // A request whose headers never end holds the stand-in's only handler thread, so the
        // worker waits on the server while the pause arrives.
        try (Socket hold = new Socket("127.0.0.1", 8081)) {
            OutputStream out = hold.getOutputStream();
            out.write("GET /full/s6/version.txt HTTP/1.1\r\nHost: x\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Gives the server time to take the held request before the service sends its own.
            Thread.sleep(200);
            ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                new Intent(app, UpdateService.class)).create();
            service.startCommand(0, 1);
            // The worker is blocked on the server, so the status is still busy right after the
            // start command.
            assertTrue(UpdateService.read(app).busy);
            // Notification 10 is the progress notification, and its first action is the pause
            // button.
            Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10);
            assertEquals("Pausar", progress.actions[0].title);
            // Delivers the intent held by that action as a second start command, as a tap would.
            service.withIntent(shadowOf(progress.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        }
        // Closing the socket frees the handler thread; the worker then ends, and the run is
        // recorded as paused.
        assertEquals("paused", finish().phase);
    }

    @Test public void meteredNetworkWithoutConsentStops() throws Exception {
        // With true here, the service finds a metered network and, lacking consent, stops with the
        // message checked below.
        Device.wifi(app, true);
        UpdateService.Status status = run(new Intent(app, UpdateService.class));
        assertEquals("Red de pago o datos móviles detectados. Confirma para reanudar.", status.stage);
    }
}
