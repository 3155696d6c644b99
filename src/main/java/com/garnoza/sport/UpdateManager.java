/*
 * Checks a small JSON manifest on a background thread at launch. If it announces a higher
 * versionCode for this package, the user is asked, and the APK is downloaded into the cache
 * directory while being hashed. Size, SHA-256, package name, version and signer set are then
 * compared with the installed app before the file goes to the system installer through a content
 * URI. Every network read passes through open, which calls trusted and refuses redirects and
 * non-200 replies. The field ready carries the verified file from download to install, and worker
 * threads reach the UI only through the main-looper handler.
 */
package com.garnoza.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Direct-APK updater: reads a fixed manifest, then checks the APK's digest, size, package and signers. */
final class UpdateManager {
    private static final String SITE = "apk-host.example";
    private static final String MANIFEST = "https://" + SITE + "/sport-update.json";
    /**
     * 128 MiB, or 134,217,728 bytes, caps both the announced size and the bytes actually read.
     */
    private static final long MAX_APK = 128L * 1024L * 1024L;
    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set only after every check in download passes; while non-null, checkOnLaunch does nothing,
     * and choosing Later in onResume clears it.
     */
    private File ready;

    UpdateManager(Activity activity) { this.activity = activity; }

    void checkOnLaunch() {
        if (ready != null) return;
        new Thread(() -> {
            try {
                // readSmall caps the body at 64 KiB; any parse error, missing key or rejected URL
                // lands in the empty catch, so a failed check shows nothing.
                JSONObject m = new JSONObject(new String(readSmall(MANIFEST), "UTF-8"));
                int version = m.getInt("versionCode");
                String name = m.getString("versionName");
                String url = m.getString("apkUrl");
                String sha = m.getString("sha256");
                long size = m.getLong("sizeBytes");
                // trusted throws for an apkUrl outside the fixed origin, which ends the check
                // before any field test.
                URL apk = trusted(url);
                // No prompt unless the package matches, versionCode exceeds 1, the name is at most
                // 80 characters, sha is exactly 64 hex digits, size is within 1..MAX_APK and the
                // path matches the APK file name pattern.
                if (!m.getString("packageName").equals(activity.getPackageName())
                        || version <= 1 || name.length() > 80 || !sha.matches("[a-fA-F0-9]{64}")
                        || size < 1 || size > MAX_APK
                        || !apk.getPath().matches("/NorthwindSport-[A-Za-z0-9._-]+\\.apk")) return;
                int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // Only a strictly newer build prompts: manifest 42 against installed 42 returns
                // here.
                if (version <= installed) return;
                // The hash is lowercased because the computed digest is formatted in lowercase and
                // compared byte for byte.
                ui.post(() -> { if (!activity.isFinishing()) new AlertDialog.Builder(activity)
                        .setTitle("Northwind Sport update")
                        .setMessage("Version " + name + " is available. Download and install it now?")
                        .setPositiveButton("Download", (d, w) -> download(url, sha.toLowerCase(java.util.Locale.ROOT), size, version))
                        .setNegativeButton("Later", null).show(); });
            } catch (Exception ignored) {}
        }, "sport-update-check").start();
    }

    /**
     * getPort is -1 only when the URL names no port, so even an explicit :443 is rejected.
     */
    private URL trusted(String value) throws Exception {
        URL u = new URL(value);
        if (!"https".equals(u.getProtocol()) || !SITE.equals(u.getHost()) || u.getPort() != -1
                || u.getUserInfo() != null || u.getRef() != null) throw new IOException("Untrusted address");
        return u;
    }

