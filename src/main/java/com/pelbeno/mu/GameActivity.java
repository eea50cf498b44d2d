/*
 * Runs the game engine as a full-screen SDL activity, launched with a game path and optional
 * account credentials. Before the native libraries load, it checks that the APK bundles the engine
 * and that the requested path resolves to the app's game folder. It then publishes that folder
 * through a file and an environment variable. The surface is sized from the image quality and HUD
 * mode, and a display refresh rate is requested while the surface is created. Most public methods
 * post their work with runOnUiThread and swallow errors, and dictation state lives in volatile
 * fields that pollSpeech reads directly.
 */
package com.pelbeno.mu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.system.Os;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLDummyEdit;
import org.libsdl.app.SDLSurface;

/** Pantalla completa con SDL; recibe la ruta de juego desde el lanzador. */
public final class GameActivity extends SDLActivity {
    private static final int LOW_LIFE_VIBRATION_MS = 30;
    /**
     * Shared by all instances and null until the APK has been opened successfully once. It is
     * volatile so that a value written on one thread is seen by the others.
     */
    private static volatile Boolean engineIncludedCache;
    /**
     * Captured in preferPanelMode while the surface is created; panelHz reads it later.
     */
    private Display gameDisplay;

    /** Indica si el APK incluye las bibliotecas nativas del motor. */
    public static boolean engineIncluded(Context context) {
        Boolean cached = engineIncludedCache;
        if (cached != null) return cached;
        boolean included = false;
        // Opens the installed APK file itself; both arm64 libraries must be present for the check
        // to pass.
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            included = apk.getEntry("lib/arm64-v8a/libmain.so") != null
                && apk.getEntry("lib/arm64-v8a/libc++_shared.so") != null;
        } catch (IOException ignored) {
            // If the APK can't be read, the method returns false without caching, so the next call
            // tries again.
            return false;
        }
        engineIncludedCache = included;
        return included;
    }

    @Override protected String[] getLibraries() { return new String[] {"c++_shared", "main"}; }
    /**
     * The launcher's credentials are read once and then removed from the intent, so any later call
     * returns only the game path. Both account and password must be present to be passed on. If
     * either is missing, the engine gets only --game-path.
     */
    @Override protected String[] getArguments() {
        Intent intent = getIntent();
        String account = intent.getStringExtra("login_account");
        String password = intent.getStringExtra("login_password");
        intent.removeExtra("login_account");
        intent.removeExtra("login_password");
        return account != null && password != null
            ? new String[] {"--game-path", intent.getStringExtra("game_path"),
                "--launcher-account", account, "--launcher-password", password}
            : new String[] {"--game-path", intent.getStringExtra("game_path")};
    }

    @Override protected SDLSurface createSDLSurface(Context context) {
        // The intent extra overrides the saved quality. The classic HUD, the original stretched
        // UI, draws 1:1; the mobile HUD starts at the quality's height until the engine switches.
        int fixedHeight = getIntent().getIntExtra("internal_height", ImageQuality.read(context));
        boolean classicHud = HudMode.readSelection(context) == HudMode.CLASICO;
        GameSurface surface = new GameSurface(context,
            SurfaceResolution.initialHeight(fixedHeight, classicHud));
        surface.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT));
        // An fps_cap extra takes precedence over the value saved in config.ini.
        float displayRate = FrameRateSetting.panelHz(
            getIntent().getIntExtra("fps_cap", FrameRateSetting.read(context)));
        // Vota la frecuencia en la superficie y pide un modo de pantalla acorde.
        surface.setFrameRateVote(displayRate);
        preferPanelMode(displayRate);
        return surface;
    }

    public float panelHz() {
        // Returns the refresh rate of the display's current mode. It returns 0 before
        // preferPanelMode has stored a display, or when the mode can't be read.
        Display display = gameDisplay;
        if (display != null) try { return display.getMode().getRefreshRate(); }
        catch (Exception ignored) {}
        return 0f;
    }

    /**
     * Among the display modes with the current physical resolution, it takes one whose rate is
     * within 1 Hz of the target. Failing that, it takes the lowest rate within 2% of an integer
     * multiple of the target. Example with a 60 Hz target and modes of 90 and 120 Hz: 90/60 = 1.5
     * is 0.5 away from 2 and is skipped, while 120/60 = 2 is selected. With no match, only the
     * preferred rate is set to the target.
     */
    private void preferPanelMode(float targetHz) {
        try {
            gameDisplay = getWindowManager().getDefaultDisplay();
            if (gameDisplay == null) return;
            Display.Mode current = gameDisplay.getMode();
            Display.Mode selected = null;
            for (Display.Mode mode : gameDisplay.getSupportedModes()) {
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                // Because rounded must be at least 1 and the ratio within 0.02 of it, only rates
                // above about 98% of the target can qualify as multiples.
                float ratio = mode.getRefreshRate() / targetHz;
                float rounded = Math.round(ratio);
                // An exact match ends the search and replaces any multiple chosen earlier.
                if (Math.abs(mode.getRefreshRate() - targetHz) < 1f) {
                    selected = mode; break; // frecuencia exacta
                }
                if (rounded >= 1f && Math.abs(ratio - rounded) < 0.02f
                        && (selected == null || mode.getRefreshRate() < selected.getRefreshRate())) {
                    selected = mode; // múltiplo entero más bajo
                }
            }
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (selected != null) params.preferredDisplayModeId = selected.getModeId();
            params.preferredRefreshRate = selected != null ? selected.getRefreshRate() : targetHz;
            getWindow().setAttributes(params);
            Diagnostics.log(this, "Fluidez: pantalla pedida a "
                + (selected != null ? selected.getRefreshRate() : targetHz)
                + " Hz (modo " + (selected != null ? selected.getModeId() : -1)
                + "); estaba a " + current.getRefreshRate() + " Hz");
        } catch (Exception e) {
            // A failure before setAttributes leaves the window unchanged; the failure is only
            // logged.
            Diagnostics.log(this, "Fluidez: no se pudo pedir la frecuencia: " + e.getMessage());
        }
    }

    /** Alto de la superficie del juego, o 0 sin superficie. */
    public int getHudViewHeight() { return mSurface != null ? mSurface.getHeight() : 0; }

    /** Vuelve a mostrar el teclado sobre el campo de texto de SDL. */
    public void showTextInputAgain() {
        runOnUiThread(() -> {
            try {
                // Runs on the UI thread because it touches views and the input method manager.
                // mTextEdit is the SDL text field that the keyboard attaches to.
                View target = mTextEdit;
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (target == null || imm == null || target.getVisibility() != View.VISIBLE) {
                    Diagnostics.log(this, "Teclado: no se pudo volver a mostrar ("
                        + (target == null ? "vista nula" : "vista oculta") + ")");
                    return;
                }
                boolean focused = target.requestFocus();
                boolean shown = imm.showSoftInput(target, 0);
                // Either a refused focus or a refused show request is logged together with the
                // view size, to help diagnose why the keyboard did not appear.
                if (!focused || !shown) {
                    Diagnostics.log(this, "Teclado: volver a mostrar sin efecto (foco="
                        + focused + ", pedido=" + shown
                        + ", vista " + target.getWidth() + "x" + target.getHeight() + ")");
                }
            } catch (Exception e) {
                Diagnostics.log(this, "Teclado: error al volver a mostrar: " + e);
            }
        });
    }

    /** En Android 10+ excluye del gesto Atrás la zona desde top hasta el borde inferior. */
    public void setKeyboardGestureTop(int top) {
        runOnUiThread(() -> {
            try {
                // Gesture exclusion rectangles exist from API 29; on earlier versions the method
                // returns without changes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || mSurface == null) return;
                List<Rect> rects = new ArrayList<>();
                int width = mSurface.getWidth(), height = mSurface.getHeight();
                // Only a top strictly inside the surface adds a rectangle. Otherwise the empty
                // list clears any earlier exclusion. Example: a top of 1500 on a 2400-high surface
                // excludes y 1500 to 2400 across the full width.
                if (top > 0 && top < height) rects.add(new Rect(0, top, width, height));
                mSurface.setSystemGestureExclusionRects(rects);
                Diagnostics.log(this, "Teclado: zona sin gesto Atrás "
                    + (rects.isEmpty() ? "quitada" : "desde y=" + top + " de " + height));
            } catch (Exception e) {
                Diagnostics.log(this, "Teclado: no se pudo fijar la zona sin gestos: " + e);
            }
        });
    }

    public void restartTextInput() {
        runOnUiThread(() -> {
            try {
                SDLDummyEdit edit = mTextEdit;
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // restartInput makes the keyboard reconnect to the edit view. If either object is
                // missing, nothing happens.
                if (edit != null && imm != null) imm.restartInput(edit);
            } catch (Exception ignored) {
            }
        });
    }

    /** Fija la acción del botón del teclado. */
    public void setTextInputAction(int imeAction) { SDLDummyEdit.imeAction = imeAction; }

    /** Pasa la superficie del juego a la interfaz nativa. */
    public void enableNativeHudSurface() {
        runOnUiThread(() -> {
            // Only a GameSurface supports the switch; any other surface type is left as it is.
            if (mSurface instanceof GameSurface) ((GameSurface) mSurface).useNativeUi();
        });
    }

    /** Estado térmico de Android, o -1 si no se conoce. */
    public int thermalStatus() {
        // getCurrentThermalStatus exists from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            return power != null ? power.getCurrentThermalStatus() : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Ahorro de batería del sistema: 1 activo, 0 inactivo, -1 desconocido. */
    public int powerSaveMode() {
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            return power != null ? (power.isPowerSaveMode() ? 1 : 0) : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Pide a la superficie y a la pantalla la frecuencia indicada. */
    public boolean panelRate(float hz) {
        // The work is posted to the UI thread, so the true result only means the request was
        // queued, not that the display changed.
        runOnUiThread(() -> {
            try {
                // Surface.setFrameRate exists from API 30. From API 31 the ALWAYS strategy is
                // passed as well, which allows the change even when it can't be seamless.
                if (mSurface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Surface surface = mSurface.getHolder().getSurface();
                    if (surface != null && surface.isValid()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            surface.setFrameRate(hz, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                                Surface.CHANGE_FRAME_RATE_ALWAYS);
                        } else {
                            surface.setFrameRate(hz, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                        }
                    }
                }

                Display display = getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams params = getWindow().getAttributes();
                Display.Mode selected = null;
                if (display != null) {
                    Display.Mode current = display.getMode();
                    for (Display.Mode mode : display.getSupportedModes()) {
                        // Unlike preferPanelMode, only a mode within 1 Hz of hz at the current
                        // resolution is taken, and if several match, the last one listed wins.
                        // preferredRefreshRate is set to hz either way.
                        if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                                && mode.getPhysicalHeight() == current.getPhysicalHeight()
                                && Math.abs(mode.getRefreshRate() - hz) < 1f) selected = mode;
                    }
                    if (selected != null) {
                        params.preferredDisplayModeId = selected.getModeId();
                    }
                }
                params.preferredRefreshRate = hz;
                getWindow().setAttributes(params);
            } catch (Exception ignored) {
            }
        });
        return true;
    }

    /** Pide a Android el modo de rendimiento sostenido si el dispositivo lo admite. */
    public void sustainedPerformance(boolean enable) {
        runOnUiThread(() -> {
            try {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                // Only devices that report support get the request; on other devices the call does
                // nothing.
                if (power != null && power.isSustainedPerformanceModeSupported()) {
                    getWindow().setSustainedPerformanceMode(enable);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /** Vibración breve de aviso de vida baja. */
    public void warnLowLife() {
        runOnUiThread(() -> {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Gives one 30 ms pulse at the default amplitude; devices without a vibrator are
            // skipped.
            if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(
                LOW_LIFE_VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        });
    }

    // Estado del dictado por voz.
    private SpeechRecognizer speech;
    /**
     * Written from recognizer callbacks and startSpeech, and read by pollSpeech without switching
     * threads, which is why it is volatile. Partial results stop updating it once it reaches 3 or
     * 4.
     */
    private volatile int speechState; // 0 inactivo, 1 escuchando, 2 resultado parcial, 3 terminado, 4 error.
    private volatile String speechText = "";
    private volatile String speechError = "";

    public boolean speechAvailable() {
        try { return SpeechRecognizer.isRecognitionAvailable(this); }
        catch (Exception ignored) { return false; }
    }
    public boolean micPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Devuelve el estado y, en otra línea, el texto reconocido o el error. */
    public String pollSpeech() {
        int state = speechState;
        // Example: after "hola" is recognized, the result is 3, a newline, then hola. After an
        // error it is 4, a newline, then the message.
        return state + "\n" + (state == 4 ? speechError : speechText);
    }

    static String speechLanguage(Locale locale) {
        // Idioma del sistema; español de España si no hay ninguno.
        return locale != null && locale.getLanguage() != null && !locale.getLanguage().isEmpty()
            ? locale.toLanguageTag() : "es-ES";
    }

    static String speechErrorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Falta el permiso del micrófono.";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                return "Sin conexión para el dictado. Prueba de nuevo.";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No se entendió. Toca el micrófono y habla de nuevo.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "El dictado está ocupado. Prueba en un momento.";
            default: return "El dictado no está disponible ahora.";
        }
    }

    private void finishSpeech(String text, int error) {
        // A non-empty final text wins. Failing that, an earlier partial result becomes the final
        // text. Only when there is neither does the error become the outcome. Example: a partial
        // result "abrir mapa" followed by a speech timeout ends in state 3 with that text.
        if (text != null && !text.trim().isEmpty()) {
            speechText = text.trim();
            speechState = 3;
        } else if (!speechText.isEmpty()) {
            speechState = 3; // Un resultado parcial útil no se descarta por un final brusco.
        } else {
            speechError = speechErrorMessage(error);
            speechState = 4;
        }
    }

    private final RecognitionListener speechListener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onError(int error) { finishSpeech(null, error); }
        // A results bundle without any text is handled as no match.
        @Override public void onResults(Bundle results) { finishSpeech(best(results), SpeechRecognizer.ERROR_NO_MATCH); }
        @Override public void onPartialResults(Bundle partialResults) {
            String partial = best(partialResults);
            // Partial results that arrive after a final or error state are ignored, so they can't
            // reopen a finished dictation.
            if (partial != null && !partial.trim().isEmpty() && speechState < 3) {
                speechText = partial.trim();
                speechState = 2;
            }
        }
        @Override public void onEvent(int eventType, Bundle params) {}
    };

    private static String best(Bundle results) {
        ArrayList<String> alternatives = results != null
            ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        // Only the first alternative is used; with EXTRA_MAX_RESULTS set to 1, it is the only one
        // requested.
        return alternatives != null && !alternatives.isEmpty() ? alternatives.get(0) : null;
    }

    public void startSpeech() {
        runOnUiThread(() -> {
            try {
                if (!speechAvailable()) {
                    speechError = "Este celular no tiene dictado por voz.";
                    speechState = 4;
                    return;
                }
                // The recognizer is created once and reused until cancelSpeech destroys it.
                if (speech == null) {
                    speech = SpeechRecognizer.createSpeechRecognizer(this);
                    speech.setRecognitionListener(speechListener);
                }
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                    speechLanguage(Locale.getDefault()));
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                // Text and error are cleared before the state becomes 1, so a poll that sees
                // "listening" never returns the previous dictation.
                speechText = "";
                speechError = "";
                speechState = 1;
                speech.startListening(intent);
            } catch (Exception e) {
                speechError = "No se pudo iniciar el dictado.";
                speechState = 4;
            }
        });
    }

    public void stopSpeech() {
        runOnUiThread(() -> {
            // stopListening ends audio capture and lets the recognizer deliver its results. The
            // state is left for those callbacks to set.
            try { if (speech != null) speech.stopListening(); }
            catch (Exception ignored) {}
        });
    }

    /** Cancela el dictado y libera el reconocedor. */
    public void cancelSpeech() {
        runOnUiThread(() -> {
            try { if (speech != null) { speech.cancel(); speech.destroy(); } }
            catch (Exception ignored) {}
            // These are cleared even if cancel or destroy threw. That way the next startSpeech
            // builds a new recognizer and polls report the inactive state.
            speech = null;
            speechState = 0;
            speechText = speechError = "";
        });
    }

    /**
     * Dictation is cancelled before the activity pauses, so listening does not continue while the
     * activity is paused.
     */
    @Override protected void onPause() { cancelSpeech(); super.onPause(); }

    public void reportLoginError(String message) {
        // The result reaches the launching activity only when this activity finishes.
        // RESULT_CANCELED carries the message in login_error.
        runOnUiThread(() -> setResult(RESULT_CANCELED,
            new Intent().putExtra("login_error", message)));
    }

    /** Carga el motor sólo si la ruta pedida es la carpeta del juego. */
    @Override public void loadLibraries() {
        if (!engineIncluded(this))
            throw new IllegalStateException("Motor del juego aún no incluido en esta versión");
        try {
            // Both paths are made canonical, so differently written forms of the same folder (with
            // .. or symbolic links) compare equal, and any other folder is refused.
            File gameDir = UpdateService.gameDir(this).getCanonicalFile();
            String requested = getIntent().getStringExtra("game_path");
            if (requested == null || !gameDir.equals(new File(requested).getCanonicalFile()))
                throw new IOException("Ruta de juego inválida");
            // Runs only after the path check passes. Any failure in this block becomes an
            // IllegalStateException with a user message, and the engine libraries are then not
            // loaded.
            UpdateCore.pinServer(gameDir);
            UpdateCore.writeAtomic(new File(getFilesDir(), "game_path.txt"), gameDir.getAbsolutePath() + "\n");
            // The variable is set before super.loadLibraries, so it is already in the process
            // environment when the native libraries load.
            Os.setenv("MU_GAME_PATH", gameDir.getAbsolutePath(), true);
            Diagnostics.log(this, "Ruta preparada para el motor: " + gameDir.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(
                "No se pudo preparar la carpeta del juego: " + UpdateCore.userMessage(e), e);
        }
        super.loadLibraries();
        Diagnostics.log(this, "Bibliotecas nativas cargadas: c++_shared, main");
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Marca la partida como abierta para las descargas progresivas.
        ProgressiveDownload.setGameOpen(true);
        // The open flag is raised before SDL's own onCreate runs.
        super.onCreate(savedInstanceState);
        immersive();
        // nativeGetVersion is a native call, so it is skipped when the libraries failed to load.
        if (!mBrokenLibraries) Diagnostics.log(this, "GameActivity creada; SDL nativo " + nativeGetVersion());
        Diagnostics.log(this, "Entorno de entrada: " + ErrorReport.inputEnvironment(this));
    }

    @Override protected void onDestroy() {
        // The finally block runs even if the SDL teardown throws. The open flag is cleared, and
        // then the whole process is ended, along with any other component running in it.
        try { super.onDestroy(); }
        finally {
            ProgressiveDownload.setGameOpen(false);
            Process.killProcess(Process.myPid());
        }
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again each time the window regains focus, because the system
        // can show the bars while focus is elsewhere.
        if (hasFocus) immersive();
    }
}
