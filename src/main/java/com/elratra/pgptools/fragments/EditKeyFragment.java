/*
 * Shows one key's text and offers ways to copy it, email it, remove it or upload it. onCreateView
 * reads the key fingerprint and name from the fragment arguments. initFields and initActions then
 * build the views and ask gpgManager for the key body. The header's right button opens a popup
 * with three actions. Each action runs through DataCallback chains on gpgManager, dbManager and
 * settingsManager. A removed key is reported to every EditKeyFragmentListener. Emailing writes a
 * temporary copy of the key file, and onActivityResult deletes it when the send request returns.
 */
package com.elratra.pgptools.fragments;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.exceptions.DeleteSecretFirstException;
import com.elratra.pgptools.model.KeyBean;
import com.elratra.pgptools.model.KeyServerBean;

import java.io.File;
import java.util.List;

public class EditKeyFragment extends FragmentsWithKeyStrategy {
    /**
     * Argument key for the fingerprint of the key to show; without it the fragment builds no
     * fields.
     */
    public static final String KEY_FPR = "KEY_FPR";
    /**
     * Argument key for the display name, which also becomes the base name of the emailed file.
     */
    public static final String KEY_NAME = "KEY_NAME";
    private TextView fragment_edit_key_key_name_tv;
    private EditText fragment_edit_key_body_et;
    /**
     * Temporary copy of the key file made for emailing; deleted in onActivityResult.
     */
    private File sendingFile;
    private String keyFpr;
    private String keyName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is returned even when the arguments are bad, so the user sees an empty screen
        // plus a toast instead of a crash.
        View rootView = inflater.inflate(R.layout.fragment_edit_key, null, false);
        Bundle bundle;
        try {
            bundle = initBundle();
        } catch (Exception e) {
            showToast(e.getMessage());
            return rootView;
        }
        // A missing fingerprint stops setup here, so initFields, and with it initActions and the
        // popup wiring, never run.
        keyFpr = bundle.getString(KEY_FPR);
        if (keyFpr == null) {
            showToast("keyFpr == null");
        } else {
            keyName = bundle.getString(KEY_NAME);

            initFields(rootView);
        }
        return rootView;
    }

    private void initFields(View rootView) {
        initHeader(rootView, View.VISIBLE, View.VISIBLE, View.VISIBLE, getCurrentActivity().getString(R.string.key_info));
        initClipboardPanel(rootView);
        // The shared clipboard panel is reused with its left button relabelled as copy; the right
        // button is hidden, since only copying out of this screen is offered.
        clipboard_paste_left_bt.setText(getCurrentActivity().getString(R.string.copy));
        clipboard_paste_right_bt.setVisibility(View.GONE);

        fragment_edit_key_key_name_tv = rootView.findViewById(R.id.fragment_edit_key_key_name_tv);
        fragment_edit_key_body_et = rootView.findViewById(R.id.fragment_edit_key_body_et);

        // The body field's height is stored per fragment class in a FragmentsBean from appManager,
        // so it is measured once and reused on later visits.
        final FragmentsBean fragmentsBean = appManager.getFragmentsBean(getClass());
        Integer height = fragmentsBean.getHeight(fragment_edit_key_body_et.getId());
        if (height == null) {
            // On the first visit the height is only known after layout, so it is read in a posted
            // runnable. It is then saved and used as the max height, which keeps a long key from
            // stretching the field.
            fragment_edit_key_body_et.post(new Runnable() {
                @Override
                public void run() {
                    int height = fragment_edit_key_body_et.getHeight();
                    fragmentsBean.setHeight(fragment_edit_key_body_et.getId(), height);
                    fragment_edit_key_body_et.setMaxHeight(height);
                    appManager.setFragmentsBean(EditKeyFragment.this.getClass(), fragmentsBean);
                }
            });
        } else {
            fragment_edit_key_body_et.setMaxHeight(height);
        }

        initActions();
    }

    @Override
    protected void clipboardLeftBtnPressed() {
        // Copies the whole body text as plain text, labelled with the app name.
        ClipData clip = ClipData.newPlainText(getCurrentActivity().getString(R.string.app_name), fragment_edit_key_body_et.getText().toString());
        clipboardManager.setPrimaryClip(clip);
        showToast(getCurrentActivity().getString(R.string.copied));
    }

    private void initActions() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment_edit_key_key_name_tv.setText(keyName);
            }
        });

        // The secret flag of keyKind decides whether the secret or the public form of the key is
        // fetched. On success the text is set through handler rather than inside the callback.
        gpgManager.showKeyBody(keyFpr, new DataCallback<String>() {
            @Override
            public void success(final String answer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_edit_key_body_et.setText(answer);
                    }
                });
            }

            @Override
            public void error(Exception e) {
                showToast(e.getMessage());
            }
        }, keyKind.isSecret());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 is the same request code passed to sendFile below. When that request returns, the
        // temporary .asc copy is deleted, whatever resultCode says.
        switch (requestCode) {
            case 3:
                if (sendingFile != null) {
                    sendingFile.delete();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRightButtonPressed(View v) {
        // Inflates the popup and wires three entries: send by email, remove, and upload to
        // keyserver. Each one dismisses the popup itself.
        showPopup(v, R.layout.fragment_edit_key_popup, new DataCallback<PopupBean>() {
            @Override
            public void success(PopupBean popupBean) {
                View popupWindow = popupBean.layout;

                final PopupWindow changeStatusPopUp = popupBean.changeStatusPopUp;

                TextView fragment_edit_key_popup_to_email_tv = popupWindow.findViewById(R.id.fragment_edit_key_popup_to_email_tv);
                fragment_edit_key_popup_to_email_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStatusPopUp.dismiss();
                        // The copy goes in the external cache dir, named after the key, e.g. name
                        // "alice" gives alice.asc. It stays there until onActivityResult gets
                        // request code 3.
                        sendingFile = new File(getCurrentActivity().getExternalCacheDir(), keyName + ".asc");
                        // If creating or copying the file fails, the error is logged and shown,
                        // and nothing is sent.
                        try {
                            sendingFile.createNewFile();
                            Utils.copy(keyKind.getFile(), sendingFile);
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                            showToast(e.getMessage());
                            return;
                        }
                        sendFile(sendingFile.getPath(), 3);
                    }
                });

                TextView fragment_edit_key_popup_remove_tv = popupWindow.findViewById(R.id.fragment_edit_key_popup_remove_tv);
                fragment_edit_key_popup_remove_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Removal runs only after the user confirms. Cancel has no listener, so it
                        // just closes the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(getCurrentActivity())
                                .setTitle(getCurrentActivity().getString(R.string.removing_key))
                                .setMessage(getCurrentActivity().getString(R.string.really_remove_key))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After removal succeeds, the list of keys of the same
                                        // kind is reloaded so that a still existing key can become
                                        // the last selected one.
                                        gpgManager.removeKey(keyFpr, new DataCallback<String>() {
                                            @Override
                                            public void success(String answer) {
                                                gpgManager.getKeylist(null, new DataCallback<List<KeyBean>>() {
                                                    @Override
                                                    public void success(List<KeyBean> list) {
                                                        // On an empty list no selection is saved. Otherwise
                                                        // the first key is stored: for secret keys as the
                                                        // decrypt choice, for public keys as the encrypt
                                                        // choice.
                                                        if (!list.isEmpty()) {
                                                            CryptionMode cryptionMode = keyKind.isSecret() ? CryptionMode.DECRYPT_MODE : CryptionMode.ENCRYPT_MODE;
                                                            settingsManager.saveLastSelectedKey(list.get(0).getFingerprint(), cryptionMode);
                                                        }

                                                        // Every registered EditKeyFragmentListener is told
                                                        // about the removal before onLeftButtonPressed
                                                        // leaves this screen.
                                                        getListeners(new ListenersCallBack<EditKeyFragmentListener>(EditKeyFragmentListener.class) {
                                                            @Override
                                                            public void success(List<EditKeyFragmentListener> listeners) {
                                                                for (EditKeyFragmentListener item : listeners) {
                                                                    item.editKeyFragmentRemovedKey();
                                                                }
                                                                onLeftButtonPressed();
                                                            }
                                                        });
                                                    }
                                                }, keyKind.isSecret());
                                            }

                                            @Override
                                            public void error(Exception e) {
                                                // DeleteSecretFirstException gets its own localized
                                                // message; any other failure shows the raw exception
                                                // text.
                                                if (e instanceof DeleteSecretFirstException) {
                                                    showToast(getCurrentActivity().getString(R.string.delete_secret_first));
                                                } else {
                                                    showToast(e.getMessage());
                                                }
                                            }
                                        }, keyKind.isSecret());
                                    }
                                }).create();
                        dialog.show();
                        // The dialog is shown before the popup is dismissed; it does not depend on
                        // the popup staying open.
                        changeStatusPopUp.dismiss();
                    }
                });

                TextView fragment_edit_key_popup_to_server_tv = popupWindow.findViewById(R.id.fragment_edit_key_popup_to_server_tv);
                fragment_edit_key_popup_to_server_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStatusPopUp.dismiss();
                        // The keyserver list is looked up by the last selected server url. An
                        // empty result goes to the callback's own error handler.
                        final String keyserverUrl = settingsManager.loadLastSelectedServer();
                        dbManager.getKeyserversList(keyserverUrl, new DataCallback<List<KeyServerBean>>() {
                            @Override
                            public void success(List<KeyServerBean> keyServerBeanList) {
                                if (keyServerBeanList.isEmpty()) {
                                    error(new Exception("error reading server data"));
                                    return;
                                } else {
                                    // Only the first entry is checked. If its url starts with
                                    // LDAP_URL_PREFIX it is passed as the LDAP server; otherwise
                                    // null is passed and the export relies on keyserverUrl alone.
                                    KeyServerBean ldapServer = keyServerBeanList.get(0);
                                    if (!ldapServer.getUrl().startsWith(KeyServerBean.LDAP_URL_PREFIX)) {
                                        ldapServer = null;
                                    }
                                    gpgManager.exportKeyToServer(keyFpr, keyserverUrl, ldapServer, new DataCallback<String>() {
                                        @Override
                                        public void success(String s) {
                                            showToast(getCurrentActivity().getString(R.string.upload_to_keyserver_successful));
                                        }

                                        @Override
                                        public void error(Exception e) {
                                            showToast(e.getMessage());
                                        }
                                    });
                                }
                            }
                        });

                    }
                });
            }
        });
    }
}
