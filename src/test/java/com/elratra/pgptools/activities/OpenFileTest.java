/*
 * Tests that opening a file hands its content to the right screen, and checks the
 * stored-passphrase cipher and two helpers in Utils. A key file sent with ACTION_VIEW fills the
 * import screen, and a text file sent with ACTION_SEND fills the encryption screen. The encryption
 * screen must also preselect the key that was saved as last used. The opened helper builds
 * OpenFileActivity from the intent, waits for both fragments, then waits for the field to fill,
 * because the file's text can arrive after setup returns. keyId and publicKeyFile come from
 * AppTestBase's fixture.
 */
package com.elratra.pgptools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.controller.SettingsManager;
import com.elratra.pgptools.controller.SingleEncryptionFragment;
import com.elratra.pgptools.controller.Utils;
import com.elratra.pgptools.fragments.EncryptionFragment;
import com.elratra.pgptools.fragments.ImportKeyFragment;
import com.elratra.pgptools.model.KeyBean;
import com.elratra.pgptools.utils.AES256Cipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OpenFileTest extends AppTestBase {

    /**
     * screen is the fragment the activity shows and holder is the fragment that owns the field.
     * For the import screen both are ImportKeyFragment; for the send case SingleEncryptionFragment
     * is waited for first, then EncryptionFragment.
     */
    private static View opened(Intent intent, Class<? extends Fragment> screen, Class<? extends Fragment> holder, int field) {
        OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
        shown(activity, screen);
        View page = shown(activity, holder);
        EditText text = page.findViewById(field);
        // Only a non-empty field counts as loaded, so an empty file would time out here.
        waitFor("text in " + holder.getSimpleName(), () -> text.getText().length() > 0);
        return page;
    }

    private static String text(View page, int field) {
        return ((EditText) page.findViewById(field)).getText().toString();
    }

    /** Job 15: a key file opens the import screen with the key, a text file the encryption screen with the text and the picked key. */
    @Test
    public void openedKeyImportsAndOpenedTextEncrypts() throws Exception {
        installLibrary();
        importFixture(false);
        // The key saved for ENCRYPT_MODE here is the one the spinner is later expected to show for
        // the sent text.
        new SettingsManager(RuntimeEnvironment.getApplication(), null).saveLastSelectedKey(keyId, CryptionMode.ENCRYPT_MODE);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(publicKeyFile));
        int keyField = R.id.fragment_import_key_key_et;
        // The imported field must equal the whole key file, character for character.
        assertEquals(read(publicKeyFile), text(opened(view, ImportKeyFragment.class, ImportKeyFragment.class, keyField), keyField));
        File note = File.createTempFile("note", ".txt");
        Files.write(note.toPath(), "Meet at noon.\n".getBytes(StandardCharsets.UTF_8));
        // ACTION_SEND carries the file's uri in EXTRA_STREAM rather than as the intent's data.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(note));
        View page = opened(send, SingleEncryptionFragment.class, EncryptionFragment.class, R.id.fragment_encryption_et);
        assertEquals("Meet at noon.\n", text(page, R.id.fragment_encryption_et));
        Spinner keys = page.findViewById(R.id.fragment_encryption_spinner);
        // The spinner is waited for on its own, since its key list may fill after the text does.
        waitFor("picked key", () -> keys.getSelectedItem() != null && keyId.equals(((KeyBean) keys.getSelectedItem()).getFingerprint()));
        note.delete();
    }

    /** Job 10 (stored passphrases): AES256Cipher round trip; wrong passphrase or damaged text throws GeneralSecurityException. */
    @Test
    public void cipherRoundTripAndRejections() throws Exception {
        String sealed = AES256Cipher.encrypt("pass", "pässwörd €");
        assertEquals("pässwörd €", AES256Cipher.decrypt("pass", sealed));
        // The middle character is swapped for 'A', or for 'B' if it already is 'A', so damaged
        // always differs from sealed in exactly one place; for a 44-character string that is index
        // 22.
        char c = sealed.charAt(sealed.length() / 2);
        String damaged = sealed.substring(0, sealed.length() / 2) + (c == 'A' ? 'B' : 'A') + sealed.substring(sealed.length() / 2 + 1);
        assertThrows(GeneralSecurityException.class, () -> AES256Cipher.decrypt("wrong", sealed));
        // "AAAA" is too short to be a sealed value and "plain password!" was never encrypted. Each
        // text doubles as the assertion message, so a failure names the input that did not throw.
        for (String text : new String[]{damaged, "AAAA", "plain password!"}) {
            assertThrows(text, GeneralSecurityException.class, () -> AES256Cipher.decrypt("pass", text));
        }
    }

    /** Jobs 6, 9, 15: Utils.getPath copies content: uris and gives null otherwise; isPgpEncrypted spots armoured messages. */
    @Test
    public void pathOfUrisAndPgpDetection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri content = Uri.parse("content://com.example.files/doc/7");
        // The Robolectric content resolver returns this stream for the uri, and getPath must copy
        // it to a local file whose path is then read back.
        shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("from a provider".getBytes()));
        assertEquals("from a provider", read(new File(Utils.getPath(context, content))));
        // An http uri and a file uri that points to a missing file both give null.
        assertNull(Utils.getPath(context, Uri.parse("http://example.org/key.asc")));
        assertNull(Utils.getPath(context, Uri.fromFile(new File("/nonexistent/key.asc"))));
        assertTrue(Utils.isPgpEncrypted("Hi\n-----BEGIN PGP MESSAGE-----\n\nhQEMA1x2\n-----END PGP MESSAGE-----\n"));
        assertFalse(Utils.isPgpEncrypted("Just a note."));
        // END before BEGIN does not count, so the markers' order matters, not just their presence.
        assertFalse(Utils.isPgpEncrypted("-----END PGP MESSAGE-----\n-----BEGIN PGP MESSAGE-----"));
    }
}
