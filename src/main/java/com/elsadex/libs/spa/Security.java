package com.elsadex.libs.spa;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the SDK keeps in SharedPreferences: AES-128-CBC, then HMAC-SHA256 over IV
 * and ciphertext. Both keys come from the SHA-256 of the device's ANDROID_ID and the app's package
 * name, so they never leave the device. The text form is Base64 (NO_WRAP) of IV (16 bytes),
 * ciphertext and MAC (32 bytes). Only APIs present since Android 1 are used (minSdk 16).
 */
public class Security {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    private final SecretKeySpec mCipherKey;
    private final SecretKeySpec mMacKey;

    public Security(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] key;
        try {
            key = MessageDigest.getInstance("SHA-256").digest((androidId + "/" + context.getPackageName()).getBytes(UTF8));
        } catch (Exception e) {
            // SHA-256 is always present on Android and in the JDK.
            throw new IllegalStateException(e);
        }
        mCipherKey = new SecretKeySpec(key, 0, 16, "AES");
        mMacKey = new SecretKeySpec(key, 16, 16, "HmacSHA256");
    }

    /**
     * Returns "" when the value can't be encrypted (a null value, say).
     */
    public String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mCipherKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            byte[] out = new byte[IV_LENGTH + encrypted.length + MAC_LENGTH];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            System.arraycopy(mac(out, IV_LENGTH + encrypted.length), 0, out, IV_LENGTH + encrypted.length, MAC_LENGTH);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "" for an empty value and for anything that was not encrypted with this device's key.
     */
    public String decrypt(String value) {
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            int dataLength = in.length - MAC_LENGTH;
            if (dataLength < IV_LENGTH + 16
                    || !MessageDigest.isEqual(mac(in, dataLength), Arrays.copyOfRange(in, dataLength, in.length))) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mCipherKey, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, dataLength - IV_LENGTH), UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    private byte[] mac(byte[] data, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(mMacKey);
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
