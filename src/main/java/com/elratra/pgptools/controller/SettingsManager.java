/*
 * Persists user choices in Android SharedPreferences. The last chosen public and secret key
 * fingerprints, the keyserver URL and the page index go to the "settings" file. Per-key passwords
 * are encrypted with AES256Cipher under a constant key and stored in a separate "key_passwords"
 * file. Each public method hands off to one private typed load or save helper, which reopens the
 * preferences file in private mode on every call and queues writes with apply(). The helpers catch
 * and log exceptions through Core, so callers get null, 0 or the default instead of an exception.
 */
package com.elratra.pgptools.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.elratra.pgptools.utils.AES256Cipher;

import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Allows to save setting to the device.
 * Is used to save last selected server, last selected key,
 * last key password and last selected page.
 */
public class SettingsManager implements SettingsManagerI {
    private static final String TAG = SettingsManager.class.getSimpleName();
    private static final String SETTINGS_FILE = "settings";
    private static final String KEY_PASSWORDS_FILE = "key_passwords";
    private static final String LAST_SELECTED_PUBLIC_KEY = "last_selected_public_key";
    private static final String LAST_SELECTED_SECRET_KEY = "last_selected_secret_key";
    private static final String LAST_SELECTED_SERVER = "last_selected_server";
    private static final String LAST_SELECTED_PAGE = "last_selected_page";
    /**
     * Constant key handed to AES256Cipher for both encrypt and decrypt. Changing it makes every
     * password already stored in key_passwords fail to decrypt, and loadPassword then returns
     * null.
     */
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
    private Context context;

    /**
     * Only the context is kept; every load and save reaches SharedPreferences through it.
     */
    public SettingsManager(Context context, ThreadPoolExecutor executor) {
        this.context = context;
    }


    @Override
    public void saveLastSelectedKey(String fpr, CryptionMode cryptionMode) {
        try {
            // Encryption and decryption fingerprints live under separate keys, so choosing one
            // mode never overwrites the other. A null mode throws in the switch and is only
            // logged.
            switch (cryptionMode) {
                case ENCRYPT_MODE:
                    saveString(SETTINGS_FILE, LAST_SELECTED_PUBLIC_KEY, fpr);
                    break;
                case DECRYPT_MODE:
                    saveString(SETTINGS_FILE, LAST_SELECTED_SECRET_KEY, fpr);
                    break;
            }
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    @Override
    public String loadLastSelectedKey(CryptionMode cryptionMode) {
        // Stays null when nothing was saved, when the mode matches neither case, or when reading
        // throws.
        String fpr = null;
        try {
            switch (cryptionMode) {
                case ENCRYPT_MODE:
                    fpr = loadString(SETTINGS_FILE, LAST_SELECTED_PUBLIC_KEY);
                    break;
                case DECRYPT_MODE:
                    fpr = loadString(SETTINGS_FILE, LAST_SELECTED_SECRET_KEY);
                    break;
            }
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
        return fpr;
    }

    @Override
    public String loadLastSelectedServer() {
        String s = loadString(SETTINGS_FILE, LAST_SELECTED_SERVER);
        // A missing entry or a failed read falls back to Utils.DEFAULT_KEYSERVER.
        if (s == null) {
            s = Utils.DEFAULT_KEYSERVER;
        }
        return s;
    }

    @Override
    public void saveLastSelectedServer(String url) {
        saveString(SETTINGS_FILE, LAST_SELECTED_SERVER, url);
    }

    @Override
    public void savePassword(String key, String password) {
        try {
            String encrPassword = null;
            // A null password is passed straight to putString, which Android treats as removing
            // the key, so this clears that fingerprint's saved password.
            if (password != null) {
                encrPassword = AES256Cipher.encrypt(ENCRYPT_KEY, password);
            }
            saveString(KEY_PASSWORDS_FILE, key, encrPassword);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    @Override
    public String loadPassword(String key) {
        String password = loadString(KEY_PASSWORDS_FILE, key);
        String decryptedPassword = null;
        // Only GeneralSecurityException is caught here: it is logged and yields null, while other
        // exceptions from decrypt propagate.
        if (password != null) {
            try {
                decryptedPassword = AES256Cipher.decrypt(ENCRYPT_KEY, password);
            } catch (GeneralSecurityException e) {
                Core.writeLogError(TAG, e);
            }
        }
        return decryptedPassword;
    }

    @Override
    public int loadLastSelectedPage() {
        // Returns 0 when no page was saved or the read failed, so page 0 is the default.
        return loadInteger(SETTINGS_FILE, LAST_SELECTED_PAGE);
    }

    @Override
    public void saveLastSelectedPage(int value) {
        saveInteger(SETTINGS_FILE, LAST_SELECTED_PAGE, value);
    }

    /**
     * Defaults to null when the key is absent. A stored value of another type makes getString
     * throw, which is logged and also gives null.
     */
    private String loadString(String filename, String key) {
        String s = null;
        try {
            s = context.getSharedPreferences(filename, Context.MODE_PRIVATE).getString(key, null);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
        return s;
    }

    private void saveString(String filename, String key, String value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later load in this process already sees the new value.
            editor.apply();
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    private Set<String> loadStringSet(String filename, String key) {
        Set<String> stringSet = null;
        try {
            stringSet = context.getSharedPreferences(filename, Context.MODE_PRIVATE).getStringSet(key, null);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
        return stringSet;
    }

    private void saveStringSet(String filename, String key, Set<String> value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet(key, value);
            editor.apply();
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    /**
     * Missing key or failed read gives false.
     */
    private boolean loadBoolean(String filename, String key) {
        boolean s = false;
        try {
            s = context.getSharedPreferences(filename, Context.MODE_PRIVATE).getBoolean(key, false);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
        return s;
    }

    private void saveBoolean(String filename, String key, boolean value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    /**
     * Missing key or failed read gives 0.
     */
    private int loadInteger(String filename, String key) {
        int s = 0;
        try {
            s = context.getSharedPreferences(filename, Context.MODE_PRIVATE).getInt(key, 0);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
        return s;
    }

    private void saveInteger(String filename, String key, int value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }
}
