/*
 * Lists keys that match a search text, and when a key is tapped saves it, tells listeners and then
 * calls onLeftButtonPressed. The first search text comes from the arguments bundle. Later searches
 * use what is typed when the search icon is tapped. gpgManager returns results through a
 * DataCallback, and they are copied into keyList on handler for the adapter to render. keyKind,
 * from FragmentsWithKeyStrategy, chooses the header, whether secret keys are searched, and the
 * cryption mode passed on.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.model.KeyBean;

import java.util.ArrayList;
import java.util.List;

public class SearchKeyFragment extends FragmentsWithKeyStrategy {

    static public final String SEARCH_TEXT = "SEARCH_TEXT";

    private EditText fragment_search_key_search_et;
    private ListView fragment_search_key_lv;
    private ImageView fragment_search_key_search_iv;

    private ArrayList<KeyBean> keyList;
    private KeyListAdapter keyListAdapter;

    private String searchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_key, null, false);

        Bundle bundle;

        // If the bundle cannot be read, a toast shows the message and the bare layout is returned,
        // so no adapter, search or click handler is set up.
        try {
            bundle = initBundle();
        } catch (Exception e) {
            showToast(e.getMessage());
            return view;
        }

        // Null when the bundle has no SEARCH_TEXT entry; the value is passed unchanged to the
        // first getKeylist call.
        searchText = bundle.getString(SEARCH_TEXT);

        initFields(view);
        return view;
    }

    private void initFields(View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getString(keyKind.getHeader()));

        keyList = new ArrayList<>();
        keyListAdapter = new KeyListAdapter();

        fragment_search_key_search_et = view.findViewById(R.id.fragment_search_key_search_et);
        // Posted to handler, so the field is filled after onCreateView returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment_search_key_search_et.setText(searchText);
            }
        });
        fragment_search_key_lv = view.findViewById(R.id.fragment_search_key_lv);
        fragment_search_key_search_iv = view.findViewById(R.id.fragment_search_key_search_iv);
        fragment_search_key_lv.setAdapter(keyListAdapter);

        initActions();
    }

    private void initActions() {
        // The first search runs at once with the bundle's text, before anything is typed.
        refreshKeyList();

        fragment_search_key_search_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText = fragment_search_key_search_et.getText().toString();
                refreshKeyList();
            }
        });
    }

    private void refreshKeyList() {
        // success posts its work to handler before touching the list and adapter, while error
        // shows a toast straight away.
        gpgManager.getKeylist(searchText, new DataCallback<List<KeyBean>>() {
            @Override
            public void success(final List<KeyBean> keyBeen) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes each search replace the old results, and filling
                        // the same list the adapter was built on lets notifyDataSetChanged show
                        // them.
                        keyList.clear();
                        keyList.addAll(keyBeen);
                        keyListAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void error(Exception e) {
                showToast(e.getMessage());
            }
        }, keyKind.isSecret());
    }

    private class KeyListAdapter extends ArrayAdapter<KeyBean> {

        public KeyListAdapter() {
            super(getCurrentActivity(), R.layout.fragment_server_key_list_item, keyList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(getCurrentActivity()).inflate(R.layout.fragment_server_key_list_item, null);

            TextView fragment_server_key_list_item_tv = view.findViewById(R.id.fragment_server_key_list_item_tv);

            fragment_server_key_list_item_tv.setText(keyList.get(position).getName());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice is saved before any listener is called, and onLeftButtonPressed
                    // runs only after all of them have returned.
                    settingsManager.saveLastSelectedKey(keyList.get(position).getFingerprint(), keyKind.getCryptionMode());
                    getListeners(new ListenersCallBack<SearchKeyFragmentListener>(SearchKeyFragmentListener.class) {
                        @Override
                        public void success(List<SearchKeyFragmentListener> list) {
                            for (SearchKeyFragmentListener searchKeyFragmentListener : list) {
                                searchKeyFragmentListener.searchKeyFragmentKeySelected(keyList.get(position).getFingerprint(), keyKind.getCryptionMode());
                            }
                        }
                    });
                    onLeftButtonPressed();
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return keyList.size();
        }
    }
}
