/*
 * Covers key servers end to end: adding an hkp server, uploading a key to it, and searching it and
 * importing on a new keyring. It also covers importing from a search result that lacks a creation
 * date, and the arguments handed to gpg for an ldap upload. startServer and a local HttpServer
 * stand in for the remote key server, and pages are reached through the main screen's tab icons.
 * The ldap case replaces gpg with a script that echoes its arguments, so that the exact argument
 * list can be checked.
 */
package com.elratra.pgptools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elratra.pgptools.R;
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

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class KeyServerTest extends AppTestBase {
    /**
     * These are indexed by pager position: 0 key management, 1 key servers, 2 encryption, 3 key
     * list.
     */
    private static final int[] TABS = {R.id.fragment_main_generation_icon_iv, R.id.fragment_main_database_icon_iv,
            R.id.fragment_main_encryption_icon_iv, R.id.fragment_main_key_list_icon_iv};
    /**
     * The tab's parent view receives the click, as in the other tests, and the fragment of the
     * expected type is then returned once it is shown.
     */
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
        // The test server is started first so that its URL can be typed into the add-server form.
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
        // With one imported key, the public spinner must show exactly that entry and have it
        // selected before the edit page is opened.
        waitFor("public key", () -> keys.getAdapter().getCount() == 1 && keys.getSelectedItem() != null);
        fragment(activity, KeyListFragment.class).getView().findViewById(R.id.fragment_key_list_public_edit_tv).performClick();
        shown(activity, EditKeyFragment.class).findViewById(R.id.header_right_iv).performClick();
        clickInPopup(R.id.fragment_edit_key_popup_to_server_tv);
        waitForToast(activity.getString(R.string.upload_to_keyserver_successful));
        // The first activity is taken through its whole lifecycle before its library directory is
        // deleted under it.
        first.pause().stop().destroy();

        // Deleting LIBA and installing again gives a keyring with no keys, so the later import can
        // only come from the server.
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
        // The uid has the form "name <mail>", and splitting at " <" keeps only the name part; for
        // example "X <x@y>" gives "X".
        assertEquals(NAME, ((KeyBean) imported.getAdapter().getItem(0)).getName().split(" <")[0]);
    }

    /** Job 7: a search result without a creation date, so with no comma after its key id, and with "key " in its name, is imported too. */
    @Test
    public void importsResultWithoutCreationDate() throws Exception {
        fixtureKey();
        installLibrary();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer hkp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hkp.createContext("/pks/lookup", exchange -> {
            byte[] body = (exchange.getRequestURI().getQuery().contains("op=get") ? read(publicKeyFile)
                    : "info:1:1\npub:" + keyId + ":1:1024:::\nuid:Mickey " + NAME + ":::\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        hkp.start();
        try {
            String url = "hkp://127.0.0.1:" + hkp.getAddress().getPort();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The server is stored as the last selected one rather than added through the form, so
            // the import popup searches it directly.
            activity.settingsManager.saveLastSelectedServer(url);
            page(activity, 0, AfterFaqFragment.class).findViewById(R.id.fragment_after_faq_import_key_bt).performClick();
            shown(activity, ImportKeyFragment.class).findViewById(R.id.header_right_iv).performClick();
            clickInPopup(R.id.fragment_import_key_popup_from_server_tv);
            pickServerResult(shown(activity, ServerkeyListFragment.class));
            waitForToast(activity.getString(R.string.key_imported_successfull));
            // Success is checked in gpg's own key listing, not only through the toast.
            assertTrue(run(null, LIBA + "/bin/gpg", "--list-keys").contains("pub-fpr-" + keyId));
        } finally {
            hkp.stop(0);
        }
    }

    /** Job 13 (ldap upload): gpg gets the bind DN, built from the server's fields, as one option with its value quoted. */
    @Test
    public void ldapUploadPassesBindDnAsOneArgument() throws Exception {
        // The fake gpg prints each argument on its own line, so splitting its output on newlines
        // gives back the argument list exactly as it was passed.
        fakeGpg("printf '%s\\n' \"$@\"");
        KeyServerBean ldap = new KeyServerBean().setUrl("ldap://127.0.0.1").setUserId("U").setOrganizationUnit("O").setCommonName("C");
        // The domain component is split at dots, so "a.b" is expected to become "dc=a,dc=b" in the
        // bind DN.
        ldap.setDomainComponent("a.b");
        Result<String> result = new Result<>();
        gpgManager().exportKeyToServer("ABCD1234", ldap.getUrl(), ldap, result);
        List<String> arguments = Arrays.asList(result.await().value.split("\n"));
        // The whole binddn option must arrive as one argument with the DN in quotes; if the DN
        // were split at spaces or commas, no element would match.
        assertTrue(arguments.toString(), arguments.contains("--send-key") && arguments.contains("binddn=\"uid=U,ou=O,cn=C,dc=a,dc=b\""));
    }
}
