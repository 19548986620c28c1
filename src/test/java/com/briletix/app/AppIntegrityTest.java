/*
 * Robolectric tests of AppIntegrity's signature, asset and overall checks. They work by altering
 * the package state that Robolectric reports for the test application. packageInfo exposes the
 * live package record, signWithOtherCertificate puts a different signature in it, and
 * withChangedIndex wraps the application so that its assets come from a temporary archive with a
 * different index page. In the second test, changes build on each other: the final check runs with
 * a foreign signature, a changed index and the debuggable flag all in effect.
 */
package com.briletix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIntegrityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PackageInfo packageInfo() {
        // This is the live record, so assigning its fields changes what the app's PackageManager
        // returns.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    private void signWithOtherCertificate() {
        SigningInfo signingInfo = new SigningInfo();
        // SigningInfo offers no public setter for signatures, so the shadow sets them.
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        packageInfo().signingInfo = signingInfo;
    }

    // Контекст, у которого ассет public/index.html с другим содержимым.
    private ContextWrapper withChangedIndex() throws Exception {
        File apk = File.createTempFile("assets", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under "assets/" as in an APK, so the AssetManager serves it as
            // public/index.html.
            zip.putNextEntry(new ZipEntry("assets/public/index.html"));
            zip.write("<html>другая страница</html>".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is overridden. Package info and application flags still come from app, so
        // later changes to app also apply to this wrapper.
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void appWithoutSigningInfoOrIndexIsTrusted() {
        // This runs on Robolectric's default package record, where no signingInfo is assigned, and
        // with the build's own assets.
        assertTrue(AppIntegrity.isAppTrusted(app));
    }

    @Test
    public void otherCertificateOrIndexIsNotTrustedUnlessDebuggable() throws Exception {
        ContextWrapper changedIndex = withChangedIndex();
        assertFalse(AppIntegrity.isAssetIntact(changedIndex));
        assertFalse(AppIntegrity.isAppTrusted(changedIndex));

        signWithOtherCertificate();
        assertFalse(AppIntegrity.isSignatureValid(app));
        assertFalse(AppIntegrity.isAppTrusted(app));

        // The flag is set on the shared ApplicationInfo, so changedIndex, which also carries the
        // foreign signature by now, is expected to pass only because of it.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppIntegrity.isAppTrusted(changedIndex));
    }
}
