/*
 * Base fragment that fills a spinner with the stored key servers and remembers the user's choice.
 * initServerSpinner must run first, since it creates serverList, the adapter and the listener that
 * the refresh methods use. refreshServerList loads all servers from dbManager, swaps them into the
 * shared list through handler and reselects the last selected server found in settingsManager. A
 * selection updates currentKeyServerBean every time, but it is saved and passed to serverSelected
 * only when the listener reports a user selection.
 */
package com.elratra.pgptools.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ServerSpinnerAdapter;
import com.elratra.pgptools.controller.SpinnerInteractionListener;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.model.KeyServerBean;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentsWithServerSpinner extends BaseFragment{

    /**
     * Updated on every selection, including ones made by setSelection in refreshServerList.
     */
    protected KeyServerBean currentKeyServerBean;
    /**
     * The same list instance is shared with the adapter and refilled in place.
     */
    protected ArrayList<KeyServerBean> serverList;
    private ServerSpinnerAdapter serverSpinnerAdapter;
    protected SpinnerInteractionListener spinnerInteractionListener;
    protected static final String TAG = FragmentsWithServerSpinner.class.getSimpleName();

    protected void initServerSpinner(final Spinner serverSpinner) {
        serverList = new ArrayList<>();
        serverSpinnerAdapter = new ServerSpinnerAdapter(getCurrentActivity(), serverList);
        spinnerInteractionListener = new SpinnerInteractionListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                currentKeyServerBean = (KeyServerBean)parent.getItemAtPosition(pos);
                // Only selections the listener flags as user-made are persisted and reported, so
                // reselecting the saved server during a refresh does not save it again or call
                // serverSelected.
                if(userSelect){
                    settingsManager.saveLastSelectedServer(currentKeyServerBean.getUrl());
                    serverSelected();
                }
                // The superclass handler runs after the local work, whatever the flag was.
                super.onItemSelected(parent, view, pos, id);

            }
        };
        serverSpinner.setAdapter(serverSpinnerAdapter);
        serverSpinner.setOnTouchListener(spinnerInteractionListener);
        serverSpinner.setOnItemSelectedListener(spinnerInteractionListener);
    }

    /**
     * Hook for subclasses, called after a user-selected server has been saved; empty by default.
     */
    protected  void serverSelected(){

    }

    protected void refreshServerList(final Spinner serverSpinner) {
        dbManager.getKeyserversList(null, new DataCallback<List<KeyServerBean>>() {
            @Override
            public void success(final List<KeyServerBean> keyServerBeen) {
                final String lastSelectedServer = settingsManager.loadLastSelectedServer();
                // Looks up the saved URL's position in the fresh list; a null result leaves the
                // spinner's selection as it is.
                final Integer pos = Utils.searchLastServer(lastSelectedServer, keyServerBeen);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is cleared and refilled inside the posted task, and the adapter
                        // is then told its data changed.
                        serverList.clear();
                        serverList.addAll(keyServerBeen);
                        serverSpinnerAdapter.setBeanList(serverList);
                        serverSpinnerAdapter.notifyDataSetChanged();
                        if (pos != null) {
                            serverSpinner.setSelection(pos, true);
                        }
                    }
                });
            }
        });
    }


    /**
     * Detaches the spinner, builds a new adapter over the emptied list and reloads from the
     * database; initServerSpinner must have run so serverList exists.
     */
    protected void refreshAdapter(final Spinner serverSpinner) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                serverSpinner.setAdapter(null);
                serverList.clear();
                serverSpinnerAdapter = new ServerSpinnerAdapter(getCurrentActivity(), serverList);
                serverSpinner.setAdapter(serverSpinnerAdapter);
                refreshServerList(serverSpinner);
            }
        });
    }

}
