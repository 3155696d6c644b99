package com.garnoza.sport;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the device's APK signer check, which Robolectric lacks: the framework's own parser reads the
 * archive, and its signers are the JAR signers that the JDK verifies.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkSigners extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        Set<Signature> signers = new LinkedHashSet<>();
        // Reads only JAR signatures and merges signers across the entries that have any; Android
        // also checks v2/v3 signature blocks and requires every entry to be signed alike.
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                jar.getInputStream(entry).readAllBytes();
                Certificate[] certificates = entry.getCertificates();
                if (certificates != null) for (Certificate c : certificates) signers.add(new Signature(c.getEncoded()));
            }
        } catch (Exception e) {
            return null;
        }
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
        return info;
    }
}