    private HttpURLConnection open(String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) trusted(value).openConnection();
        // With redirects off, a 3xx reply cannot lead to another host; it fails the 200 check
        // below instead.
        c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("Download unavailable"); }
        return c;
    }

    private byte[] readSmall(String value) throws Exception {
        HttpURLConnection c = open(value);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n, total = 0;
            // The total is checked before writing: sixteen full 4096-byte reads reach exactly
            // 65536 and pass, one more byte throws.
            while ((n = in.read(b)) != -1) { total += n; if (total > 65536) throw new IOException("Too large"); out.write(b, 0, n); }
            return out.toByteArray();
        } finally { c.disconnect(); }
    }

    private void download(String value, String sha, long size, int version) {
        android.app.ProgressDialog d = new android.app.ProgressDialog(activity);
        // Not cancelable, so the dialog stays up until the worker dismisses it on success or
        // failure.
        d.setMessage("Downloading and verifying update…"); d.setCancelable(false); d.show();
        new Thread(() -> {
            // Fixed name, so each download overwrites the last; install's content URI uses the
            // same file name.
            File tmp = new File(activity.getCacheDir(), "sport-update.apk");
            HttpURLConnection c = null;
            try {
                c = open(value);
                MessageDigest md = MessageDigest.getInstance("SHA-256"); long total = 0;
                try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(tmp)) {
                    byte[] b = new byte[16384]; int n;
                    // Stops as soon as the bytes pass the announced size, without reading the
                    // rest.
                    while ((n = in.read(b)) != -1) { total += n; if (total > size || total > MAX_APK) throw new IOException("Too large"); md.update(b, 0, n); o.write(b, 0, n); }
                }
                StringBuilder calculated = new StringBuilder();
                // x & 0xff maps the signed byte to 0..255, so -1 formats as "ff".
                for (byte x : md.digest()) calculated.append(String.format(java.util.Locale.US, "%02x", x & 0xff));
                // A body shorter than announced passes the loop but fails total != size.
                if (total != size || !MessageDigest.isEqual(calculated.toString().getBytes("US-ASCII"), sha.getBytes("US-ASCII"))) throw new IOException("Checksum mismatch");
                PackageManager pm = activity.getPackageManager();
                // API 28 and later use signing certificates, older releases legacy signatures;
                // signers reads the matching field.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo file = pm.getPackageArchiveInfo(tmp.getPath(), flags);
                PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
                // The downloaded APK must be this app, the announced version, and signed by the same certificates.
                if (file == null || !activity.getPackageName().equals(file.packageName)
                        || file.versionCode != version || !signers(file).equals(signers(installed))
                        || signers(file).isEmpty()) throw new IOException("APK identity mismatch");
                // Written on the worker thread and read later on the main thread by onResume.
                ready = tmp;
                ui.post(() -> { d.dismiss(); install(); });
            } catch (Exception e) {
                // The partial or rejected file is deleted, and the error dialog appears only if
                // the activity is still running.
                tmp.delete(); ui.post(() -> { d.dismiss(); if (!activity.isFinishing()) new AlertDialog.Builder(activity).setMessage("Could not download or verify the update. Please try again later.").setPositiveButton("OK", null).show(); });
            } finally { if (c != null) c.disconnect(); }
        }, "sport-update-download").start();
    }

    /**
     * Collects signer certificate strings into a set, so order and duplicates do not affect the
     * comparison; with no signer info it returns an empty set, which download rejects.
     */
    private java.util.Set<String> signers(PackageInfo info) {
        java.util.Set<String> out = new java.util.HashSet<>();
        // On API 28 and later signingInfo may be null, giving no signers.
        android.content.pm.Signature[] ss = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
        if (ss != null) for (android.content.pm.Signature s : ss) out.add(s.toCharsString());
        return out;
    }

    private void install() {
        if (activity.isFinishing()) return;
        // Without the install-unknown-apps permission the user is sent to this app's settings page
        // and the method returns; onResume offers the install again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setMessage("Allow Northwind Sport to install updates, then return to the app and choose Install.")
                    .setPositiveButton("Open settings", (d, w) -> { try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (Exception ignored) {} })
                    .setNegativeButton("Later", null).show();
            return;
        }
        try {
            // The path names the file written by download, and the flag lets the installer read
            // it.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/sport-update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) { new AlertDialog.Builder(activity).setMessage("Could not open the installer.").setPositiveButton("OK", null).show(); }
    }

    /**
     * Prompts only on API 26 and later, with the permission granted and the file still present;
     * Later clears ready so the next checkOnLaunch may run again.
     */
    void onResume() {
        File pending = ready;
        if (pending != null && pending.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().canRequestPackageInstalls())
            new AlertDialog.Builder(activity).setMessage("Your verified Northwind Sport update is ready.")
                    .setPositiveButton("Install", (d, w) -> install()).setNegativeButton("Later", (d, w) -> ready = null).show();
    }
}
