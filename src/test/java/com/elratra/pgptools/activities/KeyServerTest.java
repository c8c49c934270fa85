package com.elratra.pgptools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.GPGManager;
import com.elratra.pgptools.fragments.AfterFaqFragment;
import com.elratra.pgptools.fragments.EditKeyFragment;
import com.elratra.pgptools.fragments.FragmentAddKeyServer;
import com.elratra.pgptools.fragments.ImportKeyFragment;
import com.elratra.pgptools.fragments.KeyListFragment;
import com.elratra.pgptools.fragments.MainFragment;
import com.elratra.pgptools.fragments.ServerListFragment;
import com.elratra.pgptools.fragments.ServerkeyListFragment;
import com.elratra.pgptools.model.KeyBean;
import com.elratra.pgptools.model.KeyServerBean;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class KeyServerTest extends AppTestBase {
    private static final int[] TABS = {R.id.fragment_main_generation_icon_iv, R.id.fragment_main_database_icon_iv,
            R.id.fragment_main_encryption_icon_iv, R.id.fragment_main_key_list_icon_iv};
    private static View page(MainActivity activity, int page, Class<? extends Fragment> type) {
        View main = shown(activity, MainFragment.class);
        ((View) main.findViewById(TABS[page]).getParent()).performClick();
        return shown(activity, type);
    }

    private static Spinner publicKeys(MainActivity activity) {
        return page(activity, 3, KeyListFragment.class).findViewById(R.id.fragment_key_list_public_spinner);
    }

    /** Jobs 7 and 13 (upload): upload to an added hkp server, then search it and import on a fresh keyring. */
    @Test
    public void uploadToServerThenSearchAndImport() throws Exception {
        String url = startServer();
        installLibrary();
        importFixture(true);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        page(activity, 1, ServerListFragment.class).findViewById(R.id.fragment_server_list_add_server_bt).performClick();
        View add = shown(activity, FragmentAddKeyServer.class);
        ((EditText) add.findViewById(R.id.fragment_add_key_server_server_url_et)).setText(url);
        add.findViewById(R.id.fragment_add_key_server_add_server_bt).performClick();
        waitForToast(activity.getString(R.string.server_added));
        Spinner keys = publicKeys(activity);
        waitFor("public key", () -> keys.getAdapter().getCount() == 1 && keys.getSelectedItem() != null);
        fragment(activity, KeyListFragment.class).getView().findViewById(R.id.fragment_key_list_public_edit_tv).performClick();
        shown(activity, EditKeyFragment.class).findViewById(R.id.header_right_iv).performClick();
        clickInPopup(R.id.fragment_edit_key_popup_to_server_tv);
        waitForToast(activity.getString(R.string.upload_to_keyserver_successful));
        first.pause().stop().destroy();

        run(null, "rm", "-rf", LIBA.getPath());
        installLibrary();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(second, 0, AfterFaqFragment.class).findViewById(R.id.fragment_after_faq_import_key_bt).performClick();
        shown(second, ImportKeyFragment.class).findViewById(R.id.header_right_iv).performClick();
        clickInPopup(R.id.fragment_import_key_popup_from_server_tv);
        pickServerResult(shown(second, ServerkeyListFragment.class));
        waitForToast(second.getString(R.string.key_imported_successfull));
        Spinner imported = publicKeys(second);
        waitFor("imported key", () -> imported.getAdapter().getCount() == 1);
        assertEquals(NAME, ((KeyBean) imported.getAdapter().getItem(0)).getName().split(" <")[0]);
    }

    /** Job 13 (ldap upload): gpg gets the bind DN, built from the server's fields, as one option with its value quoted. */
    @Test
    public void ldapUploadPassesBindDnAsOneArgument() throws Exception {
        File gpg = new File(LIBA, "bin/gpg");
        gpg.getParentFile().mkdirs();
        Files.write(gpg.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\"\n".getBytes());
        gpg.setExecutable(true);
        KeyServerBean ldap = new KeyServerBean().setUrl("ldap://127.0.0.1").setUserId("U").setOrganizationUnit("O").setCommonName("C");
        ldap.setDomainComponent("a.b");
        List<String> arguments = new ArrayList<>();
        new GPGManager(RuntimeEnvironment.getApplication(), new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()))
                .exportKeyToServer("ABCD1234", ldap.getUrl(), ldap, new DataCallback<String>() {
                    @Override
                    public void success(String answer) {
                        arguments.addAll(Arrays.asList(answer.split("\n")));
                    }
                });
        waitFor("gpg called", () -> arguments.contains("--send-key"));
        assertTrue(arguments.toString(), arguments.contains("binddn=\"uid=U,ou=O,cn=C,dc=a,dc=b\""));
    }
}
