/*
 * Picks the first screen at launch and guides a new user through setup. A loading fragment shows
 * while the GPG library is checked. If the library is present, the key list decides the route. If
 * it is absent, the library is installed and an empty keyserver table is filled with default
 * servers. With no keys, old-format key files in app storage are imported one at a time: any
 * success opens MainActivity, otherwise the FAQ screen leads to key generation or import, whose
 * success also opens MainActivity.
 */
package com.elratra.pgptools.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.fragments.AfterFaqFragment;
import com.elratra.pgptools.fragments.AfterFaqFragmentListener;
import com.elratra.pgptools.fragments.BaseFragment;
import com.elratra.pgptools.fragments.BaseFragmentListener;
import com.elratra.pgptools.fragments.FaqFragment;
import com.elratra.pgptools.fragments.FaqFragmentListener;
import com.elratra.pgptools.fragments.GenerateKeyFragment;
import com.elratra.pgptools.fragments.GenerateKeyFragmentListener;
import com.elratra.pgptools.fragments.ImportKeyFragment;
import com.elratra.pgptools.fragments.ImportKeyFragmentListener;
import com.elratra.pgptools.fragments.LoadingFragment;
import com.elratra.pgptools.fragments.ServerkeyListFragment;
import com.elratra.pgptools.model.KeyBean;
import com.elratra.pgptools.model.KeyServerBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartActivity extends BaseActivity implements BaseFragmentListener, FaqFragmentListener, AfterFaqFragmentListener, GenerateKeyFragmentListener, ImportKeyFragmentListener {
    private static final String TAG = StartActivity.class.getSimpleName();
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Runs on a fresh launch, and after a recreation that restored the loading screen: the
        // load of the destroyed instance no longer acts. Other restored fragments stay.
        if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.activity_start_fl) instanceof LoadingFragment) {
            fragmentsReplacer(R.id.activity_start_fl, new LoadingFragment());
            doAppLoad();
        }
    }

    /**
     * A library already in place means the key list decides the route; a fresh install goes to the
     * old-file check once install reports success, without listing keys.
     */
    private void doAppLoad() {
        if (gpgManager.checkLibrary()) {
            gpgManager.getKeylist(null, new DataCallback<List<KeyBean>>() {
                @Override
                public void success(List<KeyBean> keyBeanList) {
                    // A destroyed instance leaves the route to the one that replaced it.
                    if (alive) {
                        // No keys yet, but old-format files may still hold some.
                        if (keyBeanList.isEmpty()) {
                            doCheckOldKeys();
                        } else {
                            startMainActivity();
                        }
                    }
                }
            }, true);
        } else {
            gpgManager.install(new DataCallback<Void>() {
                @Override
                public void success(Void aVoid) {
                    if (alive) {
                        doCheckOldKeys();
                    }
                }
            });
            // Runs alongside install, not after it, and only on this branch; it updates no screen,
            // so no alive check is needed.
            dbManager.getKeyserversList(null, new DataCallback<List<KeyServerBean>>() {
                @Override
                public void success(List<KeyServerBean> keyServerBeen) {
                    // Only an empty table is seeded, so stored rows are never overwritten; the
                    // null callback leaves failures to DbManager's log.
                    if (keyServerBeen.isEmpty()) {
                        ArrayList<KeyServerBean> keyServerBeanArrayList = new ArrayList<>();
                        keyServerBeanArrayList.add(new KeyServerBean().setUrl(Utils.DEFAULT_KEYSERVER));
                        keyServerBeanArrayList.add(new KeyServerBean().setUrl("hkp://subkeys.pgp.net"));
                        keyServerBeanArrayList.add(new KeyServerBean().setUrl("hkp://pgp.mit.edu"));
                        keyServerBeanArrayList.add(new KeyServerBean().setUrl("hkp://pool.sks-keyservers.net"));
                        keyServerBeanArrayList.add(new KeyServerBean().setUrl("hkp://zimmermann.mayfirst.org"));
                        dbManager.insertOrReplaceKeyServer(keyServerBeanArrayList, null);
                    }
                }
            });
        }
    }

    /**
     * A positive count opens MainActivity; a null count (no files matched), zero successes or an
     * error show the FAQ. Example: two files, one fails, count 1, MainActivity.
     */
    private void doCheckOldKeys() {
        checkOldKeys(new DataCallback<Integer>() {
            @Override
            public void success(Integer keysImported) {
                if (alive) {
                    if (keysImported != null && keysImported > 0) {
                        startMainActivity();
                    } else {
                        fragmentsReplacer(R.id.activity_start_fl, new FaqFragment());
                    }
                }
            }

            @Override
            public void error(Exception e) {
                super.error(e);
                if (alive) {
                    fragmentsReplacer(R.id.activity_start_fl, new FaqFragment());
                }
            }
        });
    }

    /**
     * Matches by substring, so a suffix constant anywhere in a name counts. Any exception while
     * listing goes to error, which the caller treats like finding nothing.
     */
    private void checkOldKeys(DataCallback<Integer> dataCallback) {
        try {
            File mydir = getApplicationContext().getFilesDir();
            File[] files = mydir.listFiles();
            ArrayList<File> filesList = new ArrayList<>();
            for (File file : files) {
                if (file.getName().contains(Utils.OLD_PUBLIC_KEY_SUFFIX) || file.getName().contains(Utils.OLD_SECRET_KEY_SUFFIX))
                    filesList.add(file);
            }
            if (filesList.isEmpty()) {
                // Null rather than zero marks that no file matched.
                dataCallback.success(null);
            } else {
                importKey(filesList, 0, 0, dataCallback);
            }
        } catch (Exception e) {
            dataCallback.error(e);
        }
    }

    /**
     * Imports the file at index count and starts the next one only from inside the callback, so
     * imports run strictly in sequence while importedCount carries the successes. Needs count
     * within a non-empty list, which checkOldKeys ensures.
     */
    private void importKey(ArrayList<File> filesList, int count, int importedCount, DataCallback<Integer> dataCallback) {
        gpgManager.importKeyFromFile(filesList.get(count).getPath(), new DataCallback<String>() {
            @Override
            public void success(String s) {
                // Only an imported file is deleted; a failed one stays for the next check to find.
                filesList.get(count).delete();
                continueImport(importedCount + 1);
            }

            // Only successfully imported keys are counted
            private void continueImport(int imported) {
                // Example with three files: indexes 0 and 1 chain onward, index 2 reports the
                // total, 2 if one failed.
                if (count < filesList.size() - 1) {
                    importKey(filesList, count + 1, imported, dataCallback);
                } else {
                    dataCallback.success(imported);
                }
            }

            @Override
            public void error(Exception e) {
                // A failure still advances the chain with the count unchanged, so one bad file
                // does not stop the rest.
                continueImport(importedCount);
                super.error(e);
            }
        });
    }

    @Override
    public void faqFragmentDoneClicked() {
        fragmentsReplacer(R.id.activity_start_fl, new AfterFaqFragment());
    }

    @Override
    public void afterFaqFragmentGenerationClicked() {
        fragmentAdd(R.id.activity_start_fl, new GenerateKeyFragment(), true);
    }

    @Override
    public void afterFaqFragmentImportClicked() {
        fragmentAdd(R.id.activity_start_fl, new ImportKeyFragment(), true);
    }

    @Override
    public void baseFragmentOnLeftButtonPressed(BaseFragment baseFragment) {
        fragmentRemove(baseFragment);
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish drops the start screen, so Back in MainActivity does not return to it.
        finish();
    }

    @Override
    public void generateKeyFragmentGenerationSuccessfull(BaseFragment baseFragment) {
        if (alive) {
            // The three import-success handlers below repeat this: store page 2, then open
            // MainActivity.
            settingsManager.saveLastSelectedPage(2);
            startMainActivity();
        }
    }

    @Override
    public void importKeyFragmentImportFromServerClicked() {
        if (alive) {
            // Unlike the other import handlers, this keeps the user here and adds the server list
            // screen.
            fragmentAdd(R.id.activity_start_fl, new ServerkeyListFragment(), true);
        }
    }

    @Override
    public void importKeyFragmentImportFromText(BaseFragment baseFragment) {
        if (alive) {
            settingsManager.saveLastSelectedPage(2);
            startMainActivity();
        }
    }

    @Override
    public void importKeyFragmentImportFromFile(BaseFragment baseFragment) {
        if (alive) {
            settingsManager.saveLastSelectedPage(2);
            startMainActivity();
        }
    }

    @Override
    public void importKeyFragmentImportFromServer(BaseFragment baseFragment) {
        if (alive) {
            settingsManager.saveLastSelectedPage(2);
            startMainActivity();
        }
    }
}
