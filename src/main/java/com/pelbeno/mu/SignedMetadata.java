/*
 * Downloads launcher metadata over a pluggable transport, checks it against a built-in RSA public
 * key, and applies the version rules that guard updates and game start. fetch reads each body
 * through read with a per-path size cap. It then either format-checks version.txt or downloads and
 * verifies the detached .sig before returning the trimmed UTF-8 text. compareVersions and
 * rejectRollback order dotted numeric versions, and manifest uses them to refuse a manifest older
 * than the installed or accepted version or different from the expected one. canPlay compares a
 * receipt file with the core version, and validateApk screens an APK descriptor.
 */
package com.pelbeno.mu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/** Chequeo de versión, metadatos firmados y decisión de arranque. */
public final class SignedMetadata {
    private static final String RSA_MODULUS = "upkNu1AfT36QWm30Wd/teS2yxinecJmACOL1wyYM7f+LbSIy0/ZrLEjRO3tdGll6Kp/39jYBIw+ogT3zWUu8CL8mXba+YJcJH8W10p6jxMT70ygrDonit/8NXDKkmIKxK6+vhAcfA6huERYiquCD0fpm3O8KgY197peF3NzmlwKw80bIa9SZ1pMfKEZBzjIIb4Ovh0RvlEobSJkoOwtSTaNGbisIGumyoTJU83xZ/hdpDfTMFypsYJT7YMmuwgSR6y9MaWGT5nenHXHVWviXxcOVeNPFBcPBxc4/h3n7wlTcTI97WbgzZnt83HHiwfa8oxtlLF4FyfdmVDmVqW4mQJVo8lC9d31p3DMhIi0dgKyYf7QlGg3viJJtYKWljtQ0v7gJfVTZcQoQCQ6lkKr4y7QlDYjo8x9KsuRlqf/bmx7nrNpR/JuXgHW3Z1gjIzpb9eefcjZJ3dkdbUUiExVKZtFcw2BAWM0vjHMJvYo543biuFz3DFKE8UWGbhMMZ3ov";
    private static final String RSA_EXPONENT = "AQAB";
    /**
     * verify rejects any signature of another length, and fetch caps the .sig download at this
     * same size.
     */
    static final int RSA_SIGNATURE_BYTES = 384;

    /**
     * Rebuilt from the two Base64 constants on every call; BigInteger(1, ...) reads the bytes as
     * unsigned, so a value whose first bit is set stays positive.
     */
    static PublicKey publicKey() throws GeneralSecurityException {
        BigInteger modulus = new BigInteger(1, Base64.getDecoder().decode(RSA_MODULUS));
        BigInteger exponent = new BigInteger(1, Base64.getDecoder().decode(RSA_EXPONENT));
        return KeyFactory.getInstance("RSA")
            .generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    /**
     * Any failure, including a null, short or non-matching signature or a key the verifier
     * refuses, becomes an IOException naming the resource, so callers handle one exception type.
     */
    static void verify(byte[] payload, byte[] sig, PublicKey key, String name) throws IOException {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(payload);
            if (sig == null || sig.length != RSA_SIGNATURE_BYTES || !verifier.verify(sig)) {
                throw new GeneralSecurityException("Firma incorrecta");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Firma inválida o ausente de " + name
                + ". No se modificaron los datos del juego.", e);
        }
    }

    /**
     * Uses the real connection; a key that cannot be built is reported as an IOException like any
     * other metadata failure.
     */
    public static String fetch(String path, boolean optional) throws IOException {
        try {
            return fetch(path, optional, UpdateCore::connection, publicKey());
        } catch (GeneralSecurityException e) {
            throw new IOException("No se pudo cargar la llave pública del launcher", e);
        }
    }

    /**
     * Takes the transport and key as arguments, so the same checks run over whatever connection
     * and key the caller passes.
     */
    static String fetch(String path, boolean optional, UpdateCore.Transport transport,
        PublicKey key) throws IOException {
        // Caps are 8 MiB for manifest.json, 256 bytes for version.txt and 64 KiB for any other
        // path.
        int max = path.equals("manifest.json") ? 8 * 1024 * 1024
            : path.equals("version.txt") ? 256 : 64 * 1024;
        byte[] payload = read(path, optional, max, transport);
        // read returns null only when optional is true and the server answered 404.
        if (payload == null) return null;
        // version.txt only passes the format check. Every other path needs path + ".sig", and a
        // 404 on the signature is an error.
        if (path.equals("version.txt")) {
            String v = new String(payload, StandardCharsets.UTF_8);
            if (v.startsWith("\ufeff")) v = v.substring(1);
            v = v.trim();
            validateVersion(v);
            return v;
        }
        byte[] signature;
        try {
            // The signature is read with optional false, so a 404 on it throws instead of
            // returning null.
            signature = read(path + ".sig", false, RSA_SIGNATURE_BYTES, transport);
        } catch (IOException e) {
            throw new IOException("Firma ausente o no disponible de " + path
                + ". No se modificaron los datos del juego.", e);
        }
        verify(payload, signature, key, path);
        String out = new String(payload, StandardCharsets.UTF_8);
        if (out.startsWith("\ufeff")) out = out.substring(1);
        return out.trim();
    }

