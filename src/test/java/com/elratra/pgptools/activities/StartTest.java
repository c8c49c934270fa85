/*
 * Tests the first start through StartActivity: the loading screen, library install, the four FAQ
 * pages, the first step, and its paths to key generation or import from clipboard, key server or
 * file. Some tests call GpgManager directly instead, for install and import edge cases. passFaq
 * walks the FAQ pager and returns the first-step view, and generateForm builds on it, so later
 * tests reach their forms in the same order a user would. Tests that end on the main screen wait
 * for the start activity to finish, then check that MainActivity was started next. Keys are
 * checked by running LIBA's bin/gpg and reading its listing.
 */
package com.elratra.pgptools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import com.elratra.pgptools.fragments.GenerateKeyFragment;
import com.elratra.pgptools.fragments.ImportKeyFragment;
import com.elratra.pgptools.fragments.ServerkeyListFragment;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertFalse;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.fragments.AfterFaqFragment;
import com.elratra.pgptools.fragments.FaqFragment;
import com.elratra.pgptools.fragments.LoadingFragment;
import com.elratra.pgptools.model.KeyServerBean;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    /**
     * Reads any TextView's text, so it serves both headers and FAQ labels.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Job 1: loading, the library installed, servers seeded, four FAQ pages, the first step. */
    @Test
    public void firstStartShowsFaqThenFirstStep() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class);
        // recordScreens is attached to the activity before setup(), so screens shown during setup
        // are captured; the first one must be LoadingFragment.
        List<String> screens = recordScreens(controller.get());
        StartActivity activity = controller.setup().get();
        View faq = shown(activity, FaqFragment.class);
        assertEquals("LoadingFragment", screens.get(0));
        // An executable bin/gpg under LIBA is the sign that the library was installed.
        assertTrue(new File(LIBA, "bin/gpg").canExecute());
        String[] titles = {"Your keys", "Key servers", "Encryption", "Decryption"};
        ViewPager pager = faq.findViewById(R.id.fragment_faq_vp);
        for (int page = 0; page < 4; page++) {
            final int current = page;
            // Each page waits until the pager is on it and until "DONE" shows only on the last
            // page. For page 1, (1 == 3) is false and the label is not "DONE", so false == false
            // holds.
            waitFor("page " + page, () -> pager.getCurrentItem() == current && (current == 3) == "DONE".equals(text(faq, R.id.fragment_faq_next_tv)));
            // instantiateItem hands back the page's fragment so its title can be read.
            Fragment item = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            assertEquals(titles[page], text(item.getView(), R.id.fragment_faq_name_tv));
            faq.findViewById(R.id.fragment_faq_next_tv).performClick();
        }
        View afterFaq = shown(activity, AfterFaqFragment.class);
        assertEquals("First step", text(afterFaq, R.id.header_name_tv));
        Result<List<KeyServerBean>> servers = new Result<>();
        // The server list arrives through a Result that is awaited; five entries means the default
        // servers were seeded.
        activity.dbManager.getKeyserversList(null, servers);
        assertEquals(5, servers.await().value.size());
    }

    /** Job 1 recreated, as by a rotation, while the start checks for keys: the new screen loads on to the FAQ. */
    @Test
    public void startRecreatedWhileLoadingShowsFaq() throws Exception {
        // $0 is the script's own path, so the key check blocks until LIBA/bin/gpg.go exists;
        // recreate() therefore runs while that check is still pending.
        fakeGpg("until [ -e \"$0.go\" ]; do sleep 0.1; done"); // key checks that wait for the test, then find no keys
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup().recreate();
        // Creating the go file lets the blocked script exit with no keys, and the recreated
        // activity must then reach the FAQ.
        assertTrue(new File(LIBA, "bin/gpg.go").createNewFile());
        shown(controller.get(), FaqFragment.class);
    }

    /** Job 1 when a library file can't be copied: install reports the error, not success. */
    @Test
    public void installReportsCopyFailure() throws Exception {
        LIBA.mkdirs();
        // An empty file named bin takes the place where install needs a directory, so copying the
        // library into it fails.
        Files.write(new File(LIBA, "bin").toPath(), new byte[0]);
        Result<Void> result = new Result<>();
        gpgManager().install(result);
        // The failure must arrive as an error on the result, not as a value.
        assertNotNull(result.await().error);
    }

    /** Job 2: with keys present the start opens the main screen and closes itself. */
    @Test
    public void startWithKeysOpensMainScreen() throws Exception {
        installLibrary();
        importFixture(true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The key check runs in the background, so finishing is waited for instead of checked at
        // once.
        waitFor("finish", activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 3: an old key file in the files folder is imported at first start, then deleted. */
    @Test
    public void firstStartImportsOldKeyFiles() throws Exception {
        fixtureKey();
        // user_publickey in the files folder is the old key file that the first start picks up.
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "user_publickey");
        Files.copy(publicKeyFile.toPath(), old.toPath());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor("finish", activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(old.exists());
        // The file must be gone and its fingerprint must appear in the listing.
        assertTrue(run(null, LIBA + "/bin/gpg", "--list-keys").contains("pub-fpr-" + keyId));
    }

    static View passFaq(StartActivity activity) {
        View faq = shown(activity, FaqFragment.class);
        ViewPager pager = faq.findViewById(R.id.fragment_faq_vp);
        for (int page = 0; page < 4; page++) {
            final int current = page;
            // Unlike the FAQ test, this only waits for each page before pressing next and checks
            // no labels.
            waitFor("page " + page, () -> pager.getCurrentItem() == current);
            faq.findViewById(R.id.fragment_faq_next_tv).performClick();
        }
        return shown(activity, AfterFaqFragment.class);
    }

    /** The first step's key generation form, filled with Bob's name, this e-mail and a password. */
    static View generateForm(StartActivity activity, String email) {
        passFaq(activity).findViewById(R.id.fragment_after_faq_gen_key_bt).performClick();
        View form = shown(activity, GenerateKeyFragment.class);
        ((EditText) form.findViewById(R.id.fragment_generate_key_comment_et)).setText("Bob Builder");
        ((EditText) form.findViewById(R.id.fragment_generate_key_email_et)).setText(email);
        ((EditText) form.findViewById(R.id.input_password_layout_password_et)).setText("pw1");
        return form;
    }

    /** Job 4: a key pair generated from the first step; an invalid e-mail makes none. */
    @Test
    public void generateKeyFromFirstStep() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // An address without @ must be rejected with error_email_invalid, and no key is made.
        View form = generateForm(activity, "bob.example.org");
        form.findViewById(R.id.fragment_generate_key_generate_bt).performClick();
        waitForToast(activity.getString(R.string.error_email_invalid));
        ((EditText) form.findViewById(R.id.fragment_generate_key_email_et)).setText(" bob@example.org ");
        // The 1024 option is found by its label among the group's children; the gpg1 listing below
        // confirms that size.
        RadioGroup sizes = form.findViewById(R.id.fragment_generate_key_key_length_rg);
        for (int i = 0; i < sizes.getChildCount(); i++) {
            if (((RadioButton) sizes.getChildAt(i)).getText().toString().equals("1024")) sizes.getChildAt(i).performClick();
        }
        ((Switch) form.findViewById(R.id.input_password_layout_save_password_sw)).setChecked(true);
        // This time the address has spaces around it, 1024 is picked and save-password is on.
        form.findViewById(R.id.fragment_generate_key_generate_bt).performClick();
        waitFor("finish", activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String publicKeys = run(null, LIBA + "/bin/gpg", "--list-keys");
        // Each key in the listing starts with ">>>> ", so the number of parts minus one counts
        // keys; one key splits into two parts.
        assertEquals(1, publicKeys.split(">>>> ").length - 1);
        // The spaces around the address are trimmed and "(generated by PGP Tools)" is added after
        // the name.
        assertTrue(publicKeys.contains("uid-Bob Builder (generated by PGP Tools) <bob@example.org>"));
        // (?s) lets .* cross newlines, so the regex keeps only the word after pub-fpr-, the new
        // key's fingerprint.
        String id = publicKeys.replaceAll("(?s).*pub-fpr-(\\w+).*", "$1");
        assertTrue(run(null, LIBA + "/bin/gpg", "--list-secret-keys").contains("sec-fpr-" + id));
        // gpg1 reads the same home folder and must show a 1024-bit RSA key with that id.
        assertTrue(run(null, "gpg1", "--homedir", LIBA.getPath(), "--list-keys").contains("1024R/" + id));
        // Because save-password was on, pw1 is stored under the new key's id.
        assertEquals("pw1", activity.settingsManager.loadPassword(id));
    }

    /** Job 4 when gpg fails: its error shows and the progress dialog goes. */
    @Test
    public void generateKeyFailureHidesProgress() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        View form = generateForm(activity, "bob@example.org");
        // bin/gpg is deleted after the form is filled, so only generation itself fails.
        assertTrue(new File(LIBA, "bin/gpg").delete());
        form.findViewById(R.id.fragment_generate_key_generate_bt).performClick();
        // The toast must carry gpg's own error, which names the bin/gpg path.
        waitFor("gpg's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("bin/gpg"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Puts plain text on the system clipboard with an empty label, for the paste buttons.
     */
    static void setClipboard(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** Job 5: a pasted key is imported; text that is no key shows gpg's error; clear empties. */
    @Test
    public void importKeyFromPastedText() throws Exception {
        fixtureKey();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        passFaq(activity).findViewById(R.id.fragment_after_faq_import_key_bt).performClick();
        View form = shown(activity, ImportKeyFragment.class);
        EditText keyText = form.findViewById(R.id.fragment_import_key_key_et);
        setClipboard("no key here");
        // The left button pastes the clipboard into the key field and the right one clears it.
        form.findViewById(R.id.clipboard_paste_left_bt).performClick();
        waitFor("paste", () -> keyText.getText().toString().equals("no key here"));
        form.findViewById(R.id.fragment_import_key_import_bt).performClick();
        // Text that is not a key must surface gpg's own message, not a generic one.
        waitFor("gpg's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("no valid OpenPGP data found"));
        form.findViewById(R.id.clipboard_paste_right_bt).performClick();
        assertEquals("", keyText.getText().toString());
        setClipboard(read(publicKeyFile));
        form.findViewById(R.id.clipboard_paste_left_bt).performClick();
        waitFor("paste", () -> keyText.getText().toString().contains("BEGIN PGP PUBLIC KEY BLOCK"));
        form.findViewById(R.id.fragment_import_key_import_bt).performClick();
        waitFor("finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.key_imported_successfull), ShadowToast.getTextOfLatestToast());
        assertTrue(run(null, LIBA + "/bin/gpg", "--list-keys").contains("pub-fpr-" + keyId));
    }

    /** Job 7 at the first step: the import screen's menu opens the key server search; the picked result is imported and the main screen opens. */
    @Test
    public void importKeyFromServerAtFirstStep() throws Exception {
        fixtureKey();
        String url = startServer();
        // The key goes into the server's home folder so the search can find it there.
        run(null, "gpg1", "--batch", "--homedir", serverHome.getPath(), "--import", publicKeyFile.getPath());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        passFaq(activity).findViewById(R.id.fragment_after_faq_import_key_bt).performClick();
        // The server is stored and saved as last selected after the first step opens, so the
        // search spinner should preselect it.
        activity.dbManager.insertOrReplaceKeyServer(Collections.singletonList(new KeyServerBean().setUrl(url)), null);
        activity.settingsManager.saveLastSelectedServer(url);
        shown(activity, ImportKeyFragment.class).findViewById(R.id.header_right_iv).performClick();
        clickInPopup(R.id.fragment_import_key_popup_from_server_tv);
        View search = shown(activity, ServerkeyListFragment.class);
        Spinner servers = search.findViewById(R.id.fragment_server_key_list_spinner);
        // The spinner fills asynchronously, so the wait holds until it shows this url.
        waitFor("stand-in selected", () -> servers.getSelectedItem() != null && url.equals(((KeyServerBean) servers.getSelectedItem()).getUrl()));
        pickServerResult(search);
        waitFor("finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.key_imported_successfull), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After a server import the main screen is set to open on page 2.
        assertEquals(2, activity.settingsManager.loadLastSelectedPage());
        assertTrue(run(null, LIBA + "/bin/gpg", "--list-keys").contains("pub-fpr-" + keyId));
    }

    /** Job 6 with gpg writing more to stderr than a pipe holds: the import still answers, stderr after stdout. */
    @Test
    public void importAnswersAfterLongErrorOutput() throws Exception {
        // 100000 'x' characters go to stderr, more than a pipe holds, and then "done" goes to
        // stdout, so the import can only answer if both streams are read while gpg runs.
        fakeGpg("head -c 100000 /dev/zero | tr '\\0' x >&2; echo done");
        Result<String> result = new Result<>();
        gpgManager().importKeyFromFile("keys.asc", result);
        // The answer is stdout followed by stderr: 5 characters of "done\n" plus 100000 x's make
        // 100005.
        assertTrue(result.await().value.startsWith("done\nxxx") && result.value.length() == 100005);
    }

    /** Job 6: a key file picked with the file picker is imported. */
    @Test
    public void importKeyFromFile() throws Exception {
        fixtureKey();
        // Storage permission is granted up front so the file menu goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        passFaq(activity).findViewById(R.id.fragment_after_faq_import_key_bt).performClick();
        shown(activity, ImportKeyFragment.class).findViewById(R.id.header_right_iv).performClick();
        clickInPopup(R.id.fragment_import_key_popup_from_file_tv);
        // The picker is a chooser; its result carries the key file's uri as data, as a real pick
        // would.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(publicKeyFile)));
        waitFor("finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.key_imported_successfull), ShadowToast.getTextOfLatestToast());
        assertTrue(run(null, LIBA + "/bin/gpg", "--list-keys").contains("pub-fpr-" + keyId));
    }
}
