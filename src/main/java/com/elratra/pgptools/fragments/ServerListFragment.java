/*
 * Shows key servers in a spinner and forwards its add and edit taps to every
 * ServerListFragmentListener. It reloads the spinner when told that a server was added or
 * selected, and refreshes its adapter when a server is removed. Spinner setup, the refresh methods
 * and currentKeyServerBean come from FragmentsWithServerSpinner.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.ListenersCallBack;

import java.util.List;

public class ServerListFragment extends FragmentsWithServerSpinner
        implements FragmentAddKeyServerListener, ServerkeyListFragmentListener{

    private Spinner fragment_server_list_spinner;
    private Button fragment_server_list_add_server_bt;
    private TextView fragment_server_list_edit_tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_list, null, false);

        initFields(view);

        return view;
    }

    private void initFields(View view) {
        fragment_server_list_spinner = view.findViewById(R.id.fragment_server_list_spinner);
        // The spinner is initialised here, before initActions loads the server list into it.
        initServerSpinner(fragment_server_list_spinner);

        fragment_server_list_add_server_bt = view.findViewById(R.id.fragment_server_list_add_server_bt);

        fragment_server_list_edit_tv = view.findViewById(R.id.fragment_server_list_edit_tv);

        initActions();
    }

    private void initActions() {
        refreshServerList(fragment_server_list_spinner);

        fragment_server_list_edit_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListeners(new ListenersCallBack<ServerListFragmentListener>(ServerListFragmentListener.class) {
                    @Override
                    public void success(List<ServerListFragmentListener> list) {
                        for (ServerListFragmentListener serverListFragmentListener : list) {
                            // Passes the URL of currentKeyServerBean, the server the spinner
                            // currently holds, to each listener.
                            serverListFragmentListener.serverListFragmentEditServerClicked(currentKeyServerBean.getUrl());
                        }
                    }
                });
            }
        });

        fragment_server_list_add_server_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListeners(new ListenersCallBack<ServerListFragmentListener>(ServerListFragmentListener.class) {
                    @Override
                    public void success(List<ServerListFragmentListener> list) {
                        for (ServerListFragmentListener serverListFragmentListener : list) {
                            serverListFragmentListener.serverListFragmentAddServerClicked();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void fragmentAddKeyServerAdded() {
        // alive guards these callbacks, so the spinner is touched only while that flag is true.
        if (alive) {
            refreshServerList(fragment_server_list_spinner);
        }
    }

    @Override
    public void fragmentAddKeyServerRemoved() {
        if(alive) {
            // Removal calls refreshAdapter rather than refreshServerList.
            refreshAdapter(fragment_server_list_spinner);
        }
    }

    @Override
    public void serverkeyListFragmentKeyImported() {

    }

    @Override
    public void serverkeyListFragmentServerSelected() {
        if (alive) {
            refreshServerList(fragment_server_list_spinner);
        }
    }
}
