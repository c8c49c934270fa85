/*
 * Shows a form for adding a new key server or editing an existing one, and saves or deletes the
 * entry through dbManager. onCreateView picks a Mode from the arguments: a SERVER_URL argument
 * selects edit mode, which loads that server's fields and locks the kind spinner, and no argument
 * selects add mode with empty fields. initFields binds the views and lets the mode fill data and
 * preselect the kind, then initActions wires the spinner and the save button. Saving builds a
 * KeyServerBean from the form, stores it, records it as the last selected server and notifies
 * every FragmentAddKeyServerListener. In edit mode the header's right button opens a popup that
 * removes the entry.
 */
package com.elratra.pgptools.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.model.KeyServerBean;

import java.util.LinkedList;
import java.util.List;

public class FragmentAddKeyServer extends BaseFragment {

    /**
     * Argument key for the URL of the server to edit; a non-null value under this key switches the
     * fragment to edit mode.
     */
    public static final String SERVER_URL = "SERVER_URL";
    /**
     * URL of the entry being edited, null in add mode; after a save that changes the URL it is
     * moved to the new URL.
     */
    private String serverUrl;

    /**
     * Strategy that holds everything that differs between adding and editing; one instance is
     * chosen in onCreateView and read throughout.
     */
    private abstract class Mode{
        abstract int rightButtonVisibility();
        abstract String getHeader();
        abstract String getToast();
        abstract void fillData();
        abstract void initSpinner();
    }

    private class ModeAdd extends Mode{

        @Override
        int rightButtonVisibility() {
            // The right button opens the remove popup, which acts on serverUrl, so it is hidden
            // when there is no stored entry yet.
            return View.INVISIBLE;
        }

        @Override
        String getHeader() {
            return getCurrentActivity().getString(R.string.add_server);
        }

        @Override
        String getToast() {
            return getCurrentActivity().getResources().getString(R.string.server_added);
        }

        @Override
        void fillData() {

        }

        @Override
        void initSpinner() {

        }
    }

    private class ModeEdit extends Mode{

        @Override
        int rightButtonVisibility() {
            return View.VISIBLE;
        }

        @Override
        String getHeader() {
            return getCurrentActivity().getString(R.string.edit_server);
        }

        @Override
        String getToast() {
            return getCurrentActivity().getResources().getString(R.string.server_edited);
        }

