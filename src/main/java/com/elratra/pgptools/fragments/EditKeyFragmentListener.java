/*
 * Callback for screens that must react when a key is removed.
 */
package com.elratra.pgptools.fragments;

public interface EditKeyFragmentListener {
    void editKeyFragmentRemovedKey();
}