    private static byte[] read(String path, boolean optional, int max,
        UpdateCore.Transport transport) throws IOException {
        HttpURLConnection c = transport.open(path);
        try {
            int code;
            try {
                // Only a failure to obtain any response calls UpdateCore.forgetBase before
                // rethrowing; an HTTP error code does not.
                code = c.getResponseCode();
            } catch (IOException first) {
                UpdateCore.forgetBase();
                throw first;
            }
            if (optional && code == 404) return null;
            if (code != 200) {
                throw new IOException("HTTP " + code + " al consultar " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int r; (r = in.read(buf)) != -1; ) {
                    // Room is checked before each write, so the buffer never exceeds max; with max
                    // 256 and 200 bytes stored, a 60-byte chunk throws.
                    if (r > max - out.size()) {
                        throw new IOException("Metadato demasiado grande: " + path);
                    }
                    out.write(buf, 0, r);
                }
            }
            return out.toByteArray();
        } finally {
            // Runs on every exit, including the 404 null return, HTTP errors and oversize bodies.
            c.disconnect();
        }
    }

    static void validateVersion(String version) throws IOException {
        // Accepts one to eight numeric components, 64 characters at most: "1.2.3" passes, while
        // "1.2-beta", "1..2", ".1" and "" fail.
        if (version.length() > 64 || !version.matches("[0-9]+(?:\\.[0-9]+){0,7}")) {
            throw new IOException("Versión inválida: se requieren "
                + "componentes numéricos separados por puntos");
        }
    }

    public static int compareVersions(String a, String b) throws IOException {
        validateVersion(a);
        validateVersion(b);
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing components count as zero, so "1.2" equals "1.2.0"; BigInteger handles digit runs
        // of any length and ignores leading zeros, so "01" equals "1".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            BigInteger x = new BigInteger(i < pa.length ? pa[i] : "0");
            BigInteger y = new BigInteger(i < pb.length ? pb[i] : "0");
            int c = x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    public static void rejectRollback(String candidate, String floor) throws IOException {
        validateVersion(candidate);
        // An empty floor means no version is recorded yet, so any valid candidate passes; a
        // candidate equal to the floor also passes.
        if (!floor.isEmpty() && compareVersions(candidate, floor) < 0) {
            throw new IOException("Actualización rechazada: la versión del servidor es anterior a la "
                + "instalada o ya aceptada. No se modificaron los datos del juego.");
        }
    }

    public static String installedVersion(File patchRoot) throws IOException {
        File f = new File(patchRoot, "instalado.json");
        // A missing file yields "", which rejectRollback treats as no floor; an unreadable file or
        // one without "version" throws instead, so a damaged record cannot disable the rollback
        // check.
        if (!f.exists()) return "";
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()),
                StandardCharsets.UTF_8)).getString("version");
        } catch (Exception e) {
            throw new IOException("No se puede leer la versión instalada; se cancela para evitar una regresión", e);
        }
    }

    public static UpdateCore.Manifest manifest(String expected, String json, String installed,
        String accepted) throws IOException {
        UpdateCore.Manifest parsed = new UpdateCore.Manifest(json);
        // The manifest version must be at least both the installed and the accepted version, and
        // then exactly equal the expected one.
        rejectRollback(parsed.version, installed);
        rejectRollback(parsed.version, accepted);
        if (!parsed.version.equals(expected)) {
            throw new IOException("El servidor está publicando un parche: manifiesto y versión no coinciden. Reintenta en unos minutos.");
        }
        return parsed;
    }

    public static boolean canPlay(File patchRoot, String accepted, String core) {
        if (core.isEmpty()) return false;
        File receipt = new File(patchRoot, "descarga/esencial.ok");
        try {
            if (receipt.isFile() && receipt.length() <= 256) {
                String existing = new String(Files.readAllBytes(receipt.toPath()),
                    StandardCharsets.UTF_8).trim();
                // A missing receipt or one over 256 bytes gives false; an empty receipt falls back
                // to comparing accepted with core, otherwise its text must equal core exactly.
                return existing.isEmpty() ? accepted.equals(core) : existing.equals(core);
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    public static void validateApk(JSONObject descriptor, int installedVersion) throws IOException {
        try {
            // Only a lower versionCode is rejected; reinstalling the same code passes.
            if (descriptor.getInt("versionCode") < installedVersion) {
                throw new IOException("Actualización APK rechazada: versión anterior a la instalada");
            }
            String path = descriptor.getString("apk");
            UpdateCore.validatePath(path);
            // The path must pass UpdateCore.validatePath, sit under android/ and end in .apk, and
            // sha256 must be 64 hex digits of either case; a missing or mistyped key raises
            // JSONException, rewrapped below.
            if (!path.startsWith("android/") || !path.endsWith(".apk")
                || !descriptor.getString("sha256").matches("[a-fA-F0-9]{64}")) {
                throw new IOException("Descriptor APK inválido");
            }
        } catch (JSONException e) {
            throw new IOException("Descriptor APK inválido", e);
        }
    }
}
