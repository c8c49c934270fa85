package com.elratra.pgptools.controller;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;

import com.elratra.pgptools.model.KeyBean;
import com.elratra.pgptools.model.KeyServerBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Constants and small file, text and list helpers shared by the screens.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final String DEFAULT_KEYSERVER = "hkp://keys.gnupg.net";
    /**
     * Parts of the names of the key files that an earlier version kept in the files folder.
     */
    public static final String OLD_PUBLIC_KEY_SUFFIX = "publickey";
    public static final String OLD_SECRET_KEY_SUFFIX = "secretkey";
    /**
     * Attachment file names and mail subjects for encrypted and plain text.
     */
    public static final String ENCRYPTED_TEXT = "encrypted.asc";
    public static final String DECRYPTED_TEXT = "message.txt";
    public static final String ENCRYPTED_SUBJECT = "Encrypted message";
    public static final String DECRYPTED_SUBJECT = "Message";

    private static final String PGP_MESSAGE_BEGIN = "-----BEGIN PGP MESSAGE-----";
    private static final String PGP_MESSAGE_END = "-----END PGP MESSAGE-----";

    public static void copy(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            copy(in, destination);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File destination) throws IOException {
        OutputStream out = new FileOutputStream(destination);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void writeToFile(String text, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static String readFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * True for text holding an armoured PGP message, begin line before end line.
     */
    public static boolean isPgpEncrypted(String text) {
        int begin = text.indexOf(PGP_MESSAGE_BEGIN);
        return begin >= 0 && text.indexOf(PGP_MESSAGE_END, begin) > begin;
    }

    /**
     * Index of the key with this fingerprint, or null when fpr is null, the list is not loaded yet or fpr is not in it.
     */
    public static Integer searchLastFpr(String fpr, List<KeyBean> keyBeanList) {
        if (fpr != null && keyBeanList != null) {
            for (int i = 0; i < keyBeanList.size(); i++) {
                if (fpr.equals(keyBeanList.get(i).getFingerprint())) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Index of the server with this url, or null when url is null or not in the list.
     */
    public static Integer searchLastServer(String url, List<KeyServerBean> keyServerBeanList) {
        if (url != null) {
            for (int i = 0; i < keyServerBeanList.size(); i++) {
                if (url.equals(keyServerBeanList.get(i).getUrl())) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * True for an e-mail address.
     */
    public static boolean validate(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A readable file path for a file: or content: uri; null when there is none. Content is copied
     * to the cache folder first.
     */
    public static String getPath(Context context, Uri uri) {
        try {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                return file.canRead() ? file.getPath() : null;
            } else if ("content".equals(uri.getScheme())) {
                File file = new File(context.getCacheDir(), "opened_file");
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    copy(in, file);
                } finally {
                    in.close();
                }
                return file.getPath();
            }
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
        return null;
    }
}
