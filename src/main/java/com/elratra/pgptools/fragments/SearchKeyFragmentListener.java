package com.elratra.pgptools.fragments;

import com.elratra.pgptools.controller.CryptionMode;

/**
 * fpr is the fingerprint of the tapped key. cryptionMode comes from the fragment's key kind.
 */
public interface SearchKeyFragmentListener {
    public void searchKeyFragmentKeySelected(final String fpr, CryptionMode cryptionMode);
}
