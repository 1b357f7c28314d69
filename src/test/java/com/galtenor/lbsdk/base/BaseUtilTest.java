/*
 * Checks BaseUtil's URL selection, identifiers, device ids, unzip and version reading, and
 * NetworkUtil's host check. Each test runs against a fresh SDK state set up by SdkTestBase.
 * Settings are written through PreferencesHelper into the global settings module. The assertions
 * then show that the same BaseUtil instance picks up each change on its next call.
 */
package com.galtenor.lbsdk.base;

import android.provider.Settings;

import com.galtenor.lbsdk.preferences.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class BaseUtilTest extends SdkTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes an int into the global settings module, where BaseUtil reads SELECTED_AREA and
     * USE_HTTP_OR_HTTPS.
     */
    private void setting(String name, int value) {
        PreferencesHelper.putInt(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, name, value);
    }

    @Test
    public void urlRootFollowsAreaHttpsAndSecId() {
        BaseUtil util = BaseUtil.getInstance(context);
        assertEquals("http://demorcn.update-service.example/", util.getUrlRoot());
        assertEquals("http://cn.backup-service.example/getbk.php", util.getBkUrl());
        setting("SELECTED_AREA", 1);
        setting("USE_HTTP_OR_HTTPS", 1);
        assertEquals("https://demorhk.update-mirror.example/", util.getUrlRoot());
        assertEquals("https://log.dshk.update-mirror.example/", util.getLogUrl());
        assertEquals("https://hks.backup-service.example/getbk.php", util.getBkUrl());
        setting("SELECTED_AREA", 2);
        setting("USE_HTTP_OR_HTTPS", 2);
        assertEquals("https://sdktwssl.update-service-tw.example/", util.getUrlRoot());
        setting("SELECTED_AREA", 0);
        assertEquals("https://sdkssl.update-service.example/", util.getUrlRoot());
    }

    @Test
    public void httpsAcceptsOnlyTheCertificateOfItsHost() throws Exception {
        InputStream pem = getClass().getResourceAsStream("/demorcn.update-service.example.pem");
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(pem);
        // The dynamic proxy answers every SSLSession call with the one-certificate array, so the
        // verifier sees the PEM's certificate as the peer's.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SSLSession.class}, (proxy, method, args) -> new Certificate[]{cert});
        for (String host : new String[]{"demorcn.update-service.example", "cn.backup-service.example"}) {
            HttpsURLConnection connection = (HttpsURLConnection) NetworkUtil.configureHttps(
                    (HttpURLConnection) new URL("https://" + host + "/").openConnection(), false);
            // The host is the failure message. The same certificate must be accepted for the
            // demorcn host and refused for the backup host.
            assertEquals(host, host.startsWith("demorcn"), connection.getHostnameVerifier().verify(host, session));
        }
    }

    @Test
    public void secIdPrefersStoredValueThenManifest() {
        BaseUtil util = BaseUtil.getInstance(context);
        assertEquals("demo", util.getSecId());
        assertEquals(100001, util.getMainChannelId());
        assertEquals("demo", util.getClientChannelId());
        PreferencesHelper.putString(context, PreferencesHelper.MODULE_EXTRACTINFO, "LEBIAN_SECID", "stored");
        assertEquals("stored", util.getSecId());
        PreferencesHelper.putString(context, PreferencesHelper.MODULE_EXTRACTINFO, "LEBIAN_SECID", "");
        assertEquals("def.d", util.getSecId());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.remove("ClientChId");
        assertEquals("0", util.getClientChannelId());
    }

    @Test
    public void deviceIdIsPersistedUnlessKwwd() {
        BaseUtil util = BaseUtil.getInstance(context);
        String imsi = util.getFakeImsi();
        assertEquals(16, imsi.length());
        assertEquals(imsi, util.getDeviceId(context));
        assertEquals(BaseUtil.md5Upper(imsi), util.getHashedDeviceId(context));
        assertEquals(109, util.getChannelCode());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "USE_KWWD", true);
        assertEquals("a1b2", util.getDeviceId(context));
        assertEquals("a1b2", util.getHashedDeviceId(context));
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "USE_BWBX", true);
        assertEquals(209, util.getChannelCode());
    }

    /**
     * The archive holds a valid entry followed by one that climbs out with "../". unzipTo must
     * throw an IOException after extracting the first entry, which is left in place, and must
     * write nothing in the parent folder.
     */
    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        File zip = tmp.newFile("evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("ok/a.txt"));
        out.write("a".getBytes());
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write("b".getBytes());
        out.close();
        File root = tmp.newFolder("root");
        try {
            BaseUtil.unzipTo(zip, root.getPath());
            fail();
        } catch (Exception e) {
            // The type is checked inside a broad catch, so an exception other than IOException
            // still fails the test.
            assertTrue(e instanceof IOException);
        }
        assertTrue(new File(root, "ok/a.txt").exists());
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        // The extracted file's hash is compared with a fixed lowercase hex value, so the content
        // survived the unzip unchanged.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", BaseUtil.getFileMd5(new File(root, "ok/a.txt").getPath()));
    }

    @Test
    public void apkVersionComesFromTheArchiveOrIsMissing() throws Exception {
        BaseUtil util = BaseUtil.getInstance(context);
        // The app's own package archive reads as version 1. A path that does not exist gives -1
        // rather than an exception.
        assertEquals(1, util.readApkVersionCode(context.getPackageResourcePath(), false, true));
        assertEquals(-1, util.readApkVersionCode(tmp.getRoot() + "/missing.apk", false, false));

        // an empty version file falls back to the jar's versionCode
        File jar = tmp.newFile("vercode.jar");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        ZipInputStream in = new ZipInputStream(context.getAssets().open("lbsdk.jar"));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            out.putNextEntry(new ZipEntry(entry.getName()));
            // ZipInputStream reads stop at the end of the current entry, so each copy carries only
            // that entry's bytes.
            out.write(in.readAllBytes());
        }
        // Nothing is written after this entry, so the version file inside the copy is zero length.
        out.putNextEntry(new ZipEntry("assets/lebian/LEBIAN_VERCODE.MF"));
        out.close();
        assertEquals(250403, util.readApkVersionCode(jar.getPath(), true, true));
    }
}
