package com.elratra.pgptools.controller;

/**
 * The interface for SettingsManager
 */

public interface SettingsManagerI {
    /**
     * Store last selected key for encryption or decryption.
     */
    void saveLastSelectedKey(String fpr, CryptionMode cryptionMode);

    /**
     * Load last selected key for encryption or decryption.
     *
     * @return Last selected key.
     */
    String loadLastSelectedKey(CryptionMode cryptionMode);

    /**
     * Load last selected key server url.
     *
     * @return URL of keyserver.
     */
    String loadLastSelectedServer();

    /**
     * Store last selected key server url.
     *
     * @param url URL of keyserver.
     */
    void saveLastSelectedServer(String url);

    /**
     * Store secret key password. Password will be encrypted.
     *
     * @param fpr      fingerprint of secret key.
     * @param password secret key password.
     */
    void savePassword(String fpr, String password);

    /**
     * Load secret key password that was stored by savePassword() method.
     *
     * @param fpr Fingerprint of secret key.
     *
     * @return Password for given fingerprint.
     */
    String loadPassword(String fpr);

    /**
     * Load last selected fragment.
     *
     * @return Last selected page.
     */
    int loadLastSelectedPage();

    /**
     * Store last selected fragment.
     *
     * @param page last selected page
     */
    void saveLastSelectedPage(int page);
}
