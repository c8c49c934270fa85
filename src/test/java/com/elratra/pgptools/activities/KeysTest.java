/*
 * Exercises the key list, key details and server list pages as a user would, through taps, touches
 * on spinners, popups and dialogs. The activity field holds the current MainActivity and is
 * replaced when a test builds a new one; every helper looks fragments up through it. The helpers
 * wait on spinner counts and on fragments appearing or closing, because lists are filled and
 * fragments are swapped asynchronously. Picks are checked in three places: the spinners, the
 * encryption page that follows them, and the last-selected values in settingsManager.
 */
package com.elratra.pgptools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.fragments.EditKeyFragment;
import com.elratra.pgptools.fragments.EncryptionFragment;
import com.elratra.pgptools.fragments.FragmentAddKeyServer;
import com.elratra.pgptools.fragments.KeyListFragment;
import com.elratra.pgptools.fragments.MainFragment;
import com.elratra.pgptools.fragments.SearchKeyFragment;
import com.elratra.pgptools.fragments.ServerListFragment;
import com.elratra.pgptools.model.KeyBean;
import com.elratra.pgptools.model.KeyServerBean;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class KeysTest extends AppTestBase {
    /**
     * These are the URLs expected after the add form adds a scheme to an address entered without
     * one, and after an ldap entry is edited.
     */
    static final String HKP = "hkp://127.0.0.1:11371", LDAP = "ldap://ldap.example.org", LDAP2 = "ldap://ldap2.example.org";
    /**
     * It is set by openPage and reassigned when a test builds a new main screen, so later helper
     * calls act on the newest activity.
     */
    MainActivity activity;

    void openPage(int tab) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((View) shown(activity, MainFragment.class).findViewById(tab).getParent()).performClick();
    }

    View view(Class<? extends Fragment> type, int id) {
        return shown(activity, type).findViewById(id);
    }

    Spinner spinner(Class<? extends Fragment> type, int id, int count) {
        // The fragment's presence is checked first, because view() would fail while the fragment
        // is not yet attached; the count must then match exactly, which includes zero for emptied
        // lists.
        waitFor(type.getSimpleName() + " spinner of " + count, () -> fragment(activity, type) != null
                && ((Spinner) view(type, id)).getCount() == count);
        return (Spinner) view(type, id);
    }

    static String fpr(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        return item == null ? null : ((KeyBean) item).getFingerprint();
    }

    void click(Class<? extends Fragment> type, int id) {
        view(type, id).performClick();
    }

    String text(Class<? extends Fragment> type, int id) {
        return ((TextView) view(type, id)).getText().toString();
    }

    void closed(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName() + " closed", () -> fragment(activity, type) == null);
    }

    /**
     * The header popup entry opens a confirmation dialog; the wait makes sure the new dialog is
     * the one showing before its positive button is pressed.
     */
    void popupThenOk(Class<? extends Fragment> type, int entry) {
        click(type, R.id.header_right_iv);
        waitFor("popup", () -> popup() != null && popup().isShowing());
        popup().getContentView().findViewById(entry).performClick();
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the item at this position by touching the spinner, as a user does. */
    static void pick(Spinner spinner, int position) {
        // A down event and then an up event ten milliseconds later at the same point make a tap,
        // which opens the spinner's drop-down list as a real touch does.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("drop-down", () -> list() != null && list().isShowing());
        // Clicking the item in the drop-down, rather than calling setSelection, goes through the
        // same path as a user, which is the path the tests expect to save the pick.
        list().performItemClick(position);
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static ListPopupWindow list() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
    }

    String savedKey() {
        // This reads the key saved for encryption mode, which stays null until the user picks a
        // key.
        return activity.settingsManager.loadLastSelectedKey(CryptionMode.ENCRYPT_MODE);
    }

    /** Job 12: names shown as gpg wrote them (UTF-8); a touched pick is saved and followed by the encryption page; the local search selects too; a new main screen keeps the picks. */
    @Test
    public void keyListPickAndSearch() throws Exception {
        installLibrary();
        importFixture(true);
        // The second key is generated by gpg1 in a temporary home directory with a name holding a
        // non-ASCII letter, and then exported and imported into the app's keyring. The keyring
        // therefore ends up with two keys.
        String g = "gpg1 --batch --display-charset utf-8 --homedir " + Files.createTempDirectory("second") + " ";
        run("Key-Type: RSA\nKey-Length: 1024\nName-Real: Bob S\u00e9cond\nExpire-Date: 0\n", "sh", "-c",
                g + "--gen-key && " + g + "--armor --export-secret-keys | " + LIBA + "/bin/gpg --batch --import");

        openPage(R.id.fragment_main_key_list_icon_iv);
        Spinner keys = spinner(KeyListFragment.class, R.id.fragment_key_list_public_spinner, 2);
        Spinner encryption = spinner(EncryptionFragment.class, R.id.fragment_encryption_spinner, 2);
        // The two names are joined because the order of the entries is not fixed; the non-ASCII
        // name has to appear intact in one of them.
        String names = ((KeyBean) keys.getItemAtPosition(0)).getName() + ((KeyBean) keys.getItemAtPosition(1)).getName();
        assertTrue(names, names.contains("Bob S\u00e9cond"));
        waitFor("first keys selected", () -> fpr(keys) != null && fpr(keys).equals(fpr(encryption)));
        // The automatic first selection does not save anything; only a pick by the user does.
        assertNull(savedKey());

        // With two entries, 1 minus the current position picks the other one: 0 gives 1 and 1
        // gives 0.
        int other = 1 - keys.getSelectedItemPosition();
        String picked = ((KeyBean) keys.getItemAtPosition(other)).getFingerprint();
        pick(keys, other);
        waitFor("encryption follows", () -> picked.equals(fpr(encryption)));
        assertEquals(picked, savedKey());

        // The search term matches the key that was not picked, so the search result must change
        // the selection, and this can be checked against picked.
        String wanted = picked.equals(keyId) ? "Bob" : "Alice";
        ((TextView) view(KeyListFragment.class, R.id.fragment_key_list_search_public_key_et)).setText(wanted);
        click(KeyListFragment.class, R.id.fragment_key_list_search_public_key_iv);
        ListView rows = (ListView) view(SearchKeyFragment.class, R.id.fragment_search_key_lv);
        // Both the row count and the laid-out children must be exactly one, which shows the local
        // search filtered the list down to the single match.
        waitFor("one row", () -> rows.getChildCount() == 1 && rows.getCount() == 1);
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.fragment_server_key_list_item_tv)).getText().toString().startsWith(wanted));
        rows.getChildAt(0).performClick();
        closed(SearchKeyFragment.class);
        // A row tap closes the search page, selects that key in the key list, carries it to the
        // encryption page and saves it.
        waitFor("search pick followed", () -> !picked.equals(fpr(keys)) && fpr(keys).equals(fpr(encryption)));
        assertEquals(fpr(keys), savedKey());

        Spinner secrets = spinner(KeyListFragment.class, R.id.fragment_key_list_secret_spinner, 2);
        int otherSecret = 1 - secrets.getSelectedItemPosition();
        String secret = ((KeyBean) secrets.getItemAtPosition(otherSecret)).getFingerprint();
        pick(secrets, otherSecret);
        // A secret key pick is saved separately, under decrypt mode.
        waitFor("secret pick saved", () -> secret.equals(activity.settingsManager.loadLastSelectedKey(CryptionMode.DECRYPT_MODE)));
        String kept = fpr(keys);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner keptKeys = spinner(KeyListFragment.class, R.id.fragment_key_list_public_spinner, 2);
        Spinner keptSecrets = spinner(KeyListFragment.class, R.id.fragment_key_list_secret_spinner, 2);
        Spinner keptEncryption = spinner(EncryptionFragment.class, R.id.fragment_encryption_spinner, 2);
        // A newly built main screen has to restore all three selections from the saved settings.
        waitFor("picks kept", () -> kept.equals(fpr(keptKeys)) && secret.equals(fpr(keptSecrets)) && kept.equals(fpr(keptEncryption)));
    }

    /** Job 13: the armoured key shown and copied; removal asks for the secret key first, then empties the lists. */
    @Test
    public void keyDetailsCopyAndRemove() throws Exception {
        installLibrary();
        importFixture(true);
        openPage(R.id.fragment_main_key_list_icon_iv);
        Spinner keys = spinner(KeyListFragment.class, R.id.fragment_key_list_public_spinner, 1);
        waitFor("key selected", () -> fpr(keys) != null);
        String armoured = read(publicKeyFile);
        click(KeyListFragment.class, R.id.fragment_key_list_public_edit_tv);
        // The edit page shows the armoured public key exactly as in the fixture file, with no
        // change in whitespace.
        waitFor("armoured key", () -> text(EditKeyFragment.class, R.id.fragment_edit_key_body_et).equals(armoured));
        assertTrue(text(EditKeyFragment.class, R.id.fragment_edit_key_key_name_tv).startsWith(NAME));

        click(EditKeyFragment.class, R.id.clipboard_paste_left_bt);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(armoured, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(EditKeyFragment.class, R.id.header_right_iv);
        waitFor("popup", () -> popup() != null && popup().isShowing());
        popup().getContentView().findViewById(R.id.fragment_edit_key_popup_to_email_tv).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String attachment = ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        assertTrue(attachment.endsWith(".asc"));
        assertEquals(armoured, read(new File(attachment)));
        Result<String> unknown = new Result<>();
        // An identifier with no key in the keyring has to report an error through the Result
        // instead of a key body.
        activity.gpgManager.showKeyBody("nobody@example.org", unknown, false);
        assertNotNull(unknown.await().error);

        popupThenOk(EditKeyFragment.class, R.id.fragment_edit_key_popup_remove_tv);
        // Removing the public key while its secret key is still present is refused with this
        // toast.
        waitForToast(activity.getString(R.string.delete_secret_first));
        click(EditKeyFragment.class, R.id.header_left_iv);
        closed(EditKeyFragment.class);
        // Going back from the edit page returns to the key list, and it is resumed again.
        assertTrue(fragment(activity, KeyListFragment.class).isResumed());

        click(KeyListFragment.class, R.id.fragment_key_list_secret_edit_tv);
        waitFor("secret key", () -> text(EditKeyFragment.class, R.id.fragment_edit_key_body_et).contains("BEGIN PGP PRIVATE KEY BLOCK"));
        popupThenOk(EditKeyFragment.class, R.id.fragment_edit_key_popup_remove_tv);
        closed(EditKeyFragment.class);
        // After removing the secret key the secret spinner empties, while the public key is still
        // present for the next step.
        spinner(KeyListFragment.class, R.id.fragment_key_list_secret_spinner, 0);

        click(KeyListFragment.class, R.id.fragment_key_list_public_edit_tv);
        waitFor("public key", () -> text(EditKeyFragment.class, R.id.fragment_edit_key_body_et).contains("BEGIN PGP PUBLIC KEY BLOCK"));
        popupThenOk(EditKeyFragment.class, R.id.fragment_edit_key_popup_remove_tv);
        closed(EditKeyFragment.class);
        spinner(KeyListFragment.class, R.id.fragment_key_list_public_spinner, 0);
        // Removing the public key also empties the encryption page's spinner.
        spinner(EncryptionFragment.class, R.id.fragment_encryption_spinner, 0);
    }

    /** Job 14: add hkp and ldap servers, edit one (its URL too: the entry is replaced), remove one; the spinner, the saved server and the toasts follow. */
    @Test
    public void serversAddEditRemove() throws Exception {
        installLibrary();
        openPage(R.id.fragment_main_database_icon_iv);
        // Without importFixture the library starts with no servers, so the list is empty.
        Spinner servers = spinner(ServerListFragment.class, R.id.fragment_server_list_spinner, 0);

        click(ServerListFragment.class, R.id.fragment_server_list_add_server_bt);
        click(FragmentAddKeyServer.class, R.id.fragment_add_key_server_add_server_bt);
        // An empty URL is refused with a toast and the form stays open.
        waitForToast(activity.getString(R.string.server_url_cant_be_empty));
        ((TextView) view(FragmentAddKeyServer.class, R.id.fragment_add_key_server_server_url_et)).setText("127.0.0.1:11371");
        click(FragmentAddKeyServer.class, R.id.fragment_add_key_server_add_server_bt);
        closed(FragmentAddKeyServer.class);
        waitForToast(activity.getString(R.string.server_added));
        waitFor("hkp server", () -> servers.getCount() == 1 && url(servers).equals(HKP));
        assertEquals(HKP, activity.settingsManager.loadLastSelectedServer());

        // Position 1 of the type spinner switches the form to ldap and shows the extra ldap
        // fields.
        click(ServerListFragment.class, R.id.fragment_server_list_add_server_bt);
        ((Spinner) view(FragmentAddKeyServer.class, R.id.fragment_add_key_server_spinner)).setSelection(1);
        waitFor("ldap fields", () -> view(FragmentAddKeyServer.class, R.id.fragment_add_key_server_ldap_ll).getVisibility() == View.VISIBLE);
        // These values line up with the fields array by index: 0 URL, 1 organization unit, 2
        // common name, 3 user id, 4 password, 5 domain component.
        String[] ldap = {"ldap.example.org", "Sales", "Admin", "bob", "pw", "example.org"};
        int[] fields = {R.id.fragment_add_key_server_server_url_et, R.id.fragment_add_key_server_organization_unit_et,
                R.id.fragment_add_key_server_common_name_et, R.id.fragment_add_key_server_user_id_et,
                R.id.fragment_add_key_server_password_et, R.id.fragment_add_key_server_domain_component_et};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) view(FragmentAddKeyServer.class, fields[i])).setText(ldap[i]);
        }
        click(FragmentAddKeyServer.class, R.id.fragment_add_key_server_add_server_bt);
        closed(FragmentAddKeyServer.class);
        waitFor("ldap server", () -> servers.getCount() == 2 && url(servers).equals(LDAP));
        assertEquals(LDAP, activity.settingsManager.loadLastSelectedServer());

        click(ServerListFragment.class, R.id.fragment_server_list_edit_tv);
        waitFor("edit form", () -> text(FragmentAddKeyServer.class, R.id.fragment_add_key_server_user_id_et).equals("bob"));
        // The server type cannot be changed while an entry is being edited.
        assertFalse(view(FragmentAddKeyServer.class, R.id.fragment_add_key_server_spinner).isEnabled());
        ((TextView) view(FragmentAddKeyServer.class, R.id.fragment_add_key_server_user_id_et)).setText("carol");
        ((TextView) view(FragmentAddKeyServer.class, R.id.fragment_add_key_server_server_url_et)).setText(LDAP2);
        click(FragmentAddKeyServer.class, R.id.fragment_add_key_server_add_server_bt);
        closed(FragmentAddKeyServer.class);
        waitForToast(activity.getString(R.string.server_edited));
        // The count stays at two after the URL change, so the old entry was replaced rather than a
        // new one added.
        waitFor("ldap server replaced", () -> servers.getCount() == 2 && url(servers).equals(LDAP2));

        click(ServerListFragment.class, R.id.fragment_server_list_edit_tv);
        waitFor("edited", () -> text(FragmentAddKeyServer.class, R.id.fragment_add_key_server_user_id_et).equals("carol"));
        for (int i = 0; i < fields.length; i++) {
            // Index 3 expects the edited user id, index 0 the new URL, and every other field the
            // value entered when the server was added.
            assertEquals(i == 3 ? "carol" : i == 0 ? LDAP2 : ldap[i], text(FragmentAddKeyServer.class, fields[i]));
        }
        popupThenOk(FragmentAddKeyServer.class, R.id.fragment_add_key_server_popup_remove_tv);
        closed(FragmentAddKeyServer.class);
        // Removing the selected ldap server leaves only the hkp one, and that one is selected and
        // saved.
        waitFor("removed", () -> servers.getCount() == 1 && url(servers).equals(HKP));
        assertEquals(HKP, activity.settingsManager.loadLastSelectedServer());
    }

    static String url(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        // The empty string stands in for no selection, so the equals checks in the waits do not
        // fail on null.
        return item == null ? "" : ((KeyServerBean) item).getUrl();
    }
}
