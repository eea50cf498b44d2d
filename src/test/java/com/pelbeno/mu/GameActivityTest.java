package com.pelbeno.mu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.Display;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The game screen on the SDL stand-in, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File game;
    private ActivityController<GameActivity> controller;

    @Before public void setUp() throws Exception {
        game = UpdateService.gameDir(app);
        Field cache = GameActivity.class.getDeclaredField("engineIncludedCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** Gives the app an APK holding the engine's two libraries. */
    private void withEngine() throws Exception {
        File apk = folder.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"lib/arm64-v8a/libmain.so", "lib/arm64-v8a/libc++_shared.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        game.mkdirs();
    }

    private GameActivity start(String path) {
        Intent intent = new Intent(app, GameActivity.class).putExtra("game_path", path)
            .putExtra("login_account", "heroe").putExtra("login_password", "secreto");
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return controller.get();
    }

    @Test public void withoutTheEngineTheStandInShowsTheRefusal() {
        GameActivity activity = start(game.getAbsolutePath());
        assertEquals("Motor del juego aún no incluido en esta versión",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(activity.mArguments);
        assertFalse(new File(app.getFilesDir(), "game_path.txt").exists());
    }

    @Test public void aGamePathOtherThanTheGameFolderIsRefused() throws Exception {
        withEngine();
        start(folder.newFolder("otro").getAbsolutePath());
        assertEquals("No se pudo preparar la carpeta del juego: Ruta de juego inválida",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new File(game, "config.ini").exists());
    }

    @Test public void goodStartPreparesTheFolderSurfaceAndArguments() throws Exception {
        withEngine();
        Device.write(new File(game, "config.ini"), "[Android]\nInternalHeight = 720\n[Touch]\nHudClasico = 0\n");
        GameActivity activity = start(game.getAbsolutePath() + "/../game");
        String path = game.getCanonicalPath();
        assertTrue(Device.read(new File(game, "config.ini")).contains("ServerIP = play.launcher.example\n"));
        assertEquals(path + "\n", Device.read(new File(app.getFilesDir(), "game_path.txt")));
        assertTrue(activity.mSurface instanceof GameSurface);
        assertTrue(Device.read(Diagnostics.file(app)).contains("Resolución interna: 1561x720; vista: 2673x1233"));
        assertArrayEquals(new String[] {"--game-path", game.getAbsolutePath() + "/../game",
            "--launcher-account", "heroe", "--launcher-password", "secreto"}, activity.mArguments);
        assertFalse(activity.getIntent().hasExtra("login_password"));
        assertTrue(ProgressiveDownload.gameOpen());
        assertEquals(60f, activity.getWindow().getAttributes().preferredRefreshRate, 0.01f);
        controller.pause().stop().destroy();
        assertFalse(ProgressiveDownload.gameOpen());
    }

    @Test public void panelModeForSixtyPicksTheLowestWholeMultiple() throws Exception {
        Display.Mode current = app.getSystemService(android.hardware.display.DisplayManager.class)
            .getDisplay(Display.DEFAULT_DISPLAY).getMode();
        List<Display.Mode> modes = new ArrayList<>();
        int id = 1;
        for (float hz : new float[] {90f, 180f, 120f}) {
            modes.add(ShadowDisplayManager.ModeBuilder.modeBuilder(id++).setWidth(current.getPhysicalWidth())
                .setHeight(current.getPhysicalHeight()).setRefreshRate(hz).build());
        }
        modes.add(ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(640).setHeight(480).setRefreshRate(60f).build());
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes.toArray(new Display.Mode[0]));
        withEngine();
        GameActivity activity = start(game.getAbsolutePath());
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0.01f);
    }

    private static Bundle words(String text) {
        Bundle bundle = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        list.add(text);
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list);
        return bundle;
    }

    @Test public void dictationGivesPartialThenFinalTextOrAnError() throws Exception {
        withEngine();
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.voz";
        recognizer.serviceInfo.name = "Voz";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        GameActivity activity = start(game.getAbsolutePath());

        activity.startSpeech();
        assertEquals("1\n", activity.pollSpeech());
        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        speech.triggerOnPartialResults(words(" hola "));
        assertEquals("2\nhola", activity.pollSpeech());
        speech.triggerOnResults(words("hola mundo"));
        assertEquals("3\nhola mundo", activity.pollSpeech());

        activity.startSpeech();
        speech.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("4\nNo se entendió. Toca el micrófono y habla de nuevo.", activity.pollSpeech());
        activity.startSpeech();
        controller.pause();
        assertEquals("0\n", activity.pollSpeech());
        assertTrue(speech.isDestroyed());
    }

    @Test public void engineCallbacksReachTheDevice() throws Exception {
        withEngine();
        GameActivity activity = start(game.getAbsolutePath());
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(1, activity.powerSaveMode());
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, activity.thermalStatus());

        activity.warnLowLife();
        assertEquals(30, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        activity.setTextInputAction(EditorInfo.IME_ACTION_SEND);
        EditorInfo editor = new EditorInfo();
        activity.mTextEdit.onCreateInputConnection(editor);
        assertEquals(EditorInfo.IME_ACTION_SEND, editor.imeOptions);

        activity.setKeyboardGestureTop(400);
        assertEquals(1, activity.mSurface.getSystemGestureExclusionRects().size());
        assertEquals(400, activity.mSurface.getSystemGestureExclusionRects().get(0).top);
        activity.setKeyboardGestureTop(0);
        assertTrue(activity.mSurface.getSystemGestureExclusionRects().isEmpty());

        assertTrue(activity.panelRate(90f));
        assertEquals(90f, activity.getWindow().getAttributes().preferredRefreshRate, 0.01f);

        activity.enableNativeHudSurface();
        assertTrue(Device.read(Diagnostics.file(app)).contains("HUD móvil: superficie UI nativa"));

        activity.reportLoginError("Cuenta bloqueada");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Cuenta bloqueada", shadowOf(activity).getResultIntent().getStringExtra("login_error"));
    }
}
