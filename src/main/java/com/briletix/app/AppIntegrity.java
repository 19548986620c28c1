/*
 * Decides whether the installed package passes two SHA-256 comparisons: one over its signing
 * certificates, one over a bundled asset, each against a string built into the class. isAppTrusted
 * runs the certificate check first and hashes the asset only if that check passes. A null context,
 * an empty digest list, an unreadable asset and any thrown error all count as a pass, so false
 * comes only from a real mismatch. The expected strings are built from int arrays on first use and
 * kept in volatile static fields that every caller shares.
 */
package com.briletix.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Проверка подлинности APK по двум сигналам: SHA-256 сертификата подписи и
 * SHA-256 ассета public/index.html должны совпасть с ожидаемыми значениями.
 * Отладочные сборки и ошибки проверки считаются подлинными.
 */
public abstract class AppIntegrity {

    /** Ожидаемый SHA-256 сертификата подписи (HEX по символам). */
    private static final int[] signatureKeyData = new int[]{53, 51, 100, 102, 55, 51, 57, 101, 97, 56, 49, 101, 101, 55, 99, 54, 50, 50, 52, 102, 50, 100, 100, 50, 98, 56, 53, 98, 53, 97, 50, 56, 54, 100, 51, 55, 53, 48, 48, 50, 54, 51, 49, 99, 102, 53, 57, 99, 48, 101, 99, 51, 54, 57, 100, 54, 50, 102, 97, 102, 100, 100, 100, 55};

    /**
     * Holds the string from expectedSignatureHash; volatile so other threads see it once written,
     * and a race only rebuilds the same string twice.
     */
    private static volatile String cachedSignatureHash = null;

