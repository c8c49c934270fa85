/*
 * Imports a PGP key from pasted text or from a chosen file and reports the outcome to
 * ImportKeyFragmentListener implementations. An optional ACTION_KEY argument prefills the text
 * box, and it also makes the back action finish the hosting activity instead of using the base
 * navigation. The header's right button opens a popup that offers file import or a server import;
 * the server choice is only forwarded to listeners. File import checks the storage permission on
 * Android 6.0 and later, opens a system chooser with request code 1, turns the returned Uri into a
 * path and passes it to gpgManager.importKeyFromFile. The text box height is measured once and
 * cached in a FragmentsBean, so later creations cap it at the same height.
 */
package com.elratra.pgptools.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.controller.Utils;

import java.util.List;

public class ImportKeyFragment extends BaseFragment {

    private EditText fragment_import_key_key_et;
    private Button fragment_import_key_import_bt;

    /**
     * Argument key under which a caller supplies key text to prefill.
     */
    public final static String ACTION_KEY = "ACTION_KEY";

    /**
     * Null when there are no arguments or no ACTION_KEY entry; a non-null value also changes what
     * onLeftButtonPressed does.
     */
    private String actionKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_key, null, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            actionKey = bundle.getString(ACTION_KEY);
        }

        initFields(view);

        return view;
    }

    private void initFields(final View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, View.VISIBLE, getCurrentActivity().getString(R.string.import_key));

        initClipboardPanel(view);

        fragment_import_key_key_et = view.findViewById(R.id.fragment_import_key_key_et);

        // The bean is looked up by class, so every ImportKeyFragment instance shares the cached
        // height.
        final FragmentsBean fragmentsBean = appManager.getFragmentsBean(getClass());

        Integer savedHeight = fragmentsBean.getHeight(fragment_import_key_key_et.getId());

        // On first use, reading the height is deferred with post, because during onCreateView the
        // view is not yet laid out and getHeight returns 0. The measured value is then cached and
        // written back, so later creations take the else branch.
        if (savedHeight == null) {
            fragment_import_key_key_et.post(new Runnable() {
                @Override
                public void run() {
                    int height = fragment_import_key_key_et.getHeight();
                    fragmentsBean.setHeight(fragment_import_key_key_et.getId(), height);
                    // Caps the box at its initial height, so pasting a long key scrolls inside it
                    // instead of growing the layout.
                    fragment_import_key_key_et.setMaxHeight(height);
                    appManager.setFragmentsBean(ImportKeyFragment.this.getClass(), fragmentsBean);
                }
            });
        } else {
            // Reuses the cached height without measuring again.
            fragment_import_key_key_et.setMaxHeight(savedHeight);
        }


        fragment_import_key_import_bt = view.findViewById(R.id.fragment_import_key_import_bt);

        initActions();
    }

    private void initActions() {
        // The prefill text is set through handler.post, after onCreateView has returned.
        if (actionKey != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment_import_key_key_et.setText(actionKey);
                        }
                    });
                }
            });
        }
        fragment_import_key_import_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole field content is passed untrimmed.
                gpgManager.importKeyFromText(fragment_import_key_key_et.getText().toString(), new DataCallback<String>() {
                    @Override
                    public void success(String s) {
                        showToast(getCurrentActivity().getString(R.string.key_imported_successfull));
                        getListeners(new ListenersCallBack<ImportKeyFragmentListener>(ImportKeyFragmentListener.class) {
                            @Override
                            public void success(List<ImportKeyFragmentListener> interfaces) {
                                for (ImportKeyFragmentListener importKeyFragmentListener : interfaces) {
                                    importKeyFragmentListener.importKeyFragmentImportFromText(ImportKeyFragment.this);
                                }
                            }
                        });
                        // Runs after the listeners are notified; when ACTION_KEY was given, this
                        // finishes the activity.
                        onLeftButtonPressed();
                    }

                    @Override
                    public void error(Exception e) {
                        showToast(e.getMessage());
                        // Here the toast comes before base error handling, the reverse of the
                        // order in GenerateKeyFragment.
                        super.error(e);
                    }
                });
            }
        });
    }


    @Override
    protected void onLeftButtonPressed() {
        // When the fragment was opened with a key to import, going back closes the whole activity
        // rather than only this fragment.
        if (actionKey != null) {
            getCurrentActivity().finish();
        } else {
            super.onLeftButtonPressed();
        }
    }

    @Override
    protected void clipboardRightBtnPressed() {
        // The right clipboard button clears the key box.
        fragment_import_key_key_et.setText("");
    }

    @Override
    protected void clipboardLeftBtnPressed() {
        // The left clipboard button pastes into the key box.
        pasteFromClipboard(fragment_import_key_key_et);
    }

    @Override
    public void onRightButtonPressed(View v) {
        // The callback receives both the inflated popup layout and its window, so each option can
        // dismiss the popup after acting.
        showPopup(v, R.layout.fragment_import_key_popup, new DataCallback<PopupBean>() {
            @Override
            public void success(PopupBean popupBean) {
                final View layout = popupBean.layout;
                final PopupWindow changeStatusPopUp = popupBean.changeStatusPopUp;
                TextView fragment_import_key_popup_from_file_tv = layout.findViewById(R.id.fragment_import_key_popup_from_file_tv);
                fragment_import_key_popup_from_file_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed after the permission request or chooser has been
                        // started; those continue independently.
                        processImportingFromFile();
                        changeStatusPopUp.dismiss();
                    }
                });
                TextView fragment_import_key_popup_from_server_tv = layout.findViewById(R.id.fragment_import_key_popup_from_server_tv);
                fragment_import_key_popup_from_server_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This option imports nothing itself; it only tells the listeners that the
                        // server choice was clicked, and passes no fragment.
                        getListeners(new ListenersCallBack<ImportKeyFragmentListener>(ImportKeyFragmentListener.class) {
                            @Override
                            public void success(List<ImportKeyFragmentListener> interfaces) {
                                for (ImportKeyFragmentListener importKeyFragmentListener : interfaces) {
                                    importKeyFragmentListener.importKeyFragmentImportFromServerClicked();
                                }
                            }
                        });
                        changeStatusPopUp.dismiss();
                    }
                });
            }
        });
    }

    private void processImportingFromFile() {
        //<editor-fold desc="Check permissions">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // Uses request code 2; if the user grants it, onRequestPermissionsResult opens the
                // chooser, and if the user denies it, nothing further happens.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                startImportingFromFile();
            }
        } else {
            startImportingFromFile();
        }
        //</editor-fold>
    }

    private void startImportingFromFile() {
        Intent intent = new Intent();
        // Accepts any MIME type, so key files of any type can be picked; the result returns to
        // onActivityResult with code 1.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getCurrentActivity().getResources().getString(R.string.select_key_file)), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so grantResults[0] is its answer; an empty array, as
        // after an interrupted request, leaves the import unstarted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startImportingFromFile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser's code 1 is handled here; other codes go straight to super.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    try {
                        // Utils.getPath turns the content Uri into a file path; a null path shows
                        // an error and returns early, which also skips the super call below.
                        String path = Utils.getPath(getCurrentActivity(), uri);
                        if (path == null) {
                            showToast(getCurrentActivity().getString(R.string.error_getting_file));
                            return;
                        }
                        gpgManager.importKeyFromFile(path, new DataCallback<String>() {
                            @Override
                            public void success(String answ) {
                                showToast(getCurrentActivity().getString(R.string.key_imported_successfull));
                                getListeners(new ListenersCallBack<ImportKeyFragmentListener>(ImportKeyFragmentListener.class) {
                                    @Override
                                    public void success(List<ImportKeyFragmentListener> interfaces) {
                                        for (ImportKeyFragmentListener importKeyFragmentListener : interfaces) {
                                            importKeyFragmentListener.importKeyFragmentImportFromFile(ImportKeyFragment.this);
                                        }
                                    }
                                });
                                // Same ending as a text import: notify the listeners, then go
                                // back.
                                onLeftButtonPressed();
                            }

                            @Override
                            public void error(Exception e) {
                                showToast(e.getMessage());
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions from resolving the path or starting the import are logged,
                        // not shown to the user.
                        Core.writeLogError(TAG, e);
                    }
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
