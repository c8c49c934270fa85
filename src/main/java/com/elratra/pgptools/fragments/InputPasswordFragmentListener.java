package com.elratra.pgptools.fragments;

public interface InputPasswordFragmentListener {
    /**
     * Called with the key's fingerprint once its password has been checked, even though the
     * parameter is named keyId.
     */
    void passwordAdded(String keyId);
}
