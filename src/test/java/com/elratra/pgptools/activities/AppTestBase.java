package com.elratra.pgptools.activities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.GPGManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers for the tests: a fresh app data folder per test, a key pair made once with gpg1, and
 * waiting for the app's background work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File APP_FOLDER = new File("/data/data/com.elratra.pgptools");
    static final File LIBA = new File(APP_FOLDER, "liba");
    static final String PASSPHRASE = "secret1";
    static final String NAME = "Alice Tester";
    static File publicKeyFile;
    static File secretKeyFile;
    static String keyId;

    @Before
    public void freshDataFolder() throws Exception {
        APP_FOLDER.mkdirs();
        run(null, "rm", "-rf", LIBA.getPath());
    }

    Process server;
    File serverHome;

    /** Stops the key server stand-in that the test started, if any, and drops its keyring. */
    @After
    public void stopServer() throws Exception {
        if (server != null) server.destroy();
        if (serverHome != null) run(null, "rm", "-rf", serverHome.getPath());
    }

    /** Starts the key server stand-in on a free port of 127.0.0.1 and gives its hkp url. */
    String startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        serverHome = Files.createTempDirectory("keyserver").toFile();
        server = new ProcessBuilder("python3", "stubs/keyserver.py", String.valueOf(port), serverHome.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("listening"));
        return "hkp://127.0.0.1:" + port;
    }

    /** Clicks this item of the popup menu once the popup shows it. */
    static void clickInPopup(int id) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor("popup", () -> {
            PopupWindow popup = app.getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(id) != null;
        });
        app.getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Searches the key server screen for the fixture key's name and picks the one result. */
    static void pickServerResult(View search) {
        ((EditText) search.findViewById(R.id.fragment_server_key_list_search_et)).setText(NAME);
        search.findViewById(R.id.fragment_server_key_list_search_iv).performClick();
        ListView results = search.findViewById(R.id.fragment_server_key_list_lv);
        waitFor("one result", () -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).performClick();
    }

    /** Makes the fixture key pair once, in a scratch gpg1 home, and exports both halves. */
    static synchronized void fixtureKey() throws Exception {
        if (keyId != null) return;
        File home = Files.createTempDirectory("fixture").toFile();
        File params = new File(home, "params");
        Files.write(params.toPath(), ("Key-Type: RSA\nKey-Length: 1024\nName-Real: " + NAME
                + "\nName-Email: alice@example.org\nExpire-Date: 0\nPassphrase: " + PASSPHRASE + "\n").getBytes());
        String g = "gpg1 --batch --homedir " + home + " ";
        run(null, "sh", "-c", g + "--gen-key " + params);
        String colons = run(null, "sh", "-c", g + "--with-colons --list-keys");
        String longId = null;
        for (String line : colons.split("\n")) {
            if (line.startsWith("pub:")) longId = line.split(":")[4];
        }
        publicKeyFile = new File(home, "public.asc");
        secretKeyFile = new File(home, "secret.asc");
        run(null, "sh", "-c", g + "--armor --output " + publicKeyFile + " --export");
        run(null, "sh", "-c", g + "--armor --output " + secretKeyFile + " --export-secret-keys");
        keyId = longId.substring(longId.length() - 8);
    }

    /** Puts the stand-in gpg where the app's install puts it, as a start after install finds it. */
    static void installLibrary() throws Exception {
        run(null, "cp", "-r", "stubs/assets/liba", LIBA.getPath());
    }

    /** Imports the fixture key into the app's keyring: the public half, or both. */
    static void importFixture(boolean secret) throws Exception {
        fixtureKey();
        run(null, LIBA + "/bin/gpg", "--batch", "--import", (secret ? secretKeyFile : publicKeyFile).getPath());
    }

    /** The app's GPGManager, on an executor of its own. */
    static GPGManager gpgManager() {
        return new GPGManager(RuntimeEnvironment.getApplication(), new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
    }

    /** Puts a shell script where the app runs gpg. */
    static void fakeGpg(String script) throws IOException {
        File gpg = new File(LIBA, "bin/gpg");
        gpg.getParentFile().mkdirs();
        Files.write(gpg.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes());
        gpg.setExecutable(true);
    }

    /** What a callback got; await waits for it. */
    static class Result<T> extends DataCallback<T> {
        volatile boolean done;
        volatile T value;
        volatile Exception error;

        @Override
        public void success(T t) {
            value = t;
            done = true;
        }

        @Override
        public void error(Exception e) {
            error = e;
            done = true;
        }

        Result<T> await() {
            waitFor("callback", () -> done);
            return this;
        }
    }

    static String run(String input, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (input != null) process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(String.join(" ", command) + ": " + out, process.waitFor() == 0);
        return out;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 60 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The shown fragment of this class, searched through the child fragment managers too. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving() && fragment.getView() != null) {
                return type.cast(fragment);
            }
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Records the class of each fragment whose view this activity, not yet created, makes. */
    static List<String> recordScreens(FragmentActivity activity) {
        List<String> screens = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                screens.add(f.getClass().getSimpleName());
            }
        }, true);
        return screens;
    }

    /** Waits until the fragment of this class shows, then returns its view. */
    static View shown(FragmentActivity activity, Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> fragment(activity, type) != null);
        return fragment(activity, type).getView();
    }
}
