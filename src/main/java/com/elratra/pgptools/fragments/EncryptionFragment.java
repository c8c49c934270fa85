/*
 * Provides one screen where the user types or pastes text, picks a key from a spinner and encrypts
 * or decrypts the text in place through gpgManager, then copies it or hands it to other apps as
 * text or as a cached file. Two strategy objects hold the mode-specific behaviour. cryptionModeAbs
 * decides whether the spinner shows public or private keys, what the action button does and how
 * sending is confirmed. clipboardModeAbs decides whether the left clipboard button pastes or
 * copies. A text watcher drives both: each edit is checked on the executor, text that
 * Utils.isPgpEncrypted recognises switches to decrypt mode, other non-empty text to encrypt mode,
 * and empty text back to encrypt and paste, while key lists are reloaded through refreshKeys after
 * keys are generated, imported or removed.
 */
package com.elratra.pgptools.fragments;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.activities.DialogActivity;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.KeySpinnerArrayAdapter;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.controller.PrivateAdapter;
import com.elratra.pgptools.controller.PublicAdapter;
import com.elratra.pgptools.controller.SingleEncryptionFragment;
import com.elratra.pgptools.controller.SpinnerInteractionListener;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.model.KeyBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the listener interfaces of the key dialogs so their results come back here; most
 * callbacks either reload the key lists or forward a selected fingerprint to the active mode, and
 * several have empty bodies.
 */
public class EncryptionFragment extends BaseFragment implements GenerateKeyFragmentListener, InputPasswordFragmentListener, KeyListFragmentListener, ServerkeyListFragmentListener, ImportKeyFragmentListener, SearchKeyFragmentListener, EditKeyFragmentListener {
    /**
     * Path of a file whose content is loaded into the editor at start-up, taken from the fragment
     * arguments; stays null when no arguments or no path were passed.
     */
    private String actionFilePath;
    /**
     * Rebuilt on every setClipboardMode call, even when the requested mode is already active, so
     * its init runs again each time.
     */
    private ClipboardModeAbs clipboardModeAbs;
    /**
     * Stays the same object while the mode is unchanged, because setCryptionMode only builds a new
     * one when the requested mode differs from the current one.
     */
    private CryptionModeAbs cryptionModeAbs;
    /**
     * Key last reported by the spinner's selection listener; the action button refuses to run
     * while it is null, and encryption and decryption both use its fingerprint.
     */
    private KeyBean currentKeyBean;
    /**
     * Backing lists for the two adapters; refreshAdapters clears and refills them in place so the
     * adapters keep referring to the same list objects.
     */
    private ArrayList<KeyBean> privateList, publicList;
    private PrivateAdapter privateAdapter;
    private PublicAdapter publicAdapter;
    private Button fragment_encryption_encrypt_bt;
    private Spinner fragment_encryption_spinner;
    private EditText fragment_encryption_et;
    private ScrollView fragment_encryption_sw;
    private static final String TAG = EncryptionFragment.class.getSimpleName();
    /**
     * Cached file written for the latest attachment send; deleted when the share activity returns
     * with request code 4 or when an unencrypted send is cancelled.
     */
    private File sendingFile;
    /**
     * Shared between the UI thread and the executor loop in checkingText: this holds the newest
     * editor text, needCheck marks an edit the loop has not handled yet, and inCycle stops a
     * second loop from starting while one is running.
     */
    private String checkingText;
    boolean needCheck;
    boolean inCycle;

    /**
     * A change of mode makes the new strategy's refreshSpinners swap the spinner adapter, relabel
     * the action button and restore the saved key. Calling again with the same mode does nothing,
     * so the text check loop can call this on every pass without resetting the spinner.
     */
    public void setCryptionMode(CryptionMode currentCryptionMode) {
        if (cryptionModeAbs == null || currentCryptionMode != cryptionModeAbs.getCryptionMode()) {
            switch (currentCryptionMode) {
                case ENCRYPT_MODE:
                    cryptionModeAbs = new EncryptModeExt();
                    break;
                case DECRYPT_MODE:
                    cryptionModeAbs = new DecryptModeExt();
                    break;
            }
            refreshSpinners();
        }
    }

