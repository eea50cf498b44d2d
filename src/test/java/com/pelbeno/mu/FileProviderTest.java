package com.pelbeno.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FileProvider provider = Robolectric.setupContentProvider(FileProvider.class, "com.pelbeno.mu.files");

    @Test public void theTwoFixedUrisAreReadable() throws Exception {
        Device.write(ErrorReport.reportFile(app), "informe");
        Device.write(new File(app.getCacheDir(), "apk/PelbeNo.apk"), "PK-apk");
        try (Cursor cursor = provider.query(FileProvider.REPORT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("informe-errores.txt", cursor.getString(0));
            assertEquals(7, cursor.getLong(1));
        }
        try (ParcelFileDescriptor file = provider.openFile(FileProvider.APK_URI, "r");
             FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertEquals("PK-apk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/plain", provider.getType(FileProvider.REPORT_URI));
        assertEquals("application/vnd.android.package-archive", provider.getType(FileProvider.APK_URI));
        assertEquals("com.pelbeno.mu.files", app.getPackageManager()
            .resolveContentProvider("com.pelbeno.mu.files", 0).authority);
    }

    @Test public void everythingElseIsRefused() {
        Uri other = Uri.parse("content://com.pelbeno.mu.files/informe/../../files/diagnostico.log");
        assertThrows(IllegalArgumentException.class, () -> provider.openFile(other, "r"));
        assertThrows(IllegalArgumentException.class, () -> provider.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> provider.getType(other));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(FileProvider.REPORT_URI, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(FileProvider.REPORT_URI, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(FileProvider.REPORT_URI, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(FileProvider.REPORT_URI, null, null));
    }
}
