/*
 * Drives the main screen's encryption page through simulated taps and checks the results against a
 * real gpg run in a shell. Each test first prepares the keyring with installLibrary and
 * importFixture, and only then builds MainActivity so that it loads the key. The helpers open the
 * encryption page by its tab and wait for a selected key, type text and wait for the button to
 * show the matching mode, and send through the header popup. They then read back the chooser
 * intent that the send starts. Because work is posted to the main looper, every check polls with
 * waitFor or idles the looper before asserting.
 */
package com.elratra.pgptools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.fragments.EncryptionFragment;
import com.elratra.pgptools.fragments.InputPasswordFragment;
import com.elratra.pgptools.fragments.MainFragment;
import com.elratra.pgptools.model.KeyBean;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EncryptionTest extends AppTestBase {

    /**
     * The keyring must be filled before the activity is built, since the encryption spinner is
     * expected to hold a key as soon as the page opens.
     */
    private static MainActivity startWithKey() throws Exception {
        installLibrary();
        importFixture(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The click goes to the icon's parent, the tab container, rather than to the icon view itself.
     */
    private static void tab(View main, int icon) {
        ((View) main.findViewById(icon).getParent()).performClick();
    }

    /** Opens the encryption page by its tab and waits until a key is selected. */
    private static View encryptionPage(MainActivity activity) {
        View main = shown(activity, MainFragment.class);
        tab(main, R.id.fragment_main_encryption_icon_iv);
        // Waiting on the header text before looking up EncryptionFragment makes sure the pager has
        // actually moved to that page.
        waitFor("encryption header", () -> "Encryption".equals(text(main, R.id.header_name_tv)));
        View page = shown(activity, EncryptionFragment.class);
        Spinner spinner = page.findViewById(R.id.fragment_encryption_spinner);
        // A null selection means the key list has not loaded yet; callers rely on a key being
        // picked before they press Encrypt.
        waitFor("a key", () -> spinner.getSelectedItem() != null);
        return page;
    }

    private static void typeAndWaitForMode(View page, String text, String button) {
        ((EditText) page.findViewById(R.id.fragment_encryption_et)).setText(text);
        // The main button's label follows the text: plain text gives "Encrypt" and an armoured PGP
        // message gives "Decrypt", so the label tells which mode the page has taken.
        waitFor(button + " mode", () -> button.equals(text(page, R.id.fragment_encryption_encrypt_bt)));
    }

    private static String encrypted(String text) throws Exception {
        // The text is piped into the bundled gpg, which encrypts to the fixture key;
        // --always-trust stops batch mode from refusing an uncertified key, and stderr is dropped
        // so only the armoured block comes back.
        return run(text, "sh", "-c", LIBA + "/bin/gpg --batch --armor --always-trust -e -r " + keyId + " 2>/dev/null");
    }

    private static void sendFromPopup(MainActivity activity, int item) {
        // The previous popup is kept because getLatestPopupWindow still returns it after it
        // closes; the wait below only ends when a new popup replaces it.
        PopupWindow before = shadowOf(activity.getApplication()).getLatestPopupWindow();
        shown(activity, MainFragment.class).findViewById(R.id.header_right_iv).performClick();
        waitFor("popup", () -> shadowOf(activity.getApplication()).getLatestPopupWindow() != before);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        // Idling the main looper runs the tasks the menu item posts, such as showing a dialog or
        // starting the chooser, before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent sentMail(MainActivity activity) {
        // Sending goes through a system chooser, so the mail intent itself is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Job 8: each tab switches the page and header; a new MainActivity opens the last page, with the picked key. */
    @Test
    public void tabsSwitchPagesAndLastPageIsRemembered() throws Exception {
        MainActivity activity = startWithKey();
        View main = shown(activity, MainFragment.class);
        waitFor("first page", () -> "Key management".equals(text(main, R.id.header_name_tv)));
        ViewPager pager = main.findViewById(R.id.fragment_main_vp);
        int[] icons = {R.id.fragment_main_database_icon_iv, R.id.fragment_main_encryption_icon_iv,
                R.id.fragment_main_key_list_icon_iv, R.id.fragment_main_generation_icon_iv, R.id.fragment_main_database_icon_iv};
        // Clicking the tabs in this order visits pages 1, 2, 3, 0 and then 1 again, so every click
        // changes the page and the last page left open is page 1.
        int[] pages = {1, 2, 3, 0, 1};
        String[] headers = {"Key servers", "Encryption", "Key list", "Key management", "Key servers"};
        for (int i = 0; i < icons.length; i++) {
            final int page = pages[i];
            final String header = headers[i];
            tab(main, icons[i]);
            waitFor(header, () -> pager.getCurrentItem() == page && header.equals(text(main, R.id.header_name_tv)));
        }
        // The key is saved by hand before the second activity is built, so that the new encryption
        // spinner has to restore this fingerprint and not just fall back to the first key.
        activity.settingsManager.saveLastSelectedKey(keyId, CryptionMode.ENCRYPT_MODE);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View next = shown(again, MainFragment.class);
        ViewPager nextPager = next.findViewById(R.id.fragment_main_vp);
        // Page 1 is expected because the loop above ended on the key servers tab.
        waitFor("remembered page", () -> nextPager.getCurrentItem() == 1 && "Key servers".equals(text(next, R.id.header_name_tv)));
        Spinner keys = shown(again, EncryptionFragment.class).findViewById(R.id.fragment_encryption_spinner);
        waitFor("picked key", () -> keys.getSelectedItem() != null && keyId.equals(((KeyBean) keys.getSelectedItem()).getFingerprint()));
    }

    /** Job 9: encrypt for the selected key, decrypt mode from the text, copy / clear / paste. */
    @Test
    public void encryptsForSelectedKeyAndSwitchesMode() throws Exception {
        MainActivity activity = startWithKey();
        View page = encryptionPage(activity);
        EditText editor = page.findViewById(R.id.fragment_encryption_et);
        typeAndWaitForMode(page, "hello", "Encrypt");
        waitFor("copy button", () -> "Copy".equals(text(page, R.id.clipboard_paste_left_bt)));
        page.findViewById(R.id.fragment_encryption_encrypt_bt).performClick();
        // Both conditions are needed: the editor must hold a PGP message and the button must have
        // flipped, which shows the page re-read its own output.
        waitFor("decrypt mode", () -> Utils.isPgpEncrypted(editor.getText().toString())
                && "Decrypt".equals(text(page, R.id.fragment_encryption_encrypt_bt)));
        String message = editor.getText().toString();
        assertTrue(message.startsWith("-----BEGIN PGP MESSAGE-----"));
        // The output is decrypted outside the app with the fixture passphrase; trim drops the
        // newline that gpg leaves after the plaintext.
        assertEquals("hello", run(message, "sh", "-c", LIBA + "/bin/gpg --batch --passphrase " + PASSPHRASE + " -d 2>/dev/null").trim());

        page.findViewById(R.id.clipboard_paste_left_bt).performClick();
        waitForToast("Copied to the clipboard");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.findViewById(R.id.clipboard_paste_right_bt).performClick();
        // Clearing empties the editor, so the left button goes back to Paste and the mode goes
        // back to Encrypt.
        waitFor("cleared", () -> editor.getText().length() == 0 && "Paste".equals(text(page, R.id.clipboard_paste_left_bt))
                && "Encrypt".equals(text(page, R.id.fragment_encryption_encrypt_bt)));
        page.findViewById(R.id.clipboard_paste_left_bt).performClick();
        // Paste reads the clipboard filled by Copy above, so the editor gets the message back and
        // switches again to Decrypt.
        waitFor("pasted", () -> message.equals(editor.getText().toString())
                && "Decrypt".equals(text(page, R.id.fragment_encryption_encrypt_bt)));
    }

    /** Job 10: the passphrase dialog refuses a wrong one, decrypts with the right one and saves it encrypted. */
    @Test
    public void decryptsWithCheckedAndSavedPassphrase() throws Exception {
        MainActivity activity = startWithKey();
        View page = encryptionPage(activity);
        typeAndWaitForMode(page, encrypted("hello"), "Decrypt");
        page.findViewById(R.id.fragment_encryption_encrypt_bt).performClick();
        // Decrypting opens a separate DialogActivity to ask for the passphrase; the test builds
        // that activity itself from the captured intent.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        View input = shown(dialog, InputPasswordFragment.class);
        EditText password = input.findViewById(R.id.input_password_layout_password_et);
        password.setText("wrong");
        input.findViewById(R.id.fragment_input_password_bt).performClick();
        waitFor("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("bad passphrase"));
        // A wrong passphrase only raises a toast, and the dialog stays open for another try.
        assertFalse(dialog.isFinishing());

        password.setText(PASSPHRASE);
        ((Switch) input.findViewById(R.id.input_password_layout_save_password_sw)).setChecked(true);
        input.findViewById(R.id.fragment_input_password_bt).performClick();
        EditText editor = page.findViewById(R.id.fragment_encryption_et);
        // The plaintext appears in the main page's editor, and only after that does the dialog
        // finish.
        waitFor("decrypted", () -> dialog.isFinishing() && "hello".equals(editor.getText().toString().trim()));

        // Saving is checked directly in the preferences file: there is exactly one entry, and its
        // value does not hold the passphrase as plain text.
        Map<String, ?> saved = activity.getSharedPreferences("key_passwords", Context.MODE_PRIVATE).getAll();
        assertEquals(1, saved.size());
        String stored = (String) saved.values().iterator().next();
        assertNotNull(stored);
        assertFalse(stored.contains(PASSPHRASE));

        // A second dialog built from the same intent must fill in the saved passphrase and turn
        // the save switch on, which shows the stored value decrypts back.
        View again = shown(Robolectric.buildActivity(DialogActivity.class, ask).setup().get(), InputPasswordFragment.class);
        assertEquals(PASSPHRASE, text(again, R.id.input_password_layout_password_et));
        assertTrue(((Switch) again.findViewById(R.id.input_password_layout_save_password_sw)).isChecked());
    }

    /** Job 11: an encrypted text goes straight to mail (text or attachment); plain text asks first. */
    @Test
    public void sendsEncryptedDirectlyAndAsksBeforePlainText() throws Exception {
        MainActivity activity = startWithKey();
        View page = encryptionPage(activity);
        String message = encrypted("hello");
        typeAndWaitForMode(page, message, "Decrypt");
        sendFromPopup(activity, R.id.fragment_encryption_popup_send_as_text_tv);
        Intent mail = sentMail(activity);
        assertEquals(Utils.ENCRYPTED_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));
        sendFromPopup(activity, R.id.fragment_encryption_popup_send_as_attachment_tv);
        Uri attachment = sentMail(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a file named Utils.ENCRYPTED_TEXT whose content is the message; trim
        // allows for a difference in trailing newline.
        assertEquals(Utils.ENCRYPTED_TEXT, new File(attachment.getPath()).getName());
        assertEquals(message.trim(), read(new File(attachment.getPath())).trim());

        typeAndWaitForMode(page, "hello", "Encrypt");
        sendFromPopup(activity, R.id.fragment_encryption_popup_send_as_text_tv);
        // Unencrypted text is not sent at once: nothing is started until the warning dialog is
        // answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof AlertDialog && warning.isShowing());
        ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mail = sentMail(activity);
        assertEquals(Utils.DECRYPTED_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        sendFromPopup(activity, R.id.fragment_encryption_popup_send_as_attachment_tv);
        // For an attachment the plain file is already written to the external cache while the
        // dialog waits; answering no must delete it and start nothing.
        File plain = new File(activity.getExternalCacheDir(), Utils.DECRYPTED_TEXT);
        assertTrue(plain.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plain.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 11 after the main screen is recreated, as by a rotation: the header's send menu reaches the page shown. */
    @Test
    public void sendMenuReachesPageAfterRecreation() throws Exception {
        installLibrary();
        importFixture(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        encryptionPage(controller.get());
        // Recreation replaces the activity and its fragments, so the page is opened again from the
        // new instance before typing.
        MainActivity activity = controller.recreate().get();
        typeAndWaitForMode(encryptionPage(activity), "hello", "Encrypt");
        sendFromPopup(activity, R.id.fragment_encryption_popup_send_as_text_tv);
        // For plain text the send menu shows the warning dialog, which proves the header popup
        // reached the encryption page in the recreated activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
