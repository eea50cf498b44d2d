/*
 * Drives the launcher screen in Robolectric and checks what each button starts: the update service
 * intents, the game activity with its extras, dialogs, install and share intents, and the lines
 * written to config.ini. Each test first seeds files under the app's files directory or the game
 * directory, and sometimes UpdateService's static fields through reflection. It then builds the
 * activity and clicks views found by their text. After each click the main looper is idled so that
 * posted work runs before the assertions. setUp and tearDown reset UpdateService's static state so
 * that no test sees a worker another test left running.
 */
package com.pelbeno.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Robolectric's application, shared by every helper below; shadowOf(app) records started
     * services and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Directory the launcher must pass as game_path; also where config.ini and the download
     * receipts are seeded.
     */
    private File game;

    /**
     * Runs before each test so that static fields set by an earlier test cannot make this launch
     * look busy.
     */
    @Before public void setUp() throws Exception {
        game = UpdateService.gameDir(app);
        running(false);
    }

    /**
     * Clears the statics again, because tests such as the progressive one leave running set to
     * true.
     */
    @After public void tearDown() throws Exception {
        running(false);
    }

    /** Sets whether a worker runs and forgets what earlier tests left in UpdateService's memory. */
    private static void running(boolean value) throws Exception {
        set("running", value);
        set("latest", null);
        set("authenticatedVersion", "");
    }

    /**
     * The fields are static, so the target object passed to set is null; a renamed field makes
     * getDeclaredField throw NoSuchFieldException and fails the test.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = UpdateService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Grants the notification permission before building, then runs the full create-start-resume
     * cycle through setup() and idles so that work posted during start-up has run before the
     * caller looks at the views.
     */
    private Activity launch() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Advances the main looper's clock by 50 ms and runs every task due in that time, including
     * delayed posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Pops the oldest service start recorded since the last call; it returns null when none
     * happened, which the metered test relies on.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * performClick returns true only when a click listener handled the click, so a label without a
     * listener fails here.
     */
    private static void click(Activity activity, String text) {
        assertTrue(Device.text(activity, text).performClick());
        idle();
    }

    @Test public void opensWithEveryPartPlacedInsideTheScreen() {
        Diagnostics.log(app, "primera");
        Diagnostics.log(app, "segunda");
        Activity activity = launch();
        ViewGroup frame = Device.frame(activity);
        // Child 7 of the frame holds the chronicle; the regex needs the newest entry first, each
        // line prefixed by two non-blank tokens, and (?s) lets the trailing .* span further lines.
        String chronicle = ((TextView) frame.getChildAt(7)).getText().toString();
        assertTrue(chronicle, chronicle.matches("(?s)\\S+ \\S+ segunda\n\\S+ \\S+ primera.*"));
        assertTrue(frame.getWidth() > 0 && frame.getHeight() > 0);
        Device.text(activity, "ACTUALIZAR Y JUGAR");
        Device.text(activity, "CRÓNICA");
        Device.text(activity, "Sin datos");
        Device.text(activity, "Rise of Ascendancy");
        for (String word : LauncherActivity.SOCIALS) Device.text(activity, word);
        for (String action : LauncherActivity.ACTIONS) Device.text(activity, action);
        // Every visible child must lie fully inside the frame and have non-zero width.
        int visible = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            visible++;
            assertTrue(child + " fuera", child.getLeft() >= 0 && child.getTop() >= 0
                && child.getRight() <= frame.getWidth() && child.getBottom() <= frame.getHeight()
                && child.getWidth() > 0);
        }
        // Exactly one child stays hidden on a first start: the play-now button, which shows only
        // in progressive mode.
        assertEquals("todo menos JUGAR YA", frame.getChildCount() - 1, visible);
        // Child 1 is the emblem, and it must have an image set.
        ImageView emblem = (ImageView) frame.getChildAt(1);
        assertNotNull(emblem.getDrawable());
        assertNotNull(app.getDrawable(R.drawable.boton_lava));
    }

    @Test public void primaryStartsTheUpdateAndPausesWhileBusy() throws Exception {
        Device.wifi(app, false);
        Activity activity = launch();
        click(activity, "ACTUALIZAR Y JUGAR");
        // A plain start carries allowMobile=false and repair=false, plus a positive requestId.
        Intent start = nextService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.getBooleanExtra("allowMobile", true));
        assertFalse(start.getBooleanExtra("repair", true));
        assertTrue(start.getLongExtra("requestId", 0) > 0);

        // The status below is shown only while the worker's static flag says it runs.
        running(true);
        UpdateService.Status status = new UpdateService.Status();
        status.busy = true;
        // 250 of 1000 done gives 250 * 100 / 1000 = 25, so the primary reads "DESCARGANDO 25 %".
        status.done = 250;
        status.total = 1000;
        status.stage = "Descargando";
        UpdateCore.writeAtomic(new File(app.getFilesDir(), "actualizacion.json"), status.json().toString());
        ((LauncherActivity) activity).refresh();
        Device.text(activity, "25 %");
        click(activity, "DESCARGANDO 25 %");
        // While busy, the same primary button sends the PAUSE action instead of starting a new
        // update.
        assertEquals(UpdateService.PAUSE, nextService().getAction());

        click(activity, "REPARAR");
        assertTrue(nextService().getBooleanExtra("repair", false));
    }

    /** Play may measure the servers first, on another thread. */
    private Intent awaitGame(Activity activity) throws Exception {
        Intent play = null;
        // Polls for up to 200 × 25 ms = 5 s, idling each round, because the game may be started
        // from another thread after the servers are measured.
        for (int i = 0; i < 200 && play == null; i++) {
            Thread.sleep(25);
            idle();
            play = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("el juego no arrancó", play);
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(game.getAbsolutePath(), play.getStringExtra("game_path"));
        return play;
    }

    @Test public void progressiveModeOffersPlayNowWhileDownloading() throws Exception {
        Device.wifi(app, false);
        running(true);
        // Records version 1.0 as checked; together with the 1.0 receipt written next, this makes
        // the essential files count as present while the download still runs.
        UpdateService.checkVersion(app, "1.0");
        Device.write(new File(game, "descarga/esencial.ok"), "1.0");
        UpdateService.Status status = new UpdateService.Status();
        status.busy = true;
        status.done = 40;
        status.total = 100;
        UpdateCore.writeAtomic(new File(app.getFilesDir(), "actualizacion.json"), status.json().toString());
        Activity activity = launch();
        Device.text(activity, "DESCARGANDO 40 %");
        View playNow = Device.text(activity, "JUGAR YA");
        assertEquals(View.VISIBLE, playNow.getVisibility());
        assertTrue(playNow.getRight() <= Device.frame(activity).getWidth() && playNow.getWidth() > 0);
        click(activity, "JUGAR YA");
        // No account was saved, so the game starts without login_account.
        assertNull(awaitGame(activity).getStringExtra("login_account"));
    }

    @Test public void meteredNetworkAsksBeforeDownloading() {
        Device.wifi(app, true);
        Activity activity = launch();
        click(activity, "ACTUALIZAR Y JUGAR");
        // On this network the click must start nothing until the user agrees in the dialog.
        assertNull(nextService());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Descargar con datos móviles?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(nextService().getBooleanExtra("allowMobile", false));
    }

    @Test public void offlineCompleteInstallPlaysWithAccountAndShowsLoginError() throws Exception {
        // The accepted version, the installed manifest and the receipt all name 1.2, which is what
        // completeOffline needs for the offline play label.
        Device.write(new File(app.getFilesDir(), "version-aceptada.txt"), "1.2\n");
        Device.write(new File(game, "instalado.json"), "{\"version\":\"1.2\",\"files\":{}}");
        Device.write(new File(game, "descarga/esencial.ok"), "1.2");
        Activity activity = launch();
        Device.text(activity, "Versión 1.2");

        click(activity, "CUENTA");
        // The account dialog's view holds the account field at index 0 and the password at index
        // 1.
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText("heroe");
        ((EditText) form.getChildAt(1)).setText("secreto");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After saving, the account button shows the account name; clicking it opens a dialog that
        // is dismissed without changes.
        click(activity, "heroe");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(activity, "SIN CONEXIÓN · JUGAR");
        Intent play = awaitGame(activity);
        assertEquals("heroe", play.getStringExtra("login_account"));
        assertEquals("secreto", play.getStringExtra("login_password"));

        // A cancelled game result that carries login_error must bring up a dialog showing that
        // exact message.
        shadowOf(activity).receiveResult(play, Activity.RESULT_CANCELED,
            new Intent().putExtra("login_error", "Cuenta o contraseña incorrecta"));
        idle();
        assertEquals("Cuenta o contraseña incorrecta",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Returns the dialog whose item was clicked, not any dialog that the click opened next.
     */
    private static AlertDialog pick(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
        return dialog;
    }

    @Test public void serverChoiceIsWrittenShownAndAutoMeasured() throws Exception {
        game.mkdirs();
        Activity activity = launch();
        click(activity, "SERVIDOR");
        pick(1);
        // Item 1 writes the [LAUNCHER] section with Servidor = pe, using "\n" endings in a new
        // file.
        assertEquals("[LAUNCHER]\nServidor = pe\n", Device.read(new File(game, "config.ini")));
        Device.text(activity, "Estados Unidos");

        assertEquals(2, ServerChoice.autoCandidates(app).size());
        // The file adds an open server to the automatic candidates; the ";" line is a comment and
        // the id LM comes back lowercased as lm.
        Device.write(new File(game, "Data/Local/servidores-abiertos.txt"), "; abiertos\nLM|Lima\n");
        assertEquals("lm", ServerChoice.autoCandidates(app).get(2).id);

        click(activity, "SERVIDOR");
        // Reopening the list checks the saved choice, item 1.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        pick(0);
        Device.text(activity, "Rise of Ascendancy");
        String measured = "Servidor automático: Automático (recomendado) (play.launcher.example) |"
            + " pe=sin respuesta ca=sin respuesta lm=sin respuesta";
        File log = Diagnostics.file(app);
        // Automatic choice measures the servers in the background, so the log is polled for up to
        // 5 s until the line naming all three candidates appears.
        for (int i = 0; i < 200 && !(log.isFile() && Device.read(log).contains(measured)); i++) Thread.sleep(25);
        assertTrue(Device.read(log).contains(measured));
    }

    @Test public void settingsAreEachWrittenToTheGameConfig() throws Exception {
        // Starts from a file with "\r\n" endings, a height of 900 and a Password line; the
        // expected result keeps "\r\n" and drops Password.
        Device.write(new File(game, "config.ini"), "[Android]\r\nInternalHeight = 900\r\nPassword = x\r\n");
        Activity activity = launch();
        click(activity, "AJUSTES");
        assertEquals("Calidad de imagen", shadowOf(pick(0)).getItems()[0].toString());
        // A height of 900 selects item 5 in the image-quality list.
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        // Each AJUSTES round opens the menu, picks a setting, then picks a value in the dialog
        // that follows: item 3 of quality gives height 540 with ForceLevel -1.
        pick(3);
        click(activity, "AJUSTES");
        pick(1);
        pick(1);
        click(activity, "AJUSTES");
        pick(2);
        // Item 1 of the frame-rate list is the 30 fps label, which writes TopeFps = 30.
        assertEquals(FrameRateSetting.label(30), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        pick(1);
        click(activity, "AJUSTES");
        pick(3);
        pick(1);
        assertEquals("[Android]\r\nInternalHeight = 540\r\n[Movil]\r\nForceLevel = -1\r\nAutomaticQuality = 0\r\n"
            + "[Touch]\r\nTecladoRev = 2\r\nTecladoPropio = 0\r\nHudClasico = 1\r\n[Energia]\r\nTopeFps = 30\r\n",
            Device.read(new File(game, "config.ini")));
        assertFalse(KeyboardChoice.read(app));
    }

    @Test public void applicationUpdateStartsTheDownloadThenInstalls() throws Exception {
        Device.wifi(app, false);
        Activity activity = launch();
        click(activity, "APLICACIÓN");
        // The first press starts the APK download through UpdateService's APK action.
        assertEquals(UpdateService.APK, nextService().getAction());

        UpdateService.Status status = new UpdateService.Status();
        // Once the status reports the APK as ready, the same button opens the installer for the
        // shared file with read access granted.
        status.apkReady = true;
        UpdateCore.writeAtomic(new File(app.getFilesDir(), "actualizacion.json"), status.json().toString());
        ((LauncherActivity) activity).refresh();
        click(activity, "APLICACIÓN");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(FileProvider.APK_URI, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void reportIsWrittenAndShared() throws Exception {
        Diagnostics.log(app, "línea de prueba del diagnóstico");
        Activity activity = launch();
        click(activity, "INFORME");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose stream is the report file served through
        // FileProvider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileProvider.REPORT_URI, send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String report = Device.read(ErrorReport.reportFile(app));
        // The report starts with the app version and Android lines, then includes the input
        // choice, the status JSON and the diagnostics log.
        assertTrue(report.startsWith("Aplicación: 1.0\nAndroid: "));
        assertTrue(report.contains("Entrada: teclado=juego; "));
        assertTrue(report.contains("Estado: {\"phase\":\"idle\""));
        assertTrue(report.contains("línea de prueba del diagnóstico"));
    }

    @Test public void socialButtonsOpenTheirPages() {
        Activity activity = launch();
        for (String word : LauncherActivity.SOCIALS) {
            click(activity, word);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // "Web" opens the site root; every other label opens the root followed by its
            // lowercased name.
            assertEquals(word.equals("Web") ? "https://game.example/" : "https://game.example/" + word.toLowerCase(),
                view.getDataString());
        }
    }
}
