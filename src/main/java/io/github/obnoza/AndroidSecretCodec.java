/*
 * Encrypts and decrypts strings with an AES-256 GCM key held in the Android Keystore under one
 * alias. The output has the form "v1:<IV>:<ciphertext>", with both parts in Base64 without line
 * breaks. encrypt creates the key on first use. decrypt only looks the key up, so it fails instead
 * of making a new key that could not match old data. Empty strings map to empty strings in both
 * directions.
 */
package io.github.obnoza;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AndroidSecretCodec implements SecretCodec {
    private final String alias;

    AndroidSecretCodec(String alias) {
        this.alias = alias;
    }

    @Override
    public String encrypt(String plain) throws GeneralSecurityException, IOException {
        if (plain.isEmpty()) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is generated with randomized encryption required, so the Keystore picks the IV
        // during init. It is read back with getIV and stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        return "v1:" +
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Override
    public String decrypt(String encrypted) throws GeneralSecurityException, IOException {
        if (encrypted.isEmpty()) return "";
        // A limit of -1 keeps trailing empty fields, so "v1:abc:" still splits into three parts.
        // Its empty body is then rejected by the length check below.
        String[] parts = encrypted.split(":", -1);
        if (parts.length != 3 || !"v1".equals(parts[0])) {
            throw new GeneralSecurityException("Unknown key format");
        }
        byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
        byte[] body = Base64.decode(parts[2], Base64.NO_WRAP);
        // GCM appends a 128-bit tag to the ciphertext, so any valid body holds at least 16 bytes.
        // An IV outside 12 to 16 bytes is refused before the cipher sees it.
        if (iv.length < 12 || iv.length > 16 || body.length < 16) {
            throw new GeneralSecurityException("Invalid encrypted key");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(body), StandardCharsets.UTF_8);
    }

    /**
     * Loads the keystore on every call. An existing alias must hold a SecretKey. When create is
     * false, a missing alias is an error rather than a new key.
     */
    private SecretKey key(boolean create) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            Key key = keyStore.getKey(alias, null);
            if (key instanceof SecretKey) {
                return (SecretKey) key;
            }
            throw new GeneralSecurityException("Unexpected key type");
        }
        if (!create) {
            throw new GeneralSecurityException("Encryption key unavailable");
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
