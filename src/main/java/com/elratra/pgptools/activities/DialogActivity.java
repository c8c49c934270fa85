package com.elratra.pgptools.activities;

import android.os.Bundle;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.fragments.BaseFragment;

/**
 * Dialog-styled activity showing the fragment named by FRAGMENT_CLASS_NAME. The extra
 * PARCELABLE_DATA reaches the fragment as the argument named by PARCELABLE_DATA_KEY.
 */
public class DialogActivity extends BaseActivity {
    public static final String FRAGMENT_CLASS_NAME = "FRAGMENT_CLASS_NAME";
    public static final String PARCELABLE_DATA_KEY = "PARCELABLE_DATA_KEY";
    public static final String PARCELABLE_DATA = "PARCELABLE_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        if (savedInstanceState == null) {
            try {
                BaseFragment fragment = (BaseFragment) Class.forName(getIntent().getStringExtra(FRAGMENT_CLASS_NAME)).newInstance();
                Bundle arguments = new Bundle();
                arguments.putParcelable(getIntent().getStringExtra(PARCELABLE_DATA_KEY), getIntent().getParcelableExtra(PARCELABLE_DATA));
                fragment.setArguments(arguments);
                fragmentsReplacer(R.id.activity_dialog_fl, fragment);
            } catch (Exception e) {
                Core.writeLogError(TAG, e);
                finish();
            }
        }
    }
}
