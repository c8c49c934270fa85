/*
 * Callback a host implements to learn that a key generation succeeded.
 */
package com.elratra.pgptools.fragments;

public interface GenerateKeyFragmentListener {
    void generateKeyFragmentGenerationSuccessfull(BaseFragment fragment);
}
