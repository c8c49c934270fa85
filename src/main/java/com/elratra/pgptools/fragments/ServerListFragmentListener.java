/*
 * Callbacks from the server list screen: add tapped, edit tapped with a URL, server selected.
 */
package com.elratra.pgptools.fragments;

public interface ServerListFragmentListener {
    public void serverListFragmentAddServerClicked();

    public void serverListFragmentEditServerClicked(final String url);

    public void serverSelected(String url);
}
