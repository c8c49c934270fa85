package com.elratra.pgptools.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.controller.SingleEncryptionFragment;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.fragments.BaseFragment;
import com.elratra.pgptools.fragments.ImportKeyFragment;

import java.io.File;

/**
 * Receives a file from another app (ACTION_VIEW or ACTION_SEND). A PGP key block opens the import
 * screen with the key text, any other file the standalone encryption screen with the file.
 */
public class OpenFileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_file);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Uri uri = Intent.ACTION_SEND.equals(intent.getAction()) ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
            String path = uri == null ? null : Utils.getPath(this, uri);
            String text = null;
            try {
                text = path == null ? null : Utils.readFromFile(new File(path));
            } catch (Exception e) {
                Core.writeLogError(TAG, e);
            }
            if (text == null) {
                showToast(getString(R.string.error_getting_file));
                finish();
                return;
            }
            BaseFragment fragment;
            Bundle arguments = new Bundle();
            if (text.contains("-----BEGIN PGP PUBLIC KEY BLOCK-----") || text.contains("-----BEGIN PGP PRIVATE KEY BLOCK-----")) {
                fragment = new ImportKeyFragment();
                arguments.putString(ImportKeyFragment.ACTION_KEY, text);
            } else {
                fragment = new SingleEncryptionFragment();
                arguments.putString(SingleEncryptionFragment.ACTION_FILE_PATH, path);
            }
            fragment.setArguments(arguments);
            fragmentsReplacer(R.id.activity_open_file_fl, fragment);
        }
    }
}
