/*
 * Contract for the key operations the app performs: library check and install, key listing,
 * generation, removal and display, encryption and decryption, password checks, and import or
 * export through files, text and keyservers. Apart from checkLibrary, each method reports through
 * a DataCallback instead of returning a value.
 */
package com.elratra.pgptools.controller;

import com.elratra.pgptools.model.KeyBean;
import com.elratra.pgptools.model.KeyServerBean;

import java.util.List;

public interface GPGManagerI {

    /**
     * Synchronous; StartActivity calls install when it returns false.
     */
    boolean checkLibrary();

    void getKeylist(String name, DataCallback<List<KeyBean>> dataCallback, boolean showSecret);

    void install(DataCallback<Void> dataCallback);

    void generateKey(String name, String email, String keySize, String password, DataCallback<String> dataCallback);

    void removeKey(String fingerprint, DataCallback<String> dataCallback, boolean showSecret);

    void exportKeyToServer(final String fingerprint, final String keyserver, final KeyServerBean keyServerBean, final DataCallback<String> dataCallback);

    void showKeyBody(final String fingerprint, final DataCallback<String> dataCallback, boolean showSecret);

    void showFingerprint(final String keyId, final DataCallback<String> dataCallback);

    void encryptMessage(final String keyIds, final String message, final DataCallback<String> dataCallback);

    void decryptMessage(final String fingerprint, final String message, final String password, final DataCallback<String> dataCallback);

    void checkPgpPassword(final String fingerprint, final String password, final DataCallback<String> dataCallback);

    void importKeyFromServer(final String keyId, final String keyServer, final DataCallback<String> dataCallback);

    /**
     * StartActivity passes a file path and deletes the file only after success is reported.
     */
    void importKeyFromFile(final String path, final DataCallback<String> dataCallback);

    void searchKey(final String query, final String keyserver, final DataCallback<List<String>> dataCallback);

    void importKeyFromText(final String key, final DataCallback<String> dataCallback);
}
