/*
 * Asks for the password of the key passed under KEY_BEAN, checks it with gpgManager and records it
 * if it is correct. The view is only wired when a KeyBean argument is present; otherwise the bare
 * layout is returned with no actions. A password already saved for the key's fingerprint is
 * prefilled, and the save switch is turned on. After a successful check, the password goes to
 * appManager, is saved or nulled in settingsManager according to the switch, and the listeners
 * receive the fingerprint before the hosting activity finishes.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.model.KeyBean;

import java.util.List;

public class InputPasswordFragment extends BaseFragment {
    public static final String KEY_BEAN = "KEY_BEAN";

    private KeyBean keyBean;

    private TextView fragment_input_password_header_tv;
    private Button fragment_input_password_bt;
    private EditText input_password_layout_password_et;
    private Switch input_password_layout_save_password_sw;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_password, null, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // If the argument or the bean is missing, the view fields stay null and no click
            // handling is attached.
            keyBean = bundle.getParcelable(KEY_BEAN);
            if (keyBean != null) {
                initFields(view);
            }
        }
        return view;
    }


    private void initFields(View view) {
        fragment_input_password_header_tv = view.findViewById(R.id.fragment_input_password_header_tv);
        // Appends the key name once to the header's layout text; for example, "Enter password" and
        // a key named "work" give "Enter password work".
        fragment_input_password_header_tv.post(new Runnable() {
            @Override
            public void run() {
                String text = fragment_input_password_header_tv.getText().toString();
                fragment_input_password_header_tv.setText(text + " " + keyBean.getName());
            }
        });
        fragment_input_password_bt = view.findViewById(R.id.fragment_input_password_bt);
        input_password_layout_password_et = view.findViewById(R.id.input_password_layout_password_et);
        input_password_layout_save_password_sw = view.findViewById(R.id.input_password_layout_save_password_sw);

        // Looked up by fingerprint; null means nothing is saved, so the field stays empty and the
        // switch keeps its layout state.
        String password = settingsManager.loadPassword(keyBean.getFingerprint());
        if (password != null) {
            input_password_layout_password_et.setText(password);
            input_password_layout_save_password_sw.setChecked(true);
        }

        initActions();
    }

    private void initActions() {
        fragment_input_password_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the text currently in the field against the key identified by its
                // fingerprint.
                gpgManager.checkPgpPassword(keyBean.getFingerprint(), input_password_layout_password_et.getText().toString(), new DataCallback<String>() {
                    @Override
                    public void success(String answ) {
                        String password = input_password_layout_password_et.getText().toString();
                        appManager.addPassword(keyBean.getFingerprint(), password);
                        if (input_password_layout_save_password_sw.isChecked()) {
                            settingsManager.savePassword(keyBean.getFingerprint(), password);
                        } else {
                            // With the switch off, null is saved for this fingerprint instead of
                            // leaving any earlier value untouched.
                            settingsManager.savePassword(keyBean.getFingerprint(), null);
                        }
                        getListeners(new ListenersCallBack<InputPasswordFragmentListener>(InputPasswordFragmentListener.class) {
                            @Override
                            public void success(List<InputPasswordFragmentListener> interfaces) {
                                for (InputPasswordFragmentListener listener : interfaces) {
                                    listener.passwordAdded(keyBean.getFingerprint());
                                }
                                // The activity finishes only after every listener in the list has
                                // received the fingerprint.
                                getActivity().finish();
                            }
                        });
                    }

                    @Override
                    public void error(Exception e) {
                        // A failed check only shows the message; the field and switch stay as they
                        // are, so the user can retry.
                        showToast(e.getMessage());
                    }
                });
            }
        });
    }
}
