package com.elratra.pgptools.activities;

import android.os.Bundle;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.fragments.AfterFaqFragmentListener;
import com.elratra.pgptools.fragments.BaseFragment;
import com.elratra.pgptools.fragments.BaseFragmentListener;
import com.elratra.pgptools.fragments.EditKeyFragment;
import com.elratra.pgptools.fragments.FragmentAddKeyServer;
import com.elratra.pgptools.fragments.FragmentsWithKeyStrategy;
import com.elratra.pgptools.fragments.GenerateKeyFragment;
import com.elratra.pgptools.fragments.GenerateKeyFragmentListener;
import com.elratra.pgptools.fragments.ImportKeyFragment;
import com.elratra.pgptools.fragments.ImportKeyFragmentListener;
import com.elratra.pgptools.fragments.KeyListFragmentListener;
import com.elratra.pgptools.fragments.MainFragment;
import com.elratra.pgptools.fragments.SearchKeyFragment;
import com.elratra.pgptools.fragments.ServerListFragmentListener;
import com.elratra.pgptools.fragments.ServerkeyListFragment;

/**
 * Main screen. It shows MainFragment and opens, above it, the screens that the fragments ask their
 * listeners for.
 */
public class MainActivity extends BaseActivity implements BaseFragmentListener, KeyListFragmentListener, ServerListFragmentListener,
        AfterFaqFragmentListener, ImportKeyFragmentListener, GenerateKeyFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            fragmentsReplacer(R.id.activity_main_fl, new MainFragment());
        }
    }

    private void openFragment(BaseFragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        fragmentAdd(R.id.activity_main_fl, fragment, true);
    }

    @Override
    public void baseFragmentOnLeftButtonPressed(BaseFragment baseFragment) {
        fragmentRemove(baseFragment);
    }

    @Override
    public void keyListFragmentKeySelected(String fpr, CryptionMode cryptionMode) {

    }

    @Override
    public void startEditKeyFragment(CryptionMode cryptionMode, String fpr, String name) {
        Bundle arguments = new Bundle();
        arguments.putString(FragmentsWithKeyStrategy.CRYPTION_MODE, cryptionMode.name());
        arguments.putString(EditKeyFragment.KEY_FPR, fpr);
        arguments.putString(EditKeyFragment.KEY_NAME, name);
        openFragment(new EditKeyFragment(), arguments);
    }

    @Override
    public void startSearchKeyFragment(CryptionMode cryptionMode, String text) {
        Bundle arguments = new Bundle();
        arguments.putString(FragmentsWithKeyStrategy.CRYPTION_MODE, cryptionMode.name());
        arguments.putString(SearchKeyFragment.SEARCH_TEXT, text);
        openFragment(new SearchKeyFragment(), arguments);
    }

    @Override
    public void serverListFragmentAddServerClicked() {
        openFragment(new FragmentAddKeyServer(), null);
    }

    @Override
    public void serverListFragmentEditServerClicked(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(FragmentAddKeyServer.SERVER_URL, url);
        openFragment(new FragmentAddKeyServer(), arguments);
    }

    @Override
    public void serverSelected(String url) {

    }

    @Override
    public void afterFaqFragmentGenerationClicked() {
        openFragment(new GenerateKeyFragment(), null);
    }

    @Override
    public void afterFaqFragmentImportClicked() {
        openFragment(new ImportKeyFragment(), null);
    }

    @Override
    public void importKeyFragmentImportFromServerClicked() {
        openFragment(new ServerkeyListFragment(), null);
    }

    @Override
    public void importKeyFragmentImportFromText(BaseFragment fragment) {

    }

    @Override
    public void importKeyFragmentImportFromFile(BaseFragment fragment) {

    }

    @Override
    public void importKeyFragmentImportFromServer(BaseFragment fragment) {

    }

    @Override
    public void generateKeyFragmentGenerationSuccessfull(BaseFragment fragment) {
        if (alive) {
            fragmentRemove(fragment);
        }
    }
}