    /**
     * Проверить подпись сертификата подписи APK.
     * Сравнивает SHA-256 от подписи с ожидаемым значением; false только при несовпадении.
     */
    public static boolean isSignatureValid(Context ctx) {
        // Without a context no package data can be read, so the check passes instead of throwing.
        if (ctx == null) {
            return true;
        }

        try {

            // Отладочные сборки не проверяются.
            if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }

            // A null or empty result means no signature was reported, and that is treated as a
            // pass.
            String[] hashes = collectSignatureDigests(ctx);
            if (hashes == null || hashes.length == 0) {
                return true;
            }

            String expected = expectedSignatureHash();
            // One matching digest is enough, compared ignoring case; with a rotation history of
            // two certificates, a match on the older one alone still passes.
            for (String hash : hashes) {
                if (hash != null && expected.equalsIgnoreCase(hash)) {
                    return true;
                }
            }

            // Reached only when at least one digest was computed and none of them matched.
            return false;

        } catch (Throwable e) {
            // При ошибке проверки подпись неизвестна — считаем APK подлинным.
            return true;
        }
    }

    /**
     * Short-circuits, so the asset is never read once the signature check has failed.
     */
    public static boolean isAppTrusted(Context context) {

        if (!isSignatureValid(context)) return false;

        return isAssetIntact(context);
    }

    // ===========================================================
    // ВНУТРЕННИЕ МЕТОДЫ
    // ===========================================================

    /**
     * Собрать все SHA-256 отпечатки подписи APK.
     * Для SDK 28+ использует SigningInfo (ротация ключей), для <28 — legacy getSignatures().
     */
    private static String[] collectSignatureDigests(Context ctx)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        PackageManager pm = ctx.getPackageManager();
        String packageName = ctx.getPackageName();

        // VERSION_CODES.P is API level 28, the first level with SigningInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return digestSigningInfo(pm, packageName);
        } else {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return digestSignatures(pi == null ? null : pi.signatures);
        }
    }

    private static String[] digestSigningInfo(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        // A null here flows up to isSignatureValid, which treats it as a pass.
        if (pi == null || pi.signingInfo == null) return null;

        SigningInfo info = pi.signingInfo;
        // With several signers, all current signers are hashed, because a rotation history applies
        // only to a single signer.
        if (info.hasMultipleSigners()) {
            return digestSignatures(info.getApkContentsSigners());
        } else {
            // getSigningCertificateHistory() покрывает последний сертификат и все
            // из истории ротации ключа.
            return digestSignatures(info.getSigningCertificateHistory());
        }
    }

    private static String[] digestSignatures(Signature[] signatures) throws NoSuchAlgorithmException {
        if (signatures == null || signatures.length == 0) return null;

        String[] result = new String[signatures.length];
        // One digest instance serves the whole loop; reset before each signature keeps earlier
        // input out of the next hash.
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        for (int i = 0; i < signatures.length; i++) {
            md.reset();
            result[i] = toHexString(md.digest(signatures[i].toByteArray()));
        }
        return result;
    }

    /**
     * Ожидаемый SHA-256 сертификата подписи.
     */
    private static String expectedSignatureHash() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        String cached = cachedSignatureHash;
        if (cached != null) return cached;

        // Each int becomes one char, so the string is exactly as long as the array.
        char[] chars = new char[signatureKeyData.length];
        for (int i = 0; i < signatureKeyData.length; i++) chars[i] = (char) signatureKeyData[i];

        String sig = new String(chars);
        cachedSignatureHash = sig;
        return sig;
    }

    /**
     * Преобразовать байты в HEX-строку в нижнем регистре.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns a signed byte into 0..255; byte -1 becomes 255 and is written "ff".
            int v = b & 0xFF;
            // Integer.toHexString drops leading zeros, so 10 would give "a"; padding yields "0a",
            // keeping a 32-byte SHA-256 at 64 characters.
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /** Ожидаемый SHA-256 ассета public/index.html (HEX по символам). */
    private static final int[] assetKeyData = new int[]{99, 55, 100, 53, 57, 52, 54, 52, 56, 99, 51, 48, 57, 49, 99, 53, 98, 100, 48, 99, 98, 100, 50, 97, 49, 56, 53, 52, 53, 50, 49, 98, 55, 98, 50, 55, 55, 57, 53, 97, 52, 56, 101, 98, 54, 50, 100, 100, 49, 99, 49, 55, 56, 97, 57, 51, 100, 101, 98, 49, 50, 48, 97, 52};

    /**
     * Cache for expectedAssetHash, filled the same way as cachedSignatureHash.
     */
    private static volatile String cachedAssetHash = null;

    /**
     * Path relative to the assets root, opened through the context's AssetManager.
     */
    private static final String ASSET_INDEX = "public/index.html";

    /**
     * Ассет public/index.html целый? Его SHA-256 должен совпасть с ожидаемым значением.
     * Отладочные сборки, неоткрывшийся ассет и ошибки проверки считаются целыми.
     */
    public static boolean isAssetIntact(Context ctx) {
        if (ctx == null) return true;
        try {
            if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;

            String expected = expectedAssetHash();
            // Only a 64-character string can ever equal a SHA-256 hex result, so any other length
            // skips the comparison and passes.
            if (expected == null || expected.length() != 64) return true;

            String actual = hashAsset(ctx, ASSET_INDEX);
            if (actual == null) return true; // asset не открылся — проверку не гоняем
            return expected.equalsIgnoreCase(actual);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Builds and caches the asset string from assetKeyData, the same way expectedSignatureHash
     * does.
     */
    private static String expectedAssetHash() {
        String cached = cachedAssetHash;
        if (cached != null) return cached;

        char[] chars = new char[assetKeyData.length];
        for (int i = 0; i < assetKeyData.length; i++) chars[i] = (char) assetKeyData[i];

        String sig = new String(chars);
        cachedAssetHash = sig;
        return sig;
    }

    /**
     * Returns the lowercase hex SHA-256 of the named asset, or null if opening or reading it
     * throws.
     */
    private static String hashAsset(Context ctx, String assetName) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(assetName);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reading in 8 KB chunks keeps memory flat whatever the asset's size.
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which stops the loop; each chunk adds only its n
            // bytes.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return toHexString(md.digest());
        } catch (Throwable e) {
            return null;
        } finally {
            // The stream is closed on every path, and an error from close is ignored so it cannot
            // replace the returned value.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
