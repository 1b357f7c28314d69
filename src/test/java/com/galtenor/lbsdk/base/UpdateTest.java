/*
 * Runs the base service's update path against UpdateServer, a local HTTP server. The SDK reaches
 * it through the JVM's http proxy properties, so requests keep the SDK's own host names. Archives
 * go into the temporary folder first because the server indexes them, with size and md5, when it
 * is built, so archive() must run before serve(). The tests cover a download that is checked and
 * unpacked, a resumed download that installs a missing SDK, md5 and unzip failures, a stopped
 * download, the backup-domain retry and the VM copy of modules. After each test the proxy
 * properties are cleared and any server is stopped.
 */
package com.galtenor.lbsdk.base;

import android.content.Intent;
import android.os.Environment;

import com.galtenor.lbsdk.preferences.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends SdkTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in tests that never call serve, hence the null check in stopServer.
     */
    private UpdateServer server;
    private String sdkDir;

    @Before
    public void installSdk() {
        SdkManager.getInstance(context).init();
        shadowOf(context.getMainLooper()).idle();
        // Ends with a slash so file names can be appended directly.
        sdkDir = context.getApplicationInfo().dataDir + "/.lebiansdk/";
    }

    @After
    public void stopServer() {
        // If these were left set, the proxy would send later tests' HTTP to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop();
        }
    }

    /** A newer lbsdk module on the server, its jar the one the app ships. */
    private File archive() throws Exception {
        // The name follows the server's type-version-flag scheme: a main module at 250404, one
        // above the bundled 250403, with flag 1.
        File zip = new File(tmp.getRoot(), "main-250404-1.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("lbsdk.jar"));
        InputStream jar = context.getAssets().open("lbsdk.jar");
        out.write(jar.readAllBytes());
        jar.close();
        out.close();
        return zip;
    }

    private void serve(String... domains) throws Exception {
        // Port 0 takes a free port; alt-update.example is the backup domain, which getbk.php
        // returns and which is also served as an update domain.
        server = new UpdateServer(0, tmp.getRoot(), "alt-update.example", domains);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    private Intent query() {
        Intent intent = new Intent(context, BaseService.class);
        intent.putExtra("from", 1);
        return intent;
    }

    /**
     * -1 stands for an absent key.
     */
    private int base(String key) {
        return PreferencesHelper.getInt(context, "lebian_module_base", key, -1);
    }

    @Test
    public void newerModuleIsDownloadedCheckedAndUnpacked() throws Exception {
        // Mounted storage lets the SDK write sdkinfo_v2.txt under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        archive();
        serve("update-service.example");
        handle(query());

        // The module is unpacked under new/main with the .dload partial gone, newmain and mainflag
        // are taken from the archive name, and SdkManager reports the new main version.
        assertTrue(new File(sdkDir + "new/main/lbsdk.jar").exists());
        assertFalse(new File(sdkDir + "new/main-250404-1.zip.dload").exists());
        assertEquals(250404, base("newmain"));
        assertEquals(1, base("mainflag"));
        assertEquals(250404, SdkManager.getInstance(context).getMainVer());
        File info = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + context.getPackageName() + "/sdkinfo_v2.txt");
        // The info file's second line holds the new version.
        assertEquals("250404", Files.readAllLines(info.toPath()).get(1));
        assertEquals("RescueService", shadowOf(context).getNextStartedService().getStringExtra("target"));

        // chksdk_interval spaces the queries
        int asked = server.requests.size();
        handle(query());
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void withTheSdkMissingTheDownloadIsInstalled() throws Exception {
        File zip = archive();
        // With the installed lbsdk.jar gone, the download is installed in place rather than left
        // under new/main.
        new File(sdkDir + "lbsdk.jar").delete();
        // a partial download resumes where it stopped
        byte[] part = Files.readAllBytes(zip.toPath());
        new File(sdkDir + "new").mkdirs();
        // The first 100 bytes of the archive go where the SDK keeps a partial download.
        RandomAccessFile partial = new RandomAccessFile(sdkDir + "new/main-250404-1.zip.dload", "rw");
        partial.write(part, 0, 100);
        partial.close();
        serve("update-service.example");
        handle(query());

        // The archive request asks for bytes=100-, starting at the length already on disk.
        assertTrue(server.requests.contains("demorcn.update-service.example /files/main-250404-1.zip Range=bytes=100-"));
        assertTrue(new File(sdkDir + "lbsdk.jar").exists());
        assertFalse(new File(sdkDir + "new/main").exists());
        Intent bg = shadowOf(context).getNextStartedService();
        // The service started afterwards carries both startGame and startQuery as true.
        assertTrue(bg.getBooleanExtra("startGame", false));
        assertTrue(bg.getBooleanExtra("startQuery", false));
    }

    @Test
    public void aDownloadThatFailsItsMd5LeavesNothing() throws Exception {
        File zip = archive();
        serve("update-service.example");
        // the archive changes after the server indexed it
        FileOutputStream corrupt = new FileOutputStream(zip, true);
        // One extra byte added after indexing means the md5 the server sends no longer matches
        // what is downloaded.
        corrupt.write(0);
        corrupt.close();
        handle(query());

        // Three file requests are expected, and afterwards none of the download's files or
        // versions remain.
        assertEquals(3, server.requests.stream().filter(r -> r.contains("/files/")).count());
        assertFalse(new File(sdkDir + "new/main-250404-1.zip.dload").exists());
        assertFalse(new File(sdkDir + "new/main/lbsdk.jar").exists());
        assertEquals(-1, base("newmain"));
    }

    @Test
    public void aModuleThatCannotBeUnpackedKeepsItsVersion() throws Exception {
        // These bytes match their own indexed md5, so the download passes its check and only
        // unpacking fails.
        Files.write(new File(tmp.getRoot(), "main-250404-1.zip").toPath(), "not a zip".getBytes());
        serve("update-service.example");
        handle(query());
        // what the next module that is unpacked saves
        SdkManager.getInstance(context).saveVersionInfo(false);
        // newmain falls back to the bundled 250403 and mainflag to 0; 250404 was not kept.
        assertEquals(250403, base("newmain"));
        assertEquals(0, base("mainflag"));
    }

    @Test
    public void aStoppedDownloadIsNotRetried() throws Exception {
        // Synchronized because the handler runs on the server's pool threads.
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch stopped = new CountDownLatch(1);
        // A raw server is used so the answer can stall mid-body: it promises 8192 bytes, sends
        // 4096 and waits on the latch.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 8192);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            try {
                stopped.await();
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        slow.start();
        CountDownLatch done = new CountDownLatch(1);
        // The URL points straight at localhost with no proxy; the done callback only counts down
        // the latch.
        DownloadItem item = new DownloadItem("main", "http://localhost:" + slow.getAddress().getPort()
                + "/main.zip", "md5", sdkDir + "new/main.zip.dload", finished -> done.countDown(), null);
        try {
            DownloadManager.getInstance().add(item, context);
            // Waits until the first bytes are on disk, so the stop lands mid-download.
            while (new File(item.path).length() == 0) {
                Thread.sleep(10);
            }
            // Status 3 is set while the server holds back the rest of the body; releasing the
            // latch then lets the read finish.
            item.status = 3;
            stopped.countDown();
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } finally {
            slow.stop(0);
        }
        // The status set from outside is kept, and the single request shows there was no retry.
        assertEquals(3, item.status);
        assertEquals(1, asked.size());
    }

    @Test
    public void aFailedQueryIsRetriedUnderTheBackupDomain() throws Exception {
        archive();
        // With no domains given, only alt-update.example is served, so the first query to
        // update-service.example gets a 404.
        serve();
        handle(query());

        assertTrue(server.requests.get(0).startsWith("demorcn.update-service.example /chksdkupdate.php"));
        // getbk.php answers on any host, here the backup lookup host, with alt-update.example.
        assertTrue(server.requests.get(1).startsWith("cn.backup-service.example /getbk.php"));
        assertTrue(server.requests.get(2).startsWith("demorcn.alt-update.example /chksdkupdate.php"));
        // The domain is stored exactly as getbk.php sent it in sn and ln.
        assertEquals(".alt-update.example/", PreferencesHelper.getString(context, "lebian_module_base", "sDomain", null));
        assertEquals(250404, base("newmain"));
    }

    @Test
    public void onTheVmModulesAreCopiedFromTheMainSdk() {
        Intent vm = new Intent(context, BaseService.class);
        // "from" 4 with sdkVersion 250403 is the start that StartTest sees on the VM.
        vm.putExtra("from", 4);
        vm.putExtra("sdkVersion", 250403);
        handle(vm);
        String newver = sdkDir + "newver/new/";
        assertTrue(new File(newver + "main/lbsdk.jar").exists());
        assertTrue(new File(newver + "must/lbmust.jar").exists());
        assertTrue(new File(newver + "ui/lbui.jar").exists());
        // v2newui takes the version the request sent.
        assertEquals(250403, base("v2newui"));

        // After a fresh SdkManager extracts the asset jars again, the same request starts
        // RescueService with vm set.
        SdkManager.newInstance(context, true).extractAssetJars();
        handle(vm);
        Intent bg = shadowOf(context).getNextStartedService();
        assertEquals("RescueService", bg.getStringExtra("target"));
        assertTrue(bg.getBooleanExtra("vm", false));
    }
}
