package ca.rallador.simpleandroidkeystore.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings (credentials, tokens) with AES/GCM under a key named by an alias.
 *
 * The key lives in the Android key store when the device has one for AES (Android 6 and later),
 * where it cannot be read out. Elsewhere (older devices, hosts without the Android key store) a
 * random key is kept per alias in a private preferences file of the app.
 *
 * An encrypted string is Base64 of the 12-byte IV followed by the ciphertext and its tag.
 */
public class SimpleAndroidKeystore {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEYS_PREFERENCES = "SimpleAndroidKeystore";
    private static final int KEY_SIZE = 256;
    /**
     * decrypt takes exactly the first 12 bytes as the IV, so the IV that encrypt's cipher.getIV()
     * returns has to be this long for the two to agree.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The tag is given in bits: 128 bits is 16 bytes, which doFinal appends after the ciphertext.
     */
    private static final int TAG_LENGTH = 128;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * This is static so that decrypt and removeKeys, which take no context, can reach the
     * preferences once any encrypt call has set it.
     */
    private static Context applicationContext;

    private final String alias;

    public SimpleAndroidKeystore(String alias) {
        this.alias = alias;
    }

    /**
     * Encrypts the text, creating the alias's key the first time.
     */
    public String encrypt(Context context, String plainText) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (plainText == null) {
            throw new IllegalArgumentException("Nothing to encrypt");
        }
        // A null context keeps the earlier one. The application context is kept rather than the
        // one passed in, so that no activity is held.
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }

        SecretKey key = getKey(true);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher picks a fresh random one on each call. It is read back so
        // it can be stored ahead of the ciphertext. Keys in the Android key store refuse a
        // caller's IV for encryption by default.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF_8));

        // For example, 5 bytes of text give 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        ByteBuffer output = ByteBuffer.allocate(iv.length + cipherText.length);
        output.put(iv).put(cipherText);
        return Base64.encodeToString(output.array(), Base64.NO_WRAP);
    }

    /**
     * Decrypts a string made by encrypt. Throws when there is nothing to decrypt, when the key was
     * removed, or when the string was not encrypted with this key.
     */
    public String decrypt(String encrypted) throws Exception {
        if (encrypted == null) {
            throw new IllegalArgumentException("Nothing to decrypt");
        }

        // Input that is not Base64 throws IllegalArgumentException here.
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        // Anything longer than the IV goes on to the cipher. Data shorter than the IV plus the
        // 16-byte tag still fails, in doFinal.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted string");
        }

        // decrypt never creates a key, since a new key could not open text made under an earlier
        // one.
        SecretKey key = getKey(false);
        if (key == null) {
            throw new KeyStoreException("No key for " + alias);
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read in place from the first 12 bytes of the data.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
        // doFinal checks the tag. A wrong key or altered data throws AEADBadTagException, which is
        // a BadPaddingException.
        byte[] plainText = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plainText, UTF_8);
    }

    /**
     * Deletes the key of this alias; what it encrypted can no longer be decrypted.
     */
    public void removeKeys(String alias) {
        // The store chosen here must match getKey's choice, or the key would be left in place.
        if (hasAndroidKeyStore()) {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                // The Android key store must be loaded, with null, before any entry can be read or
                // deleted.
                keyStore.load(null);
                keyStore.deleteEntry(alias);
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        } else {
            SharedPreferences preferences = getKeysPreferences();
            if (preferences != null) {
                preferences.edit().remove(alias).apply();
            }
        }
    }

    private SecretKey getKey(boolean create) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
        if (hasAndroidKeyStore()) {
            return getAndroidKeyStoreKey(create);
        }
        return getPreferencesKey(create);
    }

    private static boolean hasAndroidKeyStore() {
        // AES keys in the Android key store need API 23 (M). The provider check also sends hosts
        // without that provider to the preferences file.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Security.getProvider(ANDROID_KEY_STORE) != null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private SecretKey getAndroidKeyStoreKey(boolean create) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);

        KeyStore.Entry entry;
        try {
            entry = keyStore.getEntry(alias, null);
        } catch (java.security.UnrecoverableEntryException e) {
            entry = null;
        }
        // Any other kind of entry under this alias also counts as absent.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        if (!create) {
            return null;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // The key allows only encryption and decryption in GCM with no padding, matching
        // TRANSFORMATION. A cipher asking for another mode is refused for this key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE)
                .build());
        return keyGenerator.generateKey();
    }

    private SecretKey getPreferencesKey(boolean create) throws KeyStoreException {
        SharedPreferences preferences = getKeysPreferences();
        if (preferences == null) {
            throw new KeyStoreException("No context to keep the keys");
        }

        String storedKey = preferences.getString(alias, null);
        if (storedKey != null) {
            return new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
        }
        if (!create) {
            return null;
        }

        // 256 / 8 = 32 random bytes, an AES-256 key.
        byte[] keyBytes = new byte[KEY_SIZE / 8];
        new SecureRandom().nextBytes(keyBytes);
        // commit writes synchronously, so the key is stored before any text encrypted with it is
        // returned.
        preferences.edit().putString(alias, Base64.encodeToString(keyBytes, Base64.NO_WRAP)).commit();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * The preferences file of the keys. decrypt and removeKeys get no context, so the application
     * context is the one given to encrypt, or else the running application's.
     */
    private static SharedPreferences getKeysPreferences() {
        if (applicationContext == null) {
            try {
                // This goes through reflection. Any failure leaves the context null, and then
                // getPreferencesKey throws while removeKeys does nothing.
                applicationContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception ignored) {
            }
        }
        return applicationContext == null ? null
                : applicationContext.getSharedPreferences(KEYS_PREFERENCES, Context.MODE_PRIVATE);
    }
}
