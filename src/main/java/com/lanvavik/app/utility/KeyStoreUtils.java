/*
 * Stores a fixed set of named string values in the app's SharedPreferences, each one encrypted
 * with an RSA key pair kept in the Android KeyStore and then Base64-encoded, and keeps decrypted
 * values in an in-memory cache. setValue and getValue are the entry points. Both load the KeyStore
 * and create the key pair the first time they run, and both reject names missing from
 * storedKeyNames. After that, setValue encrypts and stores, while getValue reads, decrypts and
 * caches. A random number stored under AES_WE2X is exposed through getSecretKey, and
 * encodeString/decodeString shift characters by whatever key string they are given. All state is
 * static, so every caller shares it.
 */
package com.lanvavik.app.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreUtils {

    // define variables
    private static KeyStore keyStore;
    /**
     * This is 0 until initKeyStore gets through all its steps, then 1. A failed init leaves it at
     * 0, so the next setValue or getValue tries again.
     */
    private static int keyStoreInitState = 0;

    // state cache
    private static HashMap<String, String> valueCache = new HashMap<String, String>();

    /**
     * Returns true only for names in storedKeyNames; the context is not used. On false, the
     * callers return without reading or writing anything.
     */
    private static boolean isValidKeyName(Context ctx, String keyName) {

        // try to maintain a poor man's binding for keys
        boolean flag = storedKeyNames.contains(keyName);
        if (!flag) {
            Log.e("KeyStoreUtils", "FATAL ERROR VERIFYING STORE KEY VARIABLE!");
        }
        return flag;
    }

    // init KeyStore (this is executed only once)
    private static void initKeyStore(Context ctx) {

        // task: create keyStore object
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A null load parameter is how the AndroidKeyStore provider is opened, with no stream
            // and no password.
            keyStore.load(null);
            // createKeyPair catches its own errors, so init is marked done even if key generation
            // failed. In that case the later encryptString and decryptString calls fail inside
            // their own catch blocks.
            createKeyPair(ctx);
            keyStoreInitState = 1;
        } catch (Exception e) {
            // Clearing the KeyStore and leaving the state at 0 makes the next ensureKeyStore call
            // rebuild everything from the start.
            keyStore = null;
            Log.e("KeyStoreUtils", Log.getStackTraceString(e));
        }

    } // initKeyStore()

    // function the check the init stage of the object
    private static void ensureKeyStore(Context ctx) {

        if (keyStoreInitState == 0) initKeyStore(ctx);

    } // ensureKeyStore()

    private static void createKeyPair(Context ctx) {
        try {

            // create key pair if not existing
            if (keyStore != null && !keyStore.containsAlias("We2x_Key_Entry")) {
                Calendar cStart = Calendar.getInstance();
                Calendar cEnd = Calendar.getInstance();
                // The self-signed certificate is valid from now until 1000 years from now.
                cEnd.add(Calendar.YEAR, 1000);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
                        .setAlias("We2x_Key_Entry")
                        .setSubject(new X500Principal("CN=PAVE, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(cStart.getTime()).setEndDate(cEnd.getTime())
                        .build();

                KeyPairGenerator keypairgenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                keypairgenerator.initialize(spec);
                // The pair is saved inside the KeyStore under the alias, so the returned object is
                // not kept.
                keypairgenerator.generateKeyPair();
            }

        } catch (Exception exception) {
            Log.e("KeyStoreUtils", "ERROR in createKeyPair=" + Log.getStackTraceString(exception));
        }
    }

    // define variable
    private static String _secretKey = "";

    /**
     * getValue returns "KEY DOES NOT EXIST IN SHARED PREFERENCES" when nothing is stored under
     * AES_WE2X, and "INITIAL_VALUE" when the stored value cannot be decrypted. Either way a new
     * key is generated and stored, so a key is created on first use and replaced after a decrypt
     * failure.
     */
    private static void initSecretKey(Context ctx) {

        // almost fire and forget function
        _secretKey = getValue(ctx, "AES_WE2X");

        // if needed, generate a secret key
        if (_secretKey.equals("KEY DOES NOT EXIST IN SHARED PREFERENCES") || _secretKey.equals("INITIAL_VALUE")) {
            generateSecretKey();
            setValue(ctx, "AES_WE2X", _secretKey);
            Log.e("KeyStoreUtils", "INIT SECRET KEY");
        }

    } // initSecretKey()

    private static void generateSecretKey() {

        // This gives a signed 64-bit random number in decimal: up to 19 digits, plus a leading
        // minus sign for negative values.
        _secretKey = Long.toString(new SecureRandom().nextLong());

    } // generateSecretKey()

    /**
     * Each call goes through initSecretKey. After the first read it is served from valueCache, and
     * it generates and stores a key when none exists.
     */
    public static String getSecretKey(Context ctx) {

        // check for a valid secret key
        initSecretKey(ctx);

        return _secretKey;

    } // getSecretKey()

    /**
     * URL-encodes data as cp1252 so it becomes ASCII, then adds to each character the code of the
     * key character at the same index modulo the key length. For example, "ab" with key "12" gives
     * 'a'(97)+'1'(49)=146 and 'b'(98)+'2'(50)=148. An empty key with non-empty data divides by
     * zero, and the catch turns that into "NOT_AVAILABLE". Empty data gives an empty string.
     */
    public static String encodeString(String data, String secretKey) {
        StringBuffer encrypt = new StringBuffer();

        try {
            data = URLEncoder.encode(data, "cp1252");
            int sLen = data.length();
            for (int i = 0; i < sLen; i++) {
                encrypt.append(Character.toString((char) ((int) data.charAt(i)
                        + (int) secretKey.charAt(i % secretKey.length()))));
            }
        } catch (Exception e) {
            encrypt = new StringBuffer("NOT_AVAILABLE");
            Log.e("KeyStoreUtils", e.toString());
        } finally {
            // Because the return sits in finally, both the normal path and the catch path return
            // here.
            return encrypt.toString();
        }

    } // encodeString()

    /**
     * Undoes encodeString by subtracting the same repeating key characters and then URL-decoding
     * as cp1252, so 146,148 with key "12" gives back "ab". The subtraction loop runs outside the
     * try, so an empty key with non-empty data throws ArithmeticException to the caller. A failed
     * decode returns "NOT_AVAILABLE".
     */
    public static String decodeString(String data, String secretKey) {

        int sLen = data.length();

        StringBuilder decrypt = new StringBuilder();

        for (int i = 0; i < sLen; i++) {
            decrypt.append(Character.toString((char) ((int) data.charAt(i)
                    - (int) secretKey.charAt(i % secretKey.length()))));
        }

        String str = decrypt.toString();

        try {
            str = URLDecoder.decode(str, "cp1252");
        } catch (Exception e) {
            Log.e("KeyStoreUtils", e.toString());
            str = "NOT_AVAILABLE";
        }

        return str;

    } // decodeString()

    // KeyStore encrypt function
    private static String encryptString(String s) {
        try {

            // The key is read before the empty check. If the alias is missing, getEntry yields
            // null, getCertificate throws, and the catch returns "INITIAL_VALUE".
            RSAPublicKey publicKey = (RSAPublicKey) ((KeyStore.PrivateKeyEntry) keyStore.getEntry("We2x_Key_Entry", null))
                    .getCertificate().getPublicKey();

            // setValue treats "UNAVAILABLE" as a failure and stores nothing, so an empty string
            // can never be stored.
            if (s.isEmpty()) return "UNAVAILABLE";

            // Encrypt the text
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PKCS#1 padding takes at most the key's length less 11 bytes, so a longer value is
            // encrypted one such block after another
            byte[] bytes = s.getBytes("UTF-8");
            // For a 2048-bit modulus this is 256-11=245 plain bytes per block, so a 600-byte value
            // is split into 245, 245 and 110.
            int block = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
            for (int i = 0; i < bytes.length; i += block) {
                // Each block gets a new CipherOutputStream, and closing it runs doFinal. That
                // appends one full modulus-length ciphertext block and resets the cipher for the
                // next block. The close also reaches the ByteArrayOutputStream, where close has no
                // effect.
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
                cipherOutputStream.write(bytes, i, Math.min(block, bytes.length - i));
                cipherOutputStream.close();
            }

            // Base64.DEFAULT adds line breaks; decryptString decodes with the same flag.
            String encrypted = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

            return encrypted;

        } catch (Exception e) {
            Log.e("KeyStoreUtils", "ERROR in encryptString=" + Log.getStackTraceString(e));
            // setValue checks for "INITIAL_VALUE" to detect a failed encrypt.
            return "INITIAL_VALUE";
        }

    } // encryptString()

    // Keystore decrypt function
    private static String decryptString(String s) {
        try {

            // If the alias is missing, this cast gives null, and the next line throws into the
            // catch.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("We2x_Key_Entry", null);

            // String =>> array of bytes
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            // one encrypted block (the key's length) at a time, as encryptString wrote them
            byte[] encrypted = Base64.decode(s, Base64.DEFAULT);
            // Each ciphertext block is the full modulus length, for example 256 bytes for 2048
            // bits, so the 600-byte example above becomes 768 bytes. ByteArrayInputStream stops at
            // the end of the array, so a short final block reaches the cipher truncated and fails
            // into the catch.
            int block = (((RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey()).getModulus().bitLength() + 7) / 8;
            ArrayList<Byte> values = new ArrayList<>();
            for (int i = 0; i < encrypted.length; i += block) {
                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(encrypted, i, block), output);
                int nextByte;
                // Reading until -1 makes CipherInputStream run doFinal for this block, which also
                // resets the cipher for the next one.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }
            }

            // array of bytes=>> string
            byte[] bytes = new byte[values.size()];
            // The boxed bytes are copied into a plain array and decoded as UTF-8, the same charset
            // encryptString used.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            String finalText = new String(bytes, 0, bytes.length, "UTF-8");

            return finalText;

        } catch (Exception e) {
            Log.e("KeyStoreUtils", "ERROR in decryptString=" + Log.getStackTraceString(e));
            // On "INITIAL_VALUE", getValue resets every user field to its default.
            return "INITIAL_VALUE";
        }

    } // decryptString()

    // KeyStore cache store and retrieve functions: an in-memory cache
    // of decrypted values, kept until the app is restarted.
    private static void storeCacheEntry(String key, String value) {

        // store into cache
        try {
            valueCache.put(key, value);
        } catch (Exception e) {
            Log.e("KeyStoreUtils", "ERROR in storeKsCache=" + e.toString());
        }

    } // storeCacheEntry()

    /**
     * Missing keys come back as an empty string, which getValue treats as a cache miss.
     */
    private static String getCacheEntry(String key) {

        String val = "";

        try {
            val = valueCache.get(key);
            if (val == null) val = "";
            Log.d("KeyStoreUtils", "retrieveKsCache:key=" + key);
            return val;
        } catch (Exception e) {
            Log.e("KeyStoreUtils", "ERROR in retrieveKsCache=" + e.toString());
        }

        return val;

    } // getCacheEntry()

    private static void removeCacheEntry(String key) {

        // remove from the cache
        try {
            valueCache.remove(key);
        } catch (Exception e) {
            Log.e("KeyStoreUtils", "ERROR in clearKsCache=" + e.toString());
        }

    } // removeCacheEntry()

    // KeyStore set value function
    public static void setValue(Context ctx, String key, String value) {

        try {

            Log.d("KeyStoreUtils", "setValue=key=" + key);

            // make sure the KeyStore is initialized
            ensureKeyStore(ctx);

            // parameter validation (fail silently)
            if (!isValidKeyName(ctx, key)) {
                return;
            }

            // remove cache entry (being replaced by setValue)
            removeCacheEntry(key);

            // encrypt string
            String encryptedValue = encryptString(value);

            // check value for correctness
            if ((encryptedValue.equals("INITIAL_VALUE")) ||
                    (encryptedValue.equals("UNAVAILABLE"))) {
                Log.e("KeyStoreUtils", "FATAL ERROR in encryptString");
                return;
            }

            Log.d("KeyStoreUtils", "setValue=key/encryptedValue=" + key + "/" + encryptedValue);

            SharedPreferences.Editor editor = ctx.getSharedPreferences("com.we2x.app", Context.MODE_PRIVATE).edit();
            editor.putString(key, encryptedValue);
            // apply writes in the background, so the value may reach storage after this method
            // returns.
            editor.apply();

        } catch (Exception e) {

            Log.e("KeyStoreUtils", "ERROR in setValue=" + e.toString());

        }
    }

    // KeyStore get value function
    public static String getValue(Context ctx, String key) {

        // If an exception happens before a result is set, the finally block returns this empty
        // string.
        String decryptedValue = "";

        try {

            // make sure the KeyStore is initialized
            ensureKeyStore(ctx);

            // parameter validation (fail silently)
            if (!isValidKeyName(ctx, key)) {
                return "";
            }

            // check for a cache entry
            decryptedValue = getCacheEntry(key);
            // A cache hit returns without touching preferences.
            if (!decryptedValue.equals("")) return decryptedValue;

            SharedPreferences prefs = ctx.getSharedPreferences("com.we2x.app", Context.MODE_PRIVATE);
            // "UNSPECIFIED_VALUE" marks a name with no stored preference.
            String defaultValue = "UNSPECIFIED_VALUE";
            String encryptedValue = prefs.getString(key, defaultValue);
            Log.d("KeyStoreUtils", "getValue: encryptedValue/key" + encryptedValue + "/" + key);

            if (!encryptedValue.equals(defaultValue)) {
                decryptedValue = decryptString(encryptedValue);

                // check value for correctness
                if (decryptedValue.equals("INITIAL_VALUE")) {
                    Log.e("KeyStoreUtils", "FATAL ERROR in decryptString in key " + key + ", encryptedValue='" + encryptedValue + "'");

                    // reset user to defaults
                    resetDefaults(ctx);
                } else {
                    // Only successfully decrypted values go into the cache.
                    storeCacheEntry(key, decryptedValue);
                }
            } else {
                // A missing name other than AES_WE2X is stored as "0" and read back as "0".
                // AES_WE2X instead returns the not-exist sentinel, so initSecretKey generates a
                // real key rather than using "0".
                defaultValue = "KEY DOES NOT EXIST IN SHARED PREFERENCES";
                if (!key.equals("AES_WE2X")) {
                    setValue(ctx, key, "0");
                    decryptedValue = "0";
                } else {
                    decryptedValue = defaultValue;
                }
            }

        } catch (Exception e) {

            Log.e("KeyStoreUtils", "ERROR in getValue=" + e.toString());

        } finally {

            // The return in finally makes every path, including the catch, return decryptedValue.
            return decryptedValue;

        }
    }

    // define array of stored key names for the app
    // only these key names are accepted by setValue() and getValue()
    private static final List<String> storedKeyNames = Arrays.asList(
            "ksWe2xUserId",
            "ksWe2xUserManagementStatus",
            "ksWe2xAccessToken",
            "ksWe2xEmail",
            "ksWe2xPassword",
            "ksWe2xUserName",
            "AES_WE2X",
            "ksWe2xAddressWallet",
            "ksWe2xBalanceWallet",
            "ksWe2xBalanceFiatWallet",
            "ksWe2xBalanceAvailableFiatWallet",
            "ksWe2xBalanceAvailableWallet"
    );

    // secondary exposed function
    public static void resetDefaults(Context ctx) {

        setValue(ctx, "ksWe2xUserId", "-1");
        setValue(ctx, "ksWe2xUserManagementStatus", "0");
        setValue(ctx, "ksWe2xAccessToken", "0");
        setValue(ctx, "ksWe2xEmail", "0");
        setValue(ctx, "ksWe2xUserName", "0");
        setValue(ctx, "ksWe2xPassword", "0");

        setValue(ctx, "ksWe2xAddressWallet", "0");
        setValue(ctx, "ksWe2xBalanceWallet", "0");
        setValue(ctx, "ksWe2xBalanceFiatWallet", "0");
        setValue(ctx, "ksWe2xBalanceAvailableFiatWallet", "0");
        setValue(ctx, "ksWe2xBalanceAvailableWallet", "0");

    } // resetDefaults()

    // secondary exposed function
    public static void setUserStatus(Context ctx, String userStatus, String userId, String accessToken) {

        setUserStatusDetailed(ctx, userStatus, userId, accessToken, "", "", "");

    } // setUserStatus()

    public static void setUserStatusDetailed(Context ctx,
                                             String userStatus,
                                             String userId,
                                             String accessToken,
                                             String email,
                                             String password,
                                             String userName) {

        Log.i("TAG", "setStatusOnStateMachine: " + userStatus);

        // Status and id are always passed to setValue, but an empty value is refused by
        // encryptString, so the old stored value stays. For the last four fields, an empty string
        // means "keep the current value".
        setValue(ctx, "ksWe2xUserManagementStatus", userStatus);
        setValue(ctx, "ksWe2xUserId", userId);

        // only set the following keys when a value is given
        if (!accessToken.equals("")) {
            setValue(ctx, "ksWe2xAccessToken", accessToken);
        }
        if (!email.equals("")) {
            setValue(ctx, "ksWe2xEmail", email);
        }
        if (!password.equals("")) {
            setValue(ctx, "ksWe2xPassword", password);
        }
        if (!userName.equals("")) {
            setValue(ctx, "ksWe2xUserName", userName);
        }

    } // setUserStatusDetailed()

} // class