        @Override
        void fillData() {
            // Looks the entry up by its URL; only the first element of the result is used.
            dbManager.getKeyserversList(serverUrl, new DataCallback<List<KeyServerBean>>() {
                @Override
                public void success(final List<KeyServerBean> keyServerBeen) {
                    // When nothing matches, only a toast is shown and the form stays empty, so
                    // saving it then creates a new entry.
                    if(keyServerBeen.isEmpty()){
                        showToast("error loading server data");
                    }
                    else {
                        // The field writes are posted through handler rather than made inside the
                        // data callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                KeyServerBean keyServerBean = keyServerBeen.get(0);
                                fragment_add_key_server_server_url_et.setText(keyServerBean.getUrl());
                                fragment_add_key_server_organization_unit_et.setText(keyServerBean.getOrganizationUnit());
                                fragment_add_key_server_common_name_et.setText(keyServerBean.getCommonName());
                                fragment_add_key_server_user_id_et.setText(keyServerBean.getUserId());
                                fragment_add_key_server_password_et.setText(keyServerBean.getPassword());
                                fragment_add_key_server_domain_component_et.setText(keyServerBean.getDomainComponent());
                            }
                        });
                    }
                }
            });
        }

        @Override
        void initSpinner() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Index 1 is LDAP and index 0 is HKP, matching the order serverKind is filled
                    // in initFields; any URL without the LDAP prefix is treated as HKP.
                    if(serverUrl.startsWith(KeyServerBean.LDAP_URL_PREFIX)){
                        fragment_add_key_server_spinner.setSelection(1, true);
                    }
                    else {
                        fragment_add_key_server_spinner.setSelection(0, true);
                    }

                    // The kind is locked while editing, so currentPrefix always follows the stored
                    // URL's prefix.
                    fragment_add_key_server_spinner.setEnabled(false);
                }
            });
        }
    }

    /**
     * Assigned in onCreateView before initFields runs, since initFields calls into it at once.
     */
    private Mode mode;

    /**
     * Order matters: position 0 is HKP and position 1 is LDAP, which ModeEdit.initSpinner relies
     * on when choosing an index.
     */
    private String[] serverKind;
    private Spinner fragment_add_key_server_spinner;
    private EditText fragment_add_key_server_server_url_et;
    private EditText fragment_add_key_server_organization_unit_et;
    private EditText fragment_add_key_server_common_name_et;
    private EditText fragment_add_key_server_user_id_et;
    private EditText fragment_add_key_server_password_et;
    private EditText fragment_add_key_server_domain_component_et;
    private LinearLayout fragment_add_key_server_ldap_ll;
    private Button fragment_add_key_server_add_server_bt;

    /**
     * Set by the spinner's selection listener and prepended to the typed URL in startAddingServer
     * when the URL lacks it.
     */
    private String currentPrefix;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_add_key_server, null, false);
        Bundle bundle = getArguments();
        if(bundle!=null){
            serverUrl = bundle.getString(SERVER_URL);
            if(serverUrl != null){
                mode = new ModeEdit();
            }
            else {
                mode = new ModeAdd();
            }
        }
        else {
            mode = new ModeAdd();
        }
        initFields(view);
        return view;
    }

    private void initFields(View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, mode.rightButtonVisibility(), mode.getHeader());
        fragment_add_key_server_spinner = view.findViewById(R.id.fragment_add_key_server_spinner);
        fragment_add_key_server_server_url_et = view.findViewById(R.id.fragment_add_key_server_server_url_et);
        fragment_add_key_server_organization_unit_et = view.findViewById(R.id.fragment_add_key_server_organization_unit_et);
        fragment_add_key_server_common_name_et = view.findViewById(R.id.fragment_add_key_server_common_name_et);
        fragment_add_key_server_user_id_et = view.findViewById(R.id.fragment_add_key_server_user_id_et);
        fragment_add_key_server_password_et = view.findViewById(R.id.fragment_add_key_server_password_et);
        fragment_add_key_server_domain_component_et = view.findViewById(R.id.fragment_add_key_server_domain_component_et);
        fragment_add_key_server_ldap_ll = view.findViewById(R.id.fragment_add_key_server_ldap_ll);
        fragment_add_key_server_add_server_bt = view.findViewById(R.id.fragment_add_key_server_add_server_bt);

        // The button label reuses the header text, so it reads as add or edit to match the mode.
        fragment_add_key_server_add_server_bt.setText(mode.getHeader());

        // Runs before the spinner has an adapter; in edit mode the loaded values reach the fields
        // through handler posts.
        mode.fillData();

        serverKind = new String[2];
        serverKind[0] = KeyServerBean.HKP;
        serverKind[1] = KeyServerBean.LDAP;

        // initSpinner posts its selection, and the adapter and listener are only set afterwards in
        // initActions within this same call.
        mode.initSpinner();
        initActions();
    }

    private void initActions() {
        fragment_add_key_server_spinner.setAdapter(new ArrayAdapter<String>(getCurrentActivity(), R.layout.keylist_spinner_item, serverKind){

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Context mContext = getContext();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // A new row is inflated on every call and convertView is not reused; the drop-down
                // rows below are built the same way.
                @SuppressLint("ViewHolder") View layout = inflater.inflate(R.layout.keylist_spinner_item, null);
                TextView tv = layout.findViewById(R.id.keylist_spinner_item_tv);
                tv.setText(serverKind[position]);
                return layout;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                Context mContext = getContext();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                @SuppressLint("ViewHolder") View layout = inflater.inflate(R.layout.keylist_spinner_dropdown_item, null);
                TextView tv = layout.findViewById(R.id.keylist_spinner_dropdown_item_tv);
                tv.setText(serverKind[position]);
                return layout;
            }

        });

        fragment_add_key_server_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String kind = (String)parent.getItemAtPosition(position);
                if(KeyServerBean.HKP.equals(kind)){
                    // INVISIBLE hides the LDAP fields but keeps their space in the layout; their
                    // text is still copied into the bean when saving.
                    fragment_add_key_server_ldap_ll.setVisibility(View.INVISIBLE);
                    currentPrefix = KeyServerBean.HKP_URL_PREFIX;
                }
                else if(KeyServerBean.LDAP.equals(kind)){
                    fragment_add_key_server_ldap_ll.setVisibility(View.VISIBLE);
                    currentPrefix = KeyServerBean.LDAP_URL_PREFIX;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        fragment_add_key_server_add_server_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddingServer();
            }
        });
    }

    private void startAddingServer() {
        // A URL is the only required field; every other field may be saved empty.
        if(fragment_add_key_server_server_url_et.getText().toString().isEmpty()){
            showToast(getCurrentActivity().getString(R.string.server_url_cant_be_empty));
        }
        else {
            KeyServerBean keyServerBean = new KeyServerBean();
            String url = fragment_add_key_server_server_url_et.getText().toString();
            // The prefix is prepended only when it appears nowhere in the text: a host name typed
            // with HKP selected becomes HKP_URL_PREFIX plus that name, while text already holding
            // the prefix is saved as typed.
            if(!url.contains(currentPrefix)){
                url = currentPrefix + url;
            }
            keyServerBean.setUrl(url);
            fillKeyServerBean(keyServerBean);
            // Called right after the save is requested, without waiting for the database callback
            // or its toast.
            onLeftButtonPressed();
        }
    }

    private void fillKeyServerBean(KeyServerBean keyServerBean) {
        keyServerBean.setUserId(fragment_add_key_server_user_id_et.getText().toString());
        keyServerBean.setCommonName(fragment_add_key_server_common_name_et.getText().toString());
        keyServerBean.setOrganizationUnit(fragment_add_key_server_organization_unit_et.getText().toString());
        keyServerBean.setPassword(fragment_add_key_server_password_et.getText().toString());
        keyServerBean.setDomainComponent(fragment_add_key_server_domain_component_et.getText().toString());

        // The database call takes a list, so the single bean is wrapped in a one-element list.
        LinkedList<KeyServerBean> keyServerBeanLinkedList = new LinkedList<>();
        keyServerBeanLinkedList.add(keyServerBean);
        dbManager.insertOrReplaceKeyServer(keyServerBeanLinkedList, new DataCallback<Void>() {
            @Override
            public void success(Void value) {
                // An edit that changed the URL saved a new entry: the old one is removed, with this
                // callback, before the listeners reload the list.
                if (serverUrl != null && !serverUrl.equals(keyServerBean.getUrl())) {
                    // Example: editing entry A and saving it as B, the first success sees A differ
                    // from B, sets serverUrl to B and removes A with this same callback; that
                    // removal's success then finds B equal to serverUrl and falls through, so the
                    // toast and listeners fire once.
                    String oldUrl = serverUrl;
                    serverUrl = keyServerBean.getUrl();
                    dbManager.removeKeyServer(oldUrl, this);
                    return;
                }
                getListeners(new ListenersCallBack<FragmentAddKeyServerListener>(FragmentAddKeyServerListener.class) {
                    @Override
                    public void success(List<FragmentAddKeyServerListener> listeners) {
                        showToast(mode.getToast());
                        for (FragmentAddKeyServerListener listener : listeners){
                            listener.fragmentAddKeyServerAdded();
                        }
                    }
                });
            }

            @Override
            public void error(Exception e) {
                // On failure only the exception message is shown and no listener is notified.
                showToast(e.getMessage());
            }
        });
        // Called right after the insert is requested, not from its callback, so the new URL is
        // recorded as last selected whatever the outcome.
        settingsManager.saveLastSelectedServer(keyServerBean.getUrl());
    }

    @Override
    public void onRightButtonPressed(View view) {
        // Only reachable in edit mode, where the right button is visible and serverUrl names a
        // stored entry.
        showPopup(view, R.layout.fragment_add_key_server_popup, new DataCallback<PopupBean>() {
            @Override
            public void success(PopupBean popupBean) {
                final View layout = popupBean.layout;
                final PopupWindow changeStatusPopUp = popupBean.changeStatusPopUp;

                TextView fragment_add_key_server_popup_remove_tv = layout.findViewById(R.id.fragment_add_key_server_popup_remove_tv);

                fragment_add_key_server_popup_remove_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog dialog = new AlertDialog.Builder(getCurrentActivity())
                            .setTitle(getCurrentActivity().getString(R.string.removing_server))
                            .setMessage(getCurrentActivity().getString(R.string.really_remove_server))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Deletes by serverUrl, which after a URL-changing save
                                    // already holds the new URL.
                                    dbManager.removeKeyServer(serverUrl, new DataCallback<Void>() {
                                        @Override
                                        public void success(Void id) {
                                            // A null filter loads every remaining server.
                                            dbManager.getKeyserversList(null, new DataCallback<List<KeyServerBean>>() {
                                                @Override
                                                public void success(List<KeyServerBean> keyServerBeen) {
                                                    // The first remaining server becomes the last
                                                    // selected one; when the list is empty the saved
                                                    // value is left unchanged.
                                                    if(!keyServerBeen.isEmpty()){
                                                        settingsManager.saveLastSelectedServer(keyServerBeen.get(0).getUrl());
                                                    }
                                                    getListeners(new ListenersCallBack<FragmentAddKeyServerListener>(FragmentAddKeyServerListener.class) {
                                                        @Override
                                                        public void success(List<FragmentAddKeyServerListener> listeners) {
                                                            for (FragmentAddKeyServerListener listener : listeners){
                                                                listener.fragmentAddKeyServerRemoved();
                                                            }
                                                            // Listeners are notified before onLeftButtonPressed
                                                            // is called.
                                                            onLeftButtonPressed();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                    }
                                }).create();
                        dialog.show();
                        // The popup closes as soon as the confirmation dialog is shown; the dialog
                        // stays up on its own.
                        changeStatusPopUp.dismiss();
                    }
                });
            }
        });
    }

}
