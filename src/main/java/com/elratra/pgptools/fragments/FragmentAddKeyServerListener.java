/*
 * Callbacks for other components after a key server is saved or removed.
 */
package com.elratra.pgptools.fragments;

public interface FragmentAddKeyServerListener {
    void fragmentAddKeyServerAdded();
    void fragmentAddKeyServerRemoved();
}
