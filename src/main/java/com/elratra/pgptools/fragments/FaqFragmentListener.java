package com.elratra.pgptools.fragments;

/**
 * Callback fired when the user presses done on the last help page.
 */
public interface FaqFragmentListener {
    void faqFragmentDoneClicked();
}
