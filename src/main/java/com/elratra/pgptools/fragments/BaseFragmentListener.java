/*
 * Callback through which BaseFragment reports a default left header press, passing the fragment.
 */
package com.elratra.pgptools.fragments;

public interface BaseFragmentListener {
    void baseFragmentOnLeftButtonPressed(BaseFragment baseFragment);
}
