/*
 * Builds the launcher once in Robolectric with native graphics at a fixed 411 × 891 dp screen
 * while a local update server runs on port 8081. It prints each visible text view and writes a PNG
 * of the frame.
 */
package com.pelbeno.mu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbeno.mu.stub.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (not a test: the test run leaves it out). Runs the launcher in
 * Robolectric, the host, on Wi-Fi, with the update server's stand-in serving -Dservidor (default
 * target/servidor) on 127.0.0.1:8081; prints what the screen shows and saves target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LauncherStart {
    @Test public void start() throws Exception {
        // The served folder comes from the servidor system property, defaulting to
        // target/servidor, and is created if missing.
        File folder = new File(System.getProperty("servidor", "target/servidor"));
        folder.mkdirs();
        // try-with-resources closes the server when the method ends, including when the launch
        // throws.
        try (UpdateServer server = new UpdateServer(folder.toPath(), 8081)) {
            System.out.println("Servidor de actualizaciones (stand-in): " + folder.getAbsolutePath()
                + " en http://127.0.0.1:8081" + UpdateServer.PATH);
            Application app = RuntimeEnvironment.getApplication();
            Device.wifi(app, false);
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // Idles 100 ms so that posted start-up work and layout finish before anything is read
            // or drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ViewGroup frame = Device.frame(activity);
            for (int i = 0; i < frame.getChildCount(); i++) {
                View child = frame.getChildAt(i);
                if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                    // Multi-line labels are flattened with " | " so that each view prints on one
                    // line.
                    System.out.println("[" + ((TextView) child).getText().toString().replace("\n", " | ") + "]");
                }
            }
            // The bitmap takes the frame's measured size, so the frame must already be laid out
            // for both dimensions to be positive.
            Bitmap screen = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            frame.draw(new Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Pantalla guardada en target/launcher.png");
        }
    }
}
