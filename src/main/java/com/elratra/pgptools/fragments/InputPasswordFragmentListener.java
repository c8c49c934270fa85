package com.elratra.pgptools.fragments;

public interface InputPasswordFragmentListener {
    /**
     * Called with the key's fingerprint once its password has been checked.
     */
    void passwordAdded(String fingerprint);
}
