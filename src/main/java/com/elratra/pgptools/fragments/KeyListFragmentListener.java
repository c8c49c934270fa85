/*
 * Callbacks that KeyListFragment sends to its listeners: a saved key choice for each mode, and
 * requests to open editing or search.
 */
package com.elratra.pgptools.fragments;

import com.elratra.pgptools.controller.CryptionMode;

public interface KeyListFragmentListener {

	void keyListFragmentKeySelected(String fpr, CryptionMode cryptionMode);
	void startEditKeyFragment(CryptionMode cryptionMode, String fpr, String name);
	void startSearchKeyFragment(CryptionMode cryptionMode, String text);
	
}
