/*
 * Hosts an EncryptionFragment as a standalone encryption screen. It forwards an optional file path
 * argument to that child, and the header's left button closes the whole activity.
 */
package com.elratra.pgptools.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.pgptools.R;
import com.elratra.pgptools.fragments.BaseFragment;
import com.elratra.pgptools.fragments.EncryptionFragment;

public class SingleEncryptionFragment extends BaseFragment {
    public static String ACTION_FILE_PATH = "ACTION_FILE_PATH";
    private String actionFilePath;
    private EncryptionFragment encryptionFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_encryption, null, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments the path stays null, and the child then receives a null path.
            actionFilePath = arguments.getString(ACTION_FILE_PATH);
        }
        initFields(view);
        return view;
    }

    @Override
    protected void onLeftButtonPressed() {
        // Finishes the activity instead of notifying BaseFragmentListener listeners as the base
        // class does.
        getCurrentActivity().finish();
    }

    @Override
    public void onRightButtonPressed(View v) {
        // The header belongs to this fragment, so right presses are passed on to the embedded
        // child.
        encryptionFragment.onRightButtonPressed(v);
    }

    private void initFields(View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, View.VISIBLE, getCurrentActivity().getString(R.string.encryption));
        Bundle arguments = new Bundle();
        arguments.putString(ACTION_FILE_PATH, actionFilePath);
        encryptionFragment = new EncryptionFragment();
        encryptionFragment.setArguments(arguments);
        fragmentsReplacer(R.id.fragment_single_encryption_fl, encryptionFragment);
    }
}
