/*
 * Callbacks a host implements to learn of finished key imports and of the server-import choice.
 */
package com.elratra.pgptools.fragments;

public interface ImportKeyFragmentListener {
    void importKeyFragmentImportFromFile(BaseFragment fragment);

    void importKeyFragmentImportFromText(BaseFragment fragment);

    void importKeyFragmentImportFromServer(BaseFragment fragment);

    void importKeyFragmentImportFromServerClicked();
}