    /**
     * Opens the popup with the two send options. Both dismiss the popup first and show a toast
     * instead of sending when the editor is empty; the active mode then decides whether a
     * confirmation is asked.
     */
    @Override
    public void onRightButtonPressed(View v) {
        Core.writeLog(TAG, "onRightButtonPressed");
        showPopup(v, R.layout.fragment_encryption_popup, new DataCallback<PopupBean>() {
            @Override
            public void success(PopupBean popupBean) {
                Core.writeLog(TAG, "showPopup");
                View layout = popupBean.layout;
                final PopupWindow changeStatusPopUp = popupBean.changeStatusPopUp;
                TextView fragment_encryption_popup_send_as_attachment_tv = layout.findViewById(R.id.fragment_encryption_popup_send_as_attachment_tv);
                fragment_encryption_popup_send_as_attachment_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStatusPopUp.dismiss();
                        if (fragment_encryption_et.getText().toString().isEmpty()) {
                            showToast(getCurrentActivity().getString(R.string.nothing_to_send));
                        } else {
                            String filename = cryptionModeAbs.getFileName();
                            // Written to the external cache directory under a file name chosen by
                            // the mode. The reference is kept in sendingFile so onActivityResult,
                            // or a cancelled confirmation, can delete the file.
                            sendingFile = new File(getCurrentActivity().getExternalCacheDir(), filename);
                            try {
                                // A write failure shows the exception message and returns before
                                // the mode is asked to send.
                                Utils.writeToFile(fragment_encryption_et.getText().toString(), sendingFile);
                            } catch (IOException e) {
                                showToast(e.getMessage());
                                return;
                            }
                            cryptionModeAbs.sendFileAsAttachment();
                        }
                    }
                });
                TextView fragment_encryption_popup_send_as_text_tv = layout.findViewById(R.id.fragment_encryption_popup_send_as_text_tv);
                fragment_encryption_popup_send_as_text_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStatusPopUp.dismiss();
                        if (fragment_encryption_et.getText().toString().isEmpty()) {
                            showToast(getCurrentActivity().getString(R.string.nothing_to_send));
                        } else {
                            cryptionModeAbs.sendAsText();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shares the editor text through a chooser as an e-mail style message, with the subject chosen
     * by the current mode; an exception while starting the chooser is only logged.
     */
    private void sendText() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        String subj = cryptionModeAbs.getSubj();
        i.putExtra(Intent.EXTRA_SUBJECT, subj);
        i.putExtra(Intent.EXTRA_TEXT, fragment_encryption_et.getText().toString());
        try {
            startActivity(Intent.createChooser(i, getCurrentActivity().getString(R.string.send_text)));
        } catch (Exception ex) {
            Core.writeLogError(TAG, ex);
        }
    }

    /**
     * Request code 4 is the one both modes pass to sendFile, so returning from that share removes
     * the cached attachment whatever the result code is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4:
                if (sendingFile != null) {
                    sendingFile.delete();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshSpinners() {
        cryptionModeAbs.refreshSpinners();
    }

    /**
     * Builds a fresh strategy and calls init, which posts the matching paste or copy label to the
     * left clipboard button.
     */
    public void setClipboardMode(ClipboardMode currentClipboardMode) {
        switch (currentClipboardMode) {
            case PASTE_MODE:
                clipboardModeAbs = new PasteModeExt();
                break;
            case COPY_MODE:
                clipboardModeAbs = new CopyModeExt();
                break;
        }
        clipboardModeAbs.init();
    }

    /**
     * Called when the password dialog reports a password; retries decryptMessage, which looks the
     * password up again through appManager.
     */
    @Override
    public void passwordAdded(String fingerprint) {
        decryptMessage();
    }

    /**
     * Selections made for the other mode are ignored, so a key picked for encryption never moves
     * the private-key spinner and the reverse.
     */
    @Override
    public void keyListFragmentKeySelected(String lastSelectedKey, CryptionMode cryptionMode) {
        if (cryptionMode == cryptionModeAbs.getCryptionMode()) {
            cryptionModeAbs.keyListFragmentKeySelected(lastSelectedKey);
        }
    }

    /**
     * Search results are handled exactly like a pick from the key list.
     */
    @Override
    public void searchKeyFragmentKeySelected(String lastSelectedKey, CryptionMode cryptionMode) {
        keyListFragmentKeySelected(lastSelectedKey, cryptionMode);
    }

    @Override
    public void startSearchKeyFragment(CryptionMode cryptionMode, String text) {

    }

    @Override
    public void startEditKeyFragment(CryptionMode cryptionMode, String text, String keyName) {

    }

    /**
     * The alive check skips the reload when the fragment is no longer active; every import,
     * generation and removal callback here uses the same guard.
     */
    @Override
    public void serverkeyListFragmentKeyImported() {
        if (alive) {
            refreshKeys();
        }
    }

    @Override
    public void serverkeyListFragmentServerSelected() {

    }

    @Override
    public void importKeyFragmentImportFromServerClicked() {

    }

    @Override
    public void importKeyFragmentImportFromText(BaseFragment baseFragment) {
        if (alive) {
            refreshKeys();
        }
    }

    @Override
    public void importKeyFragmentImportFromFile(BaseFragment baseFragment) {
        if (alive) {
            refreshKeys();
        }
    }

    @Override
    public void importKeyFragmentImportFromServer(BaseFragment baseFragment) {
        if (alive) {
            refreshKeys();
        }
    }

    /**
     * After a key is removed both lists are emptied and fresh adapters are built around them, the
     * spinner is detached, then refreshSpinners attaches the adapter of the current mode and
     * refreshKeys refills the lists.
     */
    @Override
    public void editKeyFragmentRemovedKey() {
        if (alive) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    privateList.clear();
                    publicList.clear();
                    privateAdapter = new PrivateAdapter(getCurrentActivity(), privateList);
                    publicAdapter = new PublicAdapter(getCurrentActivity(), publicList);
                    fragment_encryption_spinner.setAdapter(null);
                    refreshSpinners();
                    refreshKeys();
                }
            });
        }
    }

    /**
     * Reads the optional file path from the arguments before initFields, because initFields uses
     * actionFilePath to decide whether to load a file.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_encryption, null, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            actionFilePath = bundle.getString(SingleEncryptionFragment.ACTION_FILE_PATH);
        }
        initFields(view);
        return view;
    }

    /**
     * Starts in encrypt and paste mode, the state that matches an empty editor, before looking up
     * the views and building the key lists.
     */
    private void initFields(View view) {
        initClipboardPanel(view);
        setCryptionMode(CryptionMode.ENCRYPT_MODE);
        setClipboardMode(ClipboardMode.PASTE_MODE);
        fragment_encryption_sw = view.findViewById(R.id.fragment_encryption_sw);
        fragment_encryption_spinner = view.findViewById(R.id.fragment_encryption_spinner);
        fragment_encryption_et = view.findViewById(R.id.fragment_encryption_et);
        // The editor's height is measured once after its first layout and stored through
        // appManager; later creations reuse the stored value as the max height, so the field keeps
        // that size however long the text gets.
        final FragmentsBean fragmentsBean = appManager.getFragmentsBean(EncryptionFragment.this.getClass());
        final Integer savedHeight = fragmentsBean.getHeight(fragment_encryption_et.getId());
        if (savedHeight == null) {
            fragment_encryption_et.post(new Runnable() {
                @Override
                public void run() {
                    int height = fragment_encryption_et.getHeight();
                    fragmentsBean.setHeight(fragment_encryption_et.getId(), height);
                    fragment_encryption_et.setMaxHeight(height);
                    appManager.setFragmentsBean(EncryptionFragment.this.getClass(), fragmentsBean);
                }
            });
        } else {
            fragment_encryption_et.setMaxHeight(savedHeight);
        }
        // A file passed in the arguments is read on the executor and its text is set on the
        // handler; setting it fires the text watcher, so the modes follow the file content, for
        // example armored PGP text turns on decrypt mode. Read errors are only logged.
        if (actionFilePath != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String text = Utils.readFromFile(new File(actionFilePath));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fragment_encryption_et.setText(text);
                            }
                        });
                    } catch (IOException e) {
                        Core.writeLogError(TAG, e);
                    }
                }
            });
        }
        fragment_encryption_encrypt_bt = view.findViewById(R.id.fragment_encryption_encrypt_bt);
        privateList = new ArrayList<>();
        publicList = new ArrayList<>();
        // The public adapter is attached first to match the encrypt mode chosen above.
        privateAdapter = new PrivateAdapter(getCurrentActivity(), privateList);
        publicAdapter = new PublicAdapter(getCurrentActivity(), publicList);
        fragment_encryption_spinner.setAdapter(publicAdapter);
        // On each selection the chosen bean becomes currentKeyBean. Only when userSelect is set is
        // the fingerprint saved as the last key for the current mode and passed to each
        // EncryptionFragmentListener; the listener's own onItemSelected is called in every case.
        SpinnerInteractionListener spinnerInteractionListener = new SpinnerInteractionListener() {
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                currentKeyBean = (KeyBean) parent.getItemAtPosition(position);
                if (userSelect) {
                    settingsManager.saveLastSelectedKey(currentKeyBean.getFingerprint(), cryptionModeAbs.getCryptionMode());
                    getListeners(new ListenersCallBack<EncryptionFragmentListener>(EncryptionFragmentListener.class) {
                        @Override
                        public void success(List<EncryptionFragmentListener> list) {
                            for (EncryptionFragmentListener encryptionFragmentListener : list) {
                                encryptionFragmentListener.encryptionFragmentKeySelected(currentKeyBean.getFingerprint(), cryptionModeAbs.getCryptionMode());
                            }
                        }
                    });
                }
                super.onItemSelected(parent, view, position, id);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        fragment_encryption_spinner.setOnTouchListener(spinnerInteractionListener);
        fragment_encryption_spinner.setOnItemSelectedListener(spinnerInteractionListener);
        // refreshKeys fills both lists asynchronously, so until its callbacks run the lists are
        // empty.
        refreshKeys();
        initActions();
    }

    private void initActions() {
        fragment_encryption_encrypt_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking with no key chosen, for example while the key lists are still loading
                // or are empty, only shows a toast.
                if (currentKeyBean == null) {
                    showToast("no keys selected");
                } else {
                    cryptionModeAbs.encryptButtonClicked();
                }
            }
        });
        fragment_encryption_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkingText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Coalesces rapid edits: every change records the newest text and sets needCheck, but only one
     * loop runs at a time. The loop checks the current text, sleeps one second and repeats while
     * new edits arrived during the sleep. For example, three keystrokes within a second give one
     * check right away and one more on the latest text after the sleep, then the loop ends and
     * clears inCycle.
     */
    private void checkingText(CharSequence charSequence) {
        needCheck = true;
        checkingText = charSequence.toString();
        if (!inCycle) {
            inCycle = true;
            // Re-checks the text at most once per second until no new edits arrive
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    while (needCheck) {
                        needCheck = false;
                        // Non-empty text always switches the left button to copy; the cryption
                        // mode follows whether Utils.isPgpEncrypted recognises the text.
                        if (checkingText.length() > 0) {
                            setClipboardMode(ClipboardMode.COPY_MODE);
                            boolean encrypted = Utils.isPgpEncrypted(checkingText);
                            if (encrypted) {
                                setCryptionMode(CryptionMode.DECRYPT_MODE);
                            } else {
                                setCryptionMode(CryptionMode.ENCRYPT_MODE);
                            }
                        } else {
                            // Empty text restores the start-up state of encrypt and paste.
                            setCryptionMode(CryptionMode.ENCRYPT_MODE);
                            setClipboardMode(ClipboardMode.PASTE_MODE);
                        }
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    inCycle = false;
                }
            });
        }
    }

    /**
     * Encrypts the editor text to the selected key's fingerprint and replaces the editor content
     * with the result on the handler. The replacement passes through the text watcher, so
     * encrypted output switches the screen into decrypt mode. Errors are shown as a toast.
     */
    private void encryptMessage() {
        gpgManager.encryptMessage(currentKeyBean.getFingerprint(), fragment_encryption_et.getText().toString(), new DataCallback<String>() {
            @Override
            public void success(final String result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_encryption_et.setText(result);
                    }
                });
            }

            @Override
            public void error(Exception e) {
                super.error(e);
                showToast(e.getMessage());
            }
        });
    }

    /**
     * Uses the password cached by appManager for the selected key. Without one it opens
     * DialogActivity hosting InputPasswordFragment with the key bean, and decryption resumes in
     * passwordAdded. With one, the decrypted text replaces the editor content, and the text
     * watcher then normally switches back to encrypt mode.
     */
    private void decryptMessage() {
        String password = appManager.getPassword(currentKeyBean.getFingerprint());
        if (password == null) {
            Intent intent = new Intent(getCurrentActivity(), DialogActivity.class);
            intent.putExtra(DialogActivity.FRAGMENT_CLASS_NAME, InputPasswordFragment.class.getName());
            intent.putExtra(DialogActivity.PARCELABLE_DATA_KEY, InputPasswordFragment.KEY_BEAN);
            intent.putExtra(DialogActivity.PARCELABLE_DATA, currentKeyBean);
            startActivity(intent);
        } else {
            gpgManager.decryptMessage(currentKeyBean.getFingerprint(), fragment_encryption_et.getText().toString(), password, new DataCallback<String>() {
                @Override
                public void success(final String answer) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment_encryption_et.setText(answer);
                        }
                    });
                }

                @Override
                public void error(Exception e) {
                    showToast(e.getMessage());
                }
            });
        }
    }

    /**
     * Labels the clip with the app name and copies the editor text as it stands.
     */
    private void copyToClipboard() {
        ClipData clip = ClipData.newPlainText(getCurrentActivity().getString(R.string.app_name), fragment_encryption_et.getText().toString());
        clipboardManager.setPrimaryClip(clip);
        showToast(getCurrentActivity().getString(R.string.copied));
    }

    /**
     * Clearing the editor fires the text watcher, which puts the screen back into encrypt and
     * paste mode.
     */
    @Override
    protected void clipboardRightBtnPressed() {
        fragment_encryption_et.setText("");
    }

    @Override
    protected void clipboardLeftBtnPressed() {
        clipboardModeAbs.clipboardLeftBtnPressed();
    }

    @Override
    public void generateKeyFragmentGenerationSuccessfull(BaseFragment baseFragment) {
        if (alive) {
            refreshKeys();
        }
    }

    /**
     * Requests the key list twice from gpgManager, with the flag true for the private list and
     * false for the public list; each callback passes its result to refreshAdapters with the
     * matching list and adapter.
     */
    private void refreshKeys() {
        gpgManager.getKeylist(null, new DataCallback<List<KeyBean>>() {
            @Override
            public void success(List<KeyBean> keyBeanList) {
                refreshAdapters(keyBeanList, privateList, privateAdapter);
            }
        }, true);
        gpgManager.getKeylist(null, new DataCallback<List<KeyBean>>() {
            @Override
            public void success(List<KeyBean> keyBeanList) {
                refreshAdapters(keyBeanList, publicList, publicAdapter);
            }
        }, false);
    }

    /**
     * Does nothing before the spinner is bound. Otherwise it replaces the list contents on the
     * handler and pushes the list into the adapter. Then, on the executor, it reselects the last
     * fingerprint saved for the current mode, so the saved choice survives each reload.
     */
    private void refreshAdapters(final List<KeyBean> beanList, final List<KeyBean> list, final KeySpinnerArrayAdapter adapter) {
        if (fragment_encryption_spinner != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    list.clear();
                    list.addAll(beanList);
                    adapter.setBeanList(list);
                    adapter.notifyDataSetChanged();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            keyListFragmentKeySelected(settingsManager.loadLastSelectedKey(cryptionModeAbs.getCryptionMode()), cryptionModeAbs.getCryptionMode());
                        }
                    });
                }
            });
        }
    }

    /**
     * Strategy for everything that differs between encrypting and decrypting: which key list and
     * adapter the spinner uses, what the action button does, the file name and subject used when
     * sending, and whether sending asks for confirmation first.
     */
    private abstract class CryptionModeAbs {
        abstract String getFileName();

        abstract void sendFileAsAttachment();

        abstract void sendAsText();

        abstract String getSubj();

        abstract String loadLastSelectedKey();

        abstract void refreshSpinners();

        abstract CryptionMode getCryptionMode();

        abstract void keyListFragmentKeySelected(String fpr);

        abstract void encryptButtonClicked();
    }

    /**
     * Strategy for the left clipboard button: init sets its label and clipboardLeftBtnPressed is
     * its click action.
     */
    private abstract class ClipboardModeAbs {
        abstract void init();

        abstract void clipboardLeftBtnPressed();
    }

    /**
     * Active when the editor holds recognised PGP text: works on private keys and sends without
     * asking, since the content is already encrypted.
     */
    private class DecryptModeExt extends CryptionModeAbs {
        String getFileName() {
            return Utils.ENCRYPTED_TEXT;
        }

        /**
         * Request code 4 makes onActivityResult delete the cached file when the share returns.
         */
        void sendFileAsAttachment() {
            sendFile(sendingFile.getPath(), 4);
        }

        void sendAsText() {
            sendText();
        }

        String getSubj() {
            return Utils.ENCRYPTED_SUBJECT;
        }

        String loadLastSelectedKey() {
            return settingsManager.loadLastSelectedKey(CryptionMode.DECRYPT_MODE);
        }

        /**
         * Looks up the saved decrypt key's position in privateList. Then, on the handler, it
         * relabels the button, attaches the private adapter and selects that position if it was
         * found; a fingerprint not in the list leaves the spinner's default selection.
         */
        void refreshSpinners() {
            String lastSelectedKey = loadLastSelectedKey();
            final Integer number = Utils.searchLastFpr(lastSelectedKey, privateList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment_encryption_encrypt_bt.setText(getCurrentActivity().getString(R.string.decrypt));
                    fragment_encryption_spinner.setAdapter(privateAdapter);
                    if (number != null) {
                        fragment_encryption_spinner.setSelection(number, true);
                    }
                }
            });
        }

        CryptionMode getCryptionMode() {
            return CryptionMode.DECRYPT_MODE;
        }

        /**
         * Moves the spinner to the fingerprint's position in privateList; a fingerprint that is
         * not found changes nothing.
         */
        void keyListFragmentKeySelected(String lastSelectedKey) {
            final Integer number = Utils.searchLastFpr(lastSelectedKey, privateList);
            if (number != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_encryption_spinner.setSelection(number, true);
                    }
                });
            }
        }

        void encryptButtonClicked() {
            decryptMessage();
        }
    }

    /**
     * Active for empty or plain text: works on public keys, and every send asks first because the
     * content is not encrypted.
     */
    private class EncryptModeExt extends CryptionModeAbs {
        String getFileName() {
            return Utils.DECRYPTED_TEXT;
        }

        void sendFileAsAttachment() {
            // Cancelling keeps the plain text from being sent, so its file is deleted at once.
            new AlertDialog.Builder(getCurrentActivity()).setTitle(getCurrentActivity().getString(R.string.message_not_encrypted)).setMessage(getCurrentActivity().getString(R.string.really_send_not_encr_mes)).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // The negative button cancels rather than dismisses, so it ends in the same
                // OnCancelListener as the back key, and that listener alone removes the file.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    sendingFile.delete();
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendFile(sendingFile.getPath(), 4);
                }
            }).create().show();
        }

        void sendAsText() {
            // A text send writes no file, so cancelling just closes the dialog.
            new AlertDialog.Builder(getCurrentActivity()).setTitle(getCurrentActivity().getString(R.string.message_not_encrypted)).setMessage(getCurrentActivity().getString(R.string.really_send_not_encr_mes)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendText();
                }
            }).create().show();
        }

        String getSubj() {
            return Utils.DECRYPTED_SUBJECT;
        }

        String loadLastSelectedKey() {
            return settingsManager.loadLastSelectedKey(CryptionMode.ENCRYPT_MODE);
        }

        /**
         * Same steps as the decrypt variant, but against publicList and the public adapter, with
         * the button labelled for encryption.
         */
        void refreshSpinners() {
            String lastSelectedKey = loadLastSelectedKey();
            final Integer number = Utils.searchLastFpr(lastSelectedKey, publicList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment_encryption_encrypt_bt.setText(getCurrentActivity().getString(R.string.encrypt));
                    fragment_encryption_spinner.setAdapter(publicAdapter);
                    if (number != null) {
                        fragment_encryption_spinner.setSelection(number, true);
                    }
                }
            });
        }

        CryptionMode getCryptionMode() {
            return CryptionMode.ENCRYPT_MODE;
        }

        /**
         * Position lookup in publicList; a fingerprint that is not found leaves the selection as
         * it is.
         */
        void keyListFragmentKeySelected(String lastSelectedKey) {
            final Integer number = Utils.searchLastFpr(lastSelectedKey, publicList);
            if (number != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_encryption_spinner.setSelection(number, true);
                    }
                });
            }
        }

        void encryptButtonClicked() {
            encryptMessage();
        }
    }

    /**
     * Paste strategy, set while the editor is empty: init posts the paste label and a click hands
     * the editor to pasteFromClipboard.
     */
    private class PasteModeExt extends ClipboardModeAbs {
        void init() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clipboard_paste_left_bt.setText(getCurrentActivity().getString(R.string.paste));
                }
            });
        }

        void clipboardLeftBtnPressed() {
            pasteFromClipboard(fragment_encryption_et);
        }
    }

    /**
     * Copy strategy, set while the editor has text: a click copies the editor content through
     * copyToClipboard.
     */
    private class CopyModeExt extends ClipboardModeAbs {
        void init() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clipboard_paste_left_bt.setText(getCurrentActivity().getString(R.string.copy));
                }
            });
        }

        void clipboardLeftBtnPressed() {
            copyToClipboard();
        }
    }

    /**
     * Selects which ClipboardModeAbs subclass setClipboardMode builds.
     */
    private enum ClipboardMode {COPY_MODE, PASTE_MODE}
}
