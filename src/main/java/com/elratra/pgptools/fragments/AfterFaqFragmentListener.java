/*
 * Callbacks fired by AfterFaqFragment when either of its two buttons is clicked.
 */
package com.elratra.pgptools.fragments;

public interface AfterFaqFragmentListener {
    void afterFaqFragmentGenerationClicked();

    void afterFaqFragmentImportClicked();
}
