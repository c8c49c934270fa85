/*
 * Lets the user pick a key server, search it, and import a key from the result list. The search
 * icon sends the typed text and the last selected server to gpgManager.searchKey, and the returned
 * rows are copied into keyList on the handler's thread. Tapping a row takes the key id from that
 * row and imports it on the executor. On success the fragment notifies ImportKeyFragmentListener
 * listeners and calls onLeftButtonPressed. Choosing a server notifies every
 * ServerkeyListFragmentListener. keyList is the single list shared by the adapter, the search
 * callback and the row clicks.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.ListenersCallBack;

import java.util.LinkedList;
import java.util.List;

public class ServerkeyListFragment extends FragmentsWithServerSpinner {
	/**
	 * A result row must contain this marker. The key id is the text after its last occurrence, up
	 * to the first comma or white space.
	 */
	private static final String FLAG = "key ";

	private EditText fragment_server_key_list_search_et;
	private ImageView fragment_server_key_list_search_iv;
	private ListView fragment_server_key_list_lv;
	private Spinner fragment_server_key_list_spinner;

	
	/**
	 * The adapter is built on this same instance, so results must be written into it with clear
	 * and addAll; assigning a new list here would leave the adapter showing the old one.
	 */
	private LinkedList<String> keyList;
	private KeyListAdapter keyListAdapter;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View view  = inflater.inflate(R.layout.fragment_server_key_list, null, false);
		 initFields(view);
		return view;
	}
	
	private void initFields(View view){
		initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getString(R.string.search_key));
		fragment_server_key_list_search_et = view.findViewById(R.id.fragment_server_key_list_search_et);
		fragment_server_key_list_search_iv = view.findViewById(R.id.fragment_server_key_list_search_iv);
		fragment_server_key_list_lv = view.findViewById(R.id.fragment_server_key_list_lv);
		// keyList has to exist before the adapter is built, because the adapter's constructor
		// hands it to ArrayAdapter as its backing list.
		keyList = new LinkedList<String>();
		keyListAdapter = new KeyListAdapter();
        fragment_server_key_list_lv.setAdapter(keyListAdapter);	
        fragment_server_key_list_spinner = view.findViewById(R.id.fragment_server_key_list_spinner);
        // The spinner must be assigned and set up before initActions, which refreshes the server
        // list on this same spinner.
        initServerSpinner(fragment_server_key_list_spinner);
        initActions();
	}

	
	@Override
	protected void serverSelected() {
		// Fans the selection out to each listener that getListeners finds for
		// ServerkeyListFragmentListener.
		getListeners(new ListenersCallBack<ServerkeyListFragmentListener>(
				ServerkeyListFragmentListener.class) {
			@Override
			public void success(List<ServerkeyListFragmentListener> list) {
				for (ServerkeyListFragmentListener li : list) {
					li.serverkeyListFragmentServerSelected();
				}
				
			}
		});
	}
	
	private void initActions(){
		refreshServerList(fragment_server_key_list_spinner);
		fragment_server_key_list_search_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showProgressDialog(getCurrentActivity().getString(R.string.please_wait));
				// The server comes from the last selection stored in settings, not from the
				// spinner's current item.
				String server = settingsManager.loadLastSelectedServer();
				gpgManager.searchKey(fragment_server_key_list_search_et.getText().toString(), server,
					new DataCallback<List<String>>() {
						@Override
						public void success(final List<String> list) {
							hideProgressDialog();
							// The clear, the addAll and notifyDataSetChanged run together in one
							// posted runnable, so the adapter never sees a half-filled list.
							handler.post(new Runnable() {
								@Override
								public void run() {
									keyList.clear();
									keyList.addAll(list);
									keyListAdapter.notifyDataSetChanged();
								}
							});
						}
						@Override
						public void error(Exception exception) {
							hideProgressDialog();
							super.error(exception);
							showToast(exception.getMessage());
						}
					}
				);
				
			}
		});
	}
	
	
	private class KeyListAdapter extends ArrayAdapter<String> {
        public KeyListAdapter() {
            super(getCurrentActivity(), R.layout.fragment_server_key_list_item, keyList);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View v = LayoutInflater.from(getCurrentActivity()).inflate(R.layout.fragment_server_key_list_item, null);
        	TextView fragment_server_key_list_item_tv = v.findViewById(R.id.fragment_server_key_list_item_tv);
        	fragment_server_key_list_item_tv.setText(keyList.get(position));
        	v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String key = keyList.get(position);
					
					// A row that is empty or lacks FLAG only shows a toast and imports nothing.
					if (key.isEmpty() || !key.contains(FLAG)) {
						ServerkeyListFragment.this.showToast("Error importing key"); // TODO string value
					} else {
						// The key id extraction and the import run on the executor, away from the
						// click handler.
						executor.execute(new Runnable() {
							
							@Override
							public void run() {
								// key id is the text between the last FLAG (a name such as "Mickey Smith"
								// holds one too) and the next comma or white space
								final String expectedKeyId = key.substring(key.lastIndexOf(FLAG) + FLAG.length());
								// For example, "pub key ABCD1234, rsa" and "pub key ABCD1234" (no
								// creation date) both give the key id "ABCD1234".
								String keyId = expectedKeyId.split("[,\\s]")[0];
								// The server is read again when the row is tapped, so the import
								// uses whichever server is stored at that moment.
								String server = settingsManager.loadLastSelectedServer();
								gpgManager.importKeyFromServer(keyId, server, new DataCallback<String>() {
									@Override
									public void success(String answer) {
										ServerkeyListFragment.this.showToast(getActivity().getString(R.string.key_imported_successfull));
										
										getListeners(new ListenersCallBack<ImportKeyFragmentListener>(
												ImportKeyFragmentListener.class) {
											@Override
											public void success(
													List<ImportKeyFragmentListener> list) {
												for (ImportKeyFragmentListener li : list) {
													li.importKeyFragmentImportFromServer(ServerkeyListFragment.this);
												}
												
											}
										});
										
										// This is reached only on success; on error the toast
										// appears and the fragment stays on the list.
										onLeftButtonPressed();
									}
									@Override
									public void error(Exception e) {
										ServerkeyListFragment.this.showToast(e.getMessage());
									}
								});
							}
						});
						
					}
					
				}
			});
            return v;
        }
        @Override
        public int getCount() {
            // The count comes straight from keyList, so it always matches the list that getView
            // and the row clicks index into.
            return keyList.size();
        }
    }
}
