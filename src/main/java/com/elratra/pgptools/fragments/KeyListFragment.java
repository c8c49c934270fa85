/*
 * Shows two key spinners and keeps them in step with the rest of the app. The secret spinner is
 * fed by the key list requested with flag true and used for DECRYPT_MODE. The public spinner is
 * fed by the list requested with flag false and used for ENCRYPT_MODE. Lists arrive through
 * gpgManager callbacks, are copied into privateList or publicList on the handler, and the
 * fingerprint last saved in settingsManager for that mode is selected again. A user's pick is
 * saved and sent to every KeyListFragmentListener, and search and edit clicks are forwarded to
 * those listeners too. Callbacks from other fragments reload both lists or move a spinner to a
 * given fingerprint, and act only while alive is set.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.KeySpinnerArrayAdapter;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.controller.PrivateAdapter;
import com.elratra.pgptools.controller.PublicAdapter;
import com.elratra.pgptools.controller.SpinnerInteractionListener;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.model.KeyBean;

import java.util.ArrayList;
import java.util.List;

public class KeyListFragment extends BaseFragment implements GenerateKeyFragmentListener, EncryptionFragmentListener,
		ServerkeyListFragmentListener, ImportKeyFragmentListener, SearchKeyFragmentListener, EditKeyFragmentListener {

	protected static final String TAG = KeyListFragment.class.getSimpleName();

	/**
	 * These lists are handed to the adapters when they are built, then cleared and refilled in
	 * place rather than replaced, so each adapter keeps the same list object.
	 */
	private ArrayList<KeyBean> privateList;
	private ArrayList<KeyBean> publicList;

	private PrivateAdapter privateAdapter;
	private PublicAdapter publicAdapter;

	private Spinner fragment_key_list_secret_spinner;
	private Spinner fragment_key_list_public_spinner;

	private EditText fragment_key_list_search_public_key_et;
	private EditText fragment_key_list_search_secret_key_et;

	private ImageView fragment_key_list_search_public_key_iv;
	private ImageView fragment_key_list_search_secret_key_iv;

	private FrameLayout fragment_key_list_secret_fl;
	private FrameLayout fragment_key_list_public_fl;

	private TextView fragment_key_list_public_edit_tv;
	private TextView fragment_key_list_secret_edit_tv;

	/**
	 * Holds the item last given to each spinner's onItemSelected, whether chosen by the user or
	 * set by code. It stays null until the first selection and is read by the edit clicks.
	 */
	private KeyBean currentPublicKeyBean;
	private KeyBean currentSecretKeyBean;

	public KeyListFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent and not attached, because the fragment host adds the
		// returned view itself.
		View view = inflater.inflate(R.layout.fragment_key_list, null, false);
		initFields(view);
		return view;
	}

	/**
	 * The order matters: lists exist before the adapters wrap them, and adapters are set on the
	 * spinners. Every view is looked up before initActions, whose click handlers and refresh read
	 * these fields.
	 */
	private void initFields(View view) {

		privateList = new ArrayList<>();
		publicList = new ArrayList<>();

		fragment_key_list_secret_spinner = view.findViewById(R.id.fragment_key_list_secret_spinner);
		fragment_key_list_public_spinner = view.findViewById(R.id.fragment_key_list_public_spinner);

		privateAdapter = new PrivateAdapter(getCurrentActivity(), privateList);
		publicAdapter = new PublicAdapter(getCurrentActivity(), publicList);

		fragment_key_list_secret_spinner.setAdapter(privateAdapter);
		fragment_key_list_public_spinner.setAdapter(publicAdapter);

		fragment_key_list_secret_fl = view.findViewById(R.id.fragment_key_list_secret_fl);
		fragment_key_list_public_fl = view.findViewById(R.id.fragment_key_list_public_fl);

		fragment_key_list_search_public_key_et = view.findViewById(R.id.fragment_key_list_search_public_key_et);
		fragment_key_list_search_secret_key_et = view.findViewById(R.id.fragment_key_list_search_secret_key_et);

		fragment_key_list_search_public_key_iv = view.findViewById(R.id.fragment_key_list_search_public_key_iv);
		fragment_key_list_search_secret_key_iv = view.findViewById(R.id.fragment_key_list_search_secret_key_iv);

		fragment_key_list_public_edit_tv = view.findViewById(R.id.fragment_key_list_public_edit_tv);
		fragment_key_list_secret_edit_tv = view.findViewById(R.id.fragment_key_list_secret_edit_tv);

		initActions();

	}

	@Override
	public void generateKeyFragmentGenerationSuccessfull(BaseFragment fragment) {
		// Another fragment has created a key, so both spinners are reloaded, but only while alive
		// is set.
		if (alive) {
			refreshKeys();
		}
	}

	private void initActions() {

		defineClicks();

		defineSpinnerListeners();

		// Runs after the spinner listeners are in place, so selections made when the lists arrive
		// go through onItemSelected and set the current beans.
		refreshKeys();

	}

	private void defineClicks() {

		// Tapping a frame opens the key search with empty text: the secret frame uses DECRYPT_MODE
		// and the public frame uses ENCRYPT_MODE.
		fragment_key_list_secret_fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchKeyFragment(CryptionMode.DECRYPT_MODE, "");
			}
		});

		fragment_key_list_public_fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchKeyFragment(CryptionMode.ENCRYPT_MODE, "");
			}
		});

		// The search icons pass the typed text instead; the public icon searches in ENCRYPT_MODE
		// and the secret icon in DECRYPT_MODE.
		fragment_key_list_search_public_key_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchKeyFragment(CryptionMode.ENCRYPT_MODE, fragment_key_list_search_public_key_et.getText().toString());
			}
		});

		fragment_key_list_search_secret_key_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchKeyFragment(CryptionMode.DECRYPT_MODE, fragment_key_list_search_secret_key_et.getText().toString());
			}
		});

		fragment_key_list_public_edit_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If nothing has been selected yet, currentPublicKeyBean is null and the call
				// throws. The exception's message is then shown as a toast instead of opening the
				// editor.
				try {
					startEditKeyFragment(CryptionMode.ENCRYPT_MODE, currentPublicKeyBean.getFingerprint(),
							currentPublicKeyBean.getName());
				} catch (Exception e) {
					showToast(e.getMessage());
				}
			}
		});

		fragment_key_list_secret_edit_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startEditKeyFragment(CryptionMode.DECRYPT_MODE, currentSecretKeyBean.getFingerprint(),
							currentSecretKeyBean.getName());
				} catch (Exception e) {
					showToast(e.getMessage());
				}
			}
		});

	}

	private void defineSpinnerListeners() {
		// Each listener object is registered on its spinner for both touch and item selection. The
		// current bean is updated on every selection, but the choice is saved as the last selected
		// key and broadcast only when userSelect is set.
		SpinnerInteractionListener spinnerInteractionSecretListener = new SpinnerInteractionListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				currentSecretKeyBean = (KeyBean) parent.getItemAtPosition(position);
				if (userSelect) {
					settingsManager.saveLastSelectedKey(currentSecretKeyBean.getFingerprint(), CryptionMode.DECRYPT_MODE);
					notifyListeners(currentSecretKeyBean.getFingerprint(), CryptionMode.DECRYPT_MODE);
				}
				super.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};

		fragment_key_list_secret_spinner.setOnTouchListener(spinnerInteractionSecretListener);
		fragment_key_list_secret_spinner.setOnItemSelectedListener(spinnerInteractionSecretListener);

		SpinnerInteractionListener spinnerInteractionPublicListener = new SpinnerInteractionListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				currentPublicKeyBean = (KeyBean) parent.getItemAtPosition(position);
				if (userSelect) {
					settingsManager.saveLastSelectedKey(currentPublicKeyBean.getFingerprint(), CryptionMode.ENCRYPT_MODE);
					notifyListeners(currentPublicKeyBean.getFingerprint(), CryptionMode.ENCRYPT_MODE);
				}
				super.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};

		fragment_key_list_public_spinner.setOnTouchListener(spinnerInteractionPublicListener);
		fragment_key_list_public_spinner.setOnItemSelectedListener(spinnerInteractionPublicListener);
	}

	/**
	 * Each of these three helpers asks getListeners for the KeyListFragmentListener instances and
	 * calls one method on each; an empty list means no call is made.
	 */
	private void startEditKeyFragment(final CryptionMode cryptionMode, final String fpr, final String name) {
		getListeners(new ListenersCallBack<KeyListFragmentListener>(KeyListFragmentListener.class) {
			@Override
			public void success(List<KeyListFragmentListener> listeners) {
				for (KeyListFragmentListener keyListFragmentListener : listeners) {
					keyListFragmentListener.startEditKeyFragment(cryptionMode, fpr, name);
				}
			}
		});
	}

	private void startSearchKeyFragment(final CryptionMode cryptionMode, final String text) {
		getListeners(new ListenersCallBack<KeyListFragmentListener>(KeyListFragmentListener.class) {
			@Override
			public void success(List<KeyListFragmentListener> listeners) {
				for (KeyListFragmentListener keyListFragmentListener : listeners) {
					keyListFragmentListener.startSearchKeyFragment(cryptionMode, text);
				}
			}
		});
	}

	private void notifyListeners(final String fingerprint, final CryptionMode cryptionMode) {
		getListeners(new ListenersCallBack<KeyListFragmentListener>(KeyListFragmentListener.class) {
			@Override
			public void success(List<KeyListFragmentListener> listeners) {
				for (KeyListFragmentListener keyListFragmentListener : listeners) {
					keyListFragmentListener.keyListFragmentKeySelected(fingerprint, cryptionMode);
				}
			}
		});
	}

	/**
	 * Sends two separate key-list requests, and each callback touches only its own list, adapter
	 * and spinner, so neither depends on the other. The saved fingerprint for the mode is searched
	 * in the returned list; a null index leaves the spinner's selection as it is.
	 */
	private void refreshKeys() {

		gpgManager.getKeylist(null, new DataCallback<List<KeyBean>>() {

			@Override
			public void success(List<KeyBean> beanList) {

				String lastSelected = settingsManager.loadLastSelectedKey(CryptionMode.DECRYPT_MODE);
				Integer decryptionLastSelected = Utils.searchLastFpr(lastSelected, beanList);
				refreshAdapters(beanList, privateList, privateAdapter, decryptionLastSelected,
						fragment_key_list_secret_spinner);

			}

		}, true);

		gpgManager.getKeylist(null, new DataCallback<List<KeyBean>>() {

			@Override
			public void success(List<KeyBean> beanList) {
				String lastSelected = settingsManager.loadLastSelectedKey(CryptionMode.ENCRYPT_MODE);
				Integer encryptionLastSelected = Utils.searchLastFpr(lastSelected, beanList);
				refreshAdapters(beanList, publicList, publicAdapter, encryptionLastSelected,
						fragment_key_list_public_spinner);
			}

		}, false);

	}

	/**
	 * The list, adapter and spinner are changed together inside a Runnable posted to handler, not
	 * on the thread that delivers the callback. For example, a saved fingerprint found at index 2
	 * gives setSelection(2, true), which can fire onItemSelected and set that spinner's current
	 * bean.
	 */
	private void refreshAdapters(final List<KeyBean> beanList, final List<KeyBean> list, final KeySpinnerArrayAdapter adapter,
			final Integer number, final Spinner spinner) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				list.clear();
				list.addAll(beanList);
				adapter.setBeanList(list);
				adapter.notifyDataSetChanged();
				if (number != null) {
					spinner.setSelection(number, true);
				}
			}

		});

	}

	/**
	 * The fingerprint is searched in privateList before posting, so the list as it stands now is
	 * used. An unknown fingerprint gives null and changes nothing.
	 */
	private void encryptionFragmentSecretKeySelected(final String fpr) {
		final Integer number = Utils.searchLastFpr(fpr, privateList);
		if (number != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					fragment_key_list_secret_spinner.setSelection(number, true);
				}
			});
		}
	}

	private void encryptionFragmentPublicKeySelected(final String fpr) {
		final Integer number = Utils.searchLastFpr(fpr, publicList);
		if (number != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					fragment_key_list_public_spinner.setSelection(number, true);
				}
			});
		}
	}

	@Override
	public void encryptionFragmentKeySelected(final String fpr, CryptionMode cryptionMode) {
		if (alive) {
			// ENCRYPT_MODE moves the public spinner and DECRYPT_MODE moves the secret one; any
			// other mode is ignored.
			switch (cryptionMode) {
			case ENCRYPT_MODE:
				encryptionFragmentPublicKeySelected(fpr);
				break;
			case DECRYPT_MODE:
				encryptionFragmentSecretKeySelected(fpr);
				break;
			}
		}
	}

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
	public void importKeyFragmentImportFromText(BaseFragment fragment) {
		if (alive) {
			refreshKeys();
		}
	}

	@Override
	public void importKeyFragmentImportFromFile(BaseFragment fragment) {
		if (alive) {
			refreshKeys();
		}
	}

	@Override
	public void searchKeyFragmentKeySelected(String fpr, CryptionMode cryptionMode) {
		if (alive) {
			// A key picked in the search screen is applied the same way as one picked in the
			// encryption screen.
			encryptionFragmentKeySelected(fpr, cryptionMode);
		}
	}
	
	/**
	 * After a key is removed, both spinners get fresh adapters over the emptied lists before the
	 * reload. refreshKeys reads privateAdapter and publicAdapter inside its callbacks, so the
	 * reload fills the new adapters, not the discarded ones.
	 */
	@Override
	public void editKeyFragmentRemovedKey() {
		if (alive) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The adapters are detached first, so the spinners hold no adapter while the
					// lists are cleared.
					fragment_key_list_secret_spinner.setAdapter(null);
					fragment_key_list_public_spinner.setAdapter(null);
					
					privateList.clear();
					publicList.clear();
					
					privateAdapter = new PrivateAdapter(getCurrentActivity(), privateList);
					publicAdapter = new PublicAdapter(getCurrentActivity(), publicList);
					
					fragment_key_list_secret_spinner.setAdapter(privateAdapter);
					fragment_key_list_public_spinner.setAdapter(publicAdapter);
					
					refreshKeys();
				}
			});
		}
	}

	@Override
	public void importKeyFragmentImportFromServer(BaseFragment fragment) {
		// A key imported from a server reloads both spinners while alive is set.
		if (alive) {
			refreshKeys();
		}
	}

}
