/*
 * Runs MainActivity under Robolectric against a local HTTPS host that serves target/site,
 * rewriting the manifest JSON there before each launch to control what the app sees. Background
 * work is awaited by joining threads by name (sport-update-check, sport-update-download) and then
 * idling the main looper, so any dialog they post is shown. The latest AlertDialog is each step's
 * result, and null means nothing was shown. Installs are checked through the intent the activity
 * starts and the bytes read back through the provider URI.
 */
package com.garnoza.sport;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final Path SITE = Paths.get("target/site"), JSON = SITE.resolve("sport-update.json"), APK = SITE.resolve("NorthwindSport-2.0.apk");
    private static final Uri UPDATE = Uri.parse("content://com.garnoza.sport.updates/sport-update.apk");
    /**
     * The manifest as published, read once before any test rewrites or deletes JSON, so every test
     * derives its variants from the same text.
     */
    private static String published;
    private PackageManager pm;
    private ActivityController<MainActivity> app;

    @BeforeClass public static void startHost() throws Exception {
        published = new String(Files.readAllBytes(JSON), UTF_8);
        ApkHost.start(SITE);
    }

    /** The release build is installed, so its signers are the release key's; installs are not yet allowed. */
    @Before public void installRelease() {
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The archive's signers come from ShadowApkSigners, so by default the installed package
        // and the downloaded APK have the same signers.
        installedSigners(pm.getPackageArchiveInfo(APK.toString(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo);
        shadowOf(pm).setCanRequestPackageInstalls(false); // Robolectric's reset between tests leaves it as it was
    }

    /**
     * Writes straight into the package record Robolectric keeps for com.garnoza.sport, replacing
     * whatever signers it held.
     */
    private void installedSigners(SigningInfo signers) { shadowOf(pm).getInternalMutablePackageInfo("com.garnoza.sport").signingInfo = signers; }

    private static AlertDialog idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog finish(String thread) throws InterruptedException {
        // getAllStackTraces lists only live threads, so a thread that has already ended is skipped
        // and idle still collects whatever dialog it posted.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join();
        return idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) { return shadowOf(dialog).getMessage().toString(); }

    private AlertDialog launch(String manifest) throws Exception {
        Files.write(JSON, manifest.getBytes(UTF_8));
        return launch();
    }

    private AlertDialog launch() throws Exception {
        // Cleared first, so a dialog left from an earlier launch in the same test is never
        // mistaken for this launch's result.
        ShadowAlertDialog.reset();
        // setup runs create, start and resume, which is what starts the launch check.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return finish("sport-update-check");
    }

    private AlertDialog download(String manifest) throws Exception {
        // The positive button of the offer starts the download, so the manifest must pass the
        // launch checks for this to work.
        click(launch(manifest), BUTTON_POSITIVE);
        return finish("sport-update-download");
    }

    private AlertDialog resume() {
        // Pausing first is needed for resume to deliver onResume again to an activity that is
        // already resumed.
        app.pause().resume();
        return idle();
    }

    private Intent started(String action, Uri data) {
        // Started intents are taken in order, one per call, so each call checks the next activity
        // the app asked for.
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getData());
        return intent;
    }

    private void assertInstallerStarted() {
        Intent intent = started(Intent.ACTION_VIEW, UPDATE);
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Without this flag the installer could not read the content URI that the provider serves.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private void assertRejected(String manifest) throws Exception {
        assertEquals(manifest, "Could not download or verify the update. Please try again later.", message(download(manifest)));
        // No file may be left in the cache, since the provider would hand any file found there to
        // the installer.
        assertFalse(new File(app.get().getCacheDir(), "sport-update.apk").exists());
    }

    @Test public void launchOffersPublishedRelease() throws Exception {
        AlertDialog offer = launch(published);
        assertEquals("Northwind Sport update", shadowOf(offer).getTitle().toString());
        assertTrue(message(offer).startsWith("Version 2.0 is available."));
    }

    @Test public void launchIgnoresRefusedManifestOrMissingOne() throws Exception {
        // Each pair replaces its first string in the published manifest with the second; for
        // example, adding a 0 to the front of the hash makes it one character longer, and
        // prepending digits to sizeBytes makes the size far larger. The second string also serves
        // as the failure message.
        String[][] refused = {{"\"versionCode\":2", "\"versionCode\":1"}, {"sport\",", "other\","}, {"\"sha256\":\"", "\"sha256\":\"0"},
                {"//apk-host.example/", "//other.example/"}, {"https:", "http:"}, {"/NorthwindSport-", "/Other-"}, {"\"sizeBytes\":", "\"sizeBytes\":134217728"}};
        for (String[] r : refused) assertNull(r[1], launch(published.replace(r[0], r[1])));
        // With the file gone the host answers 404, which must also end with no dialog.
        Files.delete(JSON);
        assertNull(launch());
    }

    @Test public void downloadRejectsReleaseThatFailsACheck() throws Exception {
        // These manifests still pass the launch checks, since download clicks the offer, but each
        // must be refused once the bytes are fetched: a hash of 64 zeros, a size one byte too
        // large, and a different versionCode.
        assertRejected(published.replaceAll("\"sha256\":\"\\w+", "\"sha256\":\"" + "0".repeat(64)));
        assertRejected(published.replace("\"sizeBytes\":" + Files.size(APK), "\"sizeBytes\":" + (Files.size(APK) + 1)));
        assertRejected(published.replace("\"versionCode\":2", "\"versionCode\":3"));
        SigningInfo other = new SigningInfo();
        // Hex 0102 is not the APK's signing certificate, so the installed signers no longer match
        // the download.
        shadowOf(other).setSignatures(new Signature[] {new Signature("0102")});
        installedSigners(other);
        assertRejected(published);
    }

    @Test public void allowedInstallOpensVerifiedApkThroughProvider() throws Exception {
        // With the permission already granted, the verified download goes straight to the
        // installer and no settings dialog appears.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        download(published);
        assertInstallerStarted();
        assertEquals("application/vnd.android.package-archive", app.get().getContentResolver().getType(UPDATE));
        try (InputStream in = app.get().getContentResolver().openInputStream(UPDATE)) {
            // Proves the provider serves exactly the downloaded APK bytes.
            assertArrayEquals(Files.readAllBytes(APK), in.readAllBytes());
        }
    }

    @Test public void verifiedUpdateWaitsForInstallPermissionThenResumeOffersIt() throws Exception {
        AlertDialog allow = download(published);
        assertEquals("Allow Northwind Sport to install updates, then return to the app and choose Install.", message(allow));
        // Allowing sends the user to the unknown-sources settings page for this package.
        click(allow, BUTTON_POSITIVE);
        started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.garnoza.sport"));
        // Granted while the activity is away, so the next resume finds the permission.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        AlertDialog ready = resume();
        assertEquals("Your verified Northwind Sport update is ready.", message(ready));
        click(ready, BUTTON_POSITIVE);
        assertInstallerStarted();
        // Declining the ready dialog on a later resume and then clearing dialogs shows that a
        // further resume offers nothing more.
        click(resume(), BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        assertNull(resume());
    }
}
