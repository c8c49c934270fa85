/*
 * Builds the form for creating a new PGP key pair. onCreateView inflates the layout, initFields
 * binds the views, and initActions wires the clicks. The generate button checks name, email and
 * password in that order and stops at the first failure with a toast. It then takes the key size
 * from the checked radio button's label and calls gpgManager.generateKey while a progress dialog
 * is shown. On success it can store the password through settingsManager and notifies each
 * GenerateKeyFragmentListener it is given; on error it hides the dialog and shows the exception
 * message.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.controller.Utils;

import java.util.List;

public class GenerateKeyFragment extends BaseFragment {

    /**
     * The key size comes from the checked button's label text, not its id.
     */
    private RadioGroup fragment_generate_key_key_length_rg;

    /**
     * Read as the key's name; an empty value blocks generation.
     */
    private EditText fragment_generate_key_comment_et;
    private EditText input_password_layout_password_et;
    private EditText fragment_generate_key_email_et;

    private ImageView fragment_generate_key_back_iv;
    /**
     * Read when generation succeeds, to decide whether the password is persisted.
     */
    private Switch input_password_layout_save_password_sw;
    private Button fragment_generate_key_generate_bt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_generate_key, null, false);

        // Must run before the view is returned, because it also attaches the click listeners.
        initFields(view);

        return view;
    }

    private void initFields(View view) {
        fragment_generate_key_back_iv = view.findViewById(R.id.fragment_generate_key_back_iv);
        fragment_generate_key_comment_et = view.findViewById(R.id.fragment_generate_key_comment_et);
        fragment_generate_key_email_et = view.findViewById(R.id.fragment_generate_key_email_et);
        input_password_layout_password_et = view.findViewById(R.id.input_password_layout_password_et);
        input_password_layout_save_password_sw = view.findViewById(R.id.input_password_layout_save_password_sw);
        fragment_generate_key_key_length_rg = view.findViewById(R.id.fragment_generate_key_key_length_rg);
        fragment_generate_key_generate_bt = view.findViewById(R.id.fragment_generate_key_generate_bt);

        // Called only after every view is found, since the listeners dereference these fields.
        initActions();
    }

    private void initActions() {
        fragment_generate_key_back_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftButtonPressed();
            }
        });
        fragment_generate_key_generate_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is not trimmed, so a name made only of spaces passes the empty check.
                final String name = fragment_generate_key_comment_et.getText().toString();
                if (name.isEmpty()) {
                    showToast(getCurrentActivity().getResources().getString(R.string.error_name_empty));
                } else {
                    // The email is trimmed before validation, and the trimmed value is what
                    // generateKey receives.
                    final String email = fragment_generate_key_email_et.getText().toString().trim();
                    if (!Utils.validate(email)) {
                        showToast(getCurrentActivity().getResources().getString(R.string.error_email_invalid));
                    } else {
                        final String password = input_password_layout_password_et.getText().toString();
                        // The password is kept exactly as typed, and the same string is later
                        // saved if the switch is on.
                        if (password.isEmpty()) {
                            showToast(getCurrentActivity().getResources().getString(R.string.error_password_empty));
                        } else {
                            // Looks up the checked button by id inside the group; for example, a
                            // button labeled "2048" yields the keySize string "2048".
                            RadioButton radioButton = fragment_generate_key_key_length_rg.findViewById(fragment_generate_key_key_length_rg.getCheckedRadioButtonId());
                            String keySize = radioButton.getText().toString();
                            // Shown before the asynchronous call; both callbacks hide it.
                            showProgressDialog(getCurrentActivity().getResources().getString(R.string.generation));
                            gpgManager.generateKey(name, email, keySize, password, new DataCallback<String>() {
                                @Override
                                public void success(String answ) {
                                    hideProgressDialog();
                                    // The switch is read when the callback runs, not at click
                                    // time, so toggling it during generation still counts.
                                    if (input_password_layout_save_password_sw.isChecked()) {
                                        // The password is stored under the string the generator
                                        // returns.
                                        settingsManager.savePassword(answ, password);
                                    }
                                    // Listeners are told only after the password has been saved.
                                    getListeners(new ListenersCallBack<GenerateKeyFragmentListener>(GenerateKeyFragmentListener.class) {
                                        @Override
                                        public void success(List<GenerateKeyFragmentListener> interfaces) {
                                            for (GenerateKeyFragmentListener listener : interfaces) {
                                                listener.generateKeyFragmentGenerationSuccessfull(GenerateKeyFragment.this);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void error(Exception e) {
                                    hideProgressDialog();
                                    // Base error handling runs before the toast.
                                    super.error(e);
                                    showToast(e.getMessage());
                                }
                            });
                        }
                    }
                }
            }
        });
    }

}
