/*
 * Callbacks for host listeners; the fragment calls serverkeyListFragmentServerSelected when a
 * server is chosen.
 */
package com.elratra.pgptools.fragments;

public interface ServerkeyListFragmentListener {
	void serverkeyListFragmentKeyImported();
	
	void serverkeyListFragmentServerSelected();
}
