/*
 * Keeps one Ed25519 device key pair per client. It generates the pair on first use, stores it in
 * config/monument_device_key.json, then caches it in a static field. Both keys are stored as
 * unpadded base64url of their X.509 and PKCS#8 encodings. The helpers turn the public key into its
 * raw 32 bytes and into base64url text.
 */
package com.lorvivik.monumentmod.client.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Set;

import net.minecraft.client.Minecraft;

public final class DeviceKeyStore {
    private static final String FILE_NAME = "monument_device_key.json";

    private static Path filePath() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }

    private static KeyPair cached;

    public static synchronized KeyPair getOrCreate() throws Exception {
        // The method is synchronized, so concurrent first calls cannot generate two different
        // keys. If an existing file fails to read, parse or decode, the call throws; the file is
        // never replaced by a new key.
        if (cached != null) return cached;

        // Try to load existing key
        Path p = filePath();
        if (Files.exists(p)) {
            String s = Files.readString(p);
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();

            byte[] pub = Base64.getUrlDecoder().decode(o.get("publicKey").getAsString());
            byte[] priv = Base64.getUrlDecoder().decode(o.get("privateKey").getAsString());

            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(pub));
            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(priv));

            cached = new KeyPair(publicKey, privateKey);
            return cached;
        }

        // Create a new key
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("Ed25519");
        KeyPair kp = kpg.generateKeyPair();

        // Save key
        Files.createDirectories(p.getParent());
        JsonObject o = new JsonObject();
        o.addProperty("publicKey", Base64.getUrlEncoder().withoutPadding().encodeToString(kp.getPublic().getEncoded()));
        o.addProperty("privateKey", Base64.getUrlEncoder().withoutPadding().encodeToString(kp.getPrivate().getEncoded()));
        // The file is written before its permissions are narrowed; on filesystems without POSIX
        // attributes, that step is skipped silently.
        Files.writeString(p, o.toString());

        try {
            // Linux/unix: make file owner-only
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-------");
            Files.setPosixFilePermissions(p, perms);
        } catch (Exception ignored) {}

        cached = kp;
        return kp;
    }

    /**
     * Converts SubjectPublicKeyInfo(SPKI) DER to raw 32-byte Ed25519 pubkey.
     * SPKI for Ed25519 typically ends with 32 bytes of raw key.
     */
    public static byte[] rawEd25519PublicKey(KeyPair kp) {
        // A standard Ed25519 SPKI is 44 bytes, a 12-byte header followed by the key, so bytes 12
        // to 43 are copied. An encoding shorter than 32 bytes makes arraycopy throw.
        byte[] spki = kp.getPublic().getEncoded();
        byte[] raw = new byte[32];
        System.arraycopy(spki, spki.length - 32, raw, 0, 32);
        return raw;
    }

    public static String rawPublicKeyB64Url(KeyPair kp) {
        // The 32 raw bytes encode to 43 base64url characters without padding.
        byte[] raw = rawEd25519PublicKey(kp);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private DeviceKeyStore() {}
}
