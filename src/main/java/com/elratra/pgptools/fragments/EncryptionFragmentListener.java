package com.elratra.pgptools.fragments;

import com.elratra.pgptools.controller.CryptionMode;

/**
 * Callback receiving a selected key fingerprint and its cryption mode.
 */
public interface EncryptionFragmentListener {
    void encryptionFragmentKeySelected(String fpr, CryptionMode mode);
}
