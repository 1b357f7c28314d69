/*
 * Starts the example app under Robolectric, builds a local update server that serves one archive,
 * and routes the SDK's plain HTTP traffic to that server through the proxy properties. It then
 * hands the service intent that LebianSdk.start recorded to a real BaseService. It waits for the
 * service to stop itself, then prints the SDK's files, stored versions and loader, and every
 * service and activity that BaseService started. Nothing is asserted, so the run only fails if a
 * step throws.
 */
package com.galtenor.example;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.lbsdk.base.BaseService;
import com.galtenor.lbsdk.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots ExampleApp, then does Android's part, which Robolectric only records: the service intent
 * that the SDK started is handed to BaseService, which asks the update server's stand-in, and what
 * happened is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication android = shadowOf(app);
        // Runs whatever the SDK posted to the main thread during Application.onCreate, so its
        // started service is recorded before the run reads the queue.
        shadowOf(Looper.getMainLooper()).idle();

        // the update server's stand-in, offering a newer lbsdk module, and the SDK pointed at it
        File archives = Files.createTempDirectory("updates").toFile();
        // The archive holds a single entry, lbsdk.jar, copied byte for byte from the app's own
        // assets.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(archives, "main-250404-1.zip")));
        zip.putNextEntry(new ZipEntry("lbsdk.jar"));
        InputStream jar = app.getAssets().open("lbsdk.jar");
        zip.write(jar.readAllBytes());
        jar.close();
        zip.close();
        // The port is read back through getPort below, not fixed here, so the proxy settings must
        // come after construction.
        UpdateServer server = new UpdateServer(0, archives, "alt-update.example", "update-service.example");
        // Java's HttpURLConnection sends plain http requests to this proxy, so the SDK's requests
        // to its own host names reach the local server without any DNS. This must be set before
        // BaseService runs.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        // This is the first intent in Robolectric's record of started services, which is the one
        // LebianSdk.start sent.
        Intent started = android.getNextStartedService();
        System.out.println("SDK started " + started.getComponent().getClassName()
                + " from=" + started.getIntExtra("from", 0)
                + " startForground=" + started.getBooleanExtra("startForground", false));
        // Flags 0 and start id 1 stand in for the platform's start call, which Robolectric only
        // records.
        ServiceController<BaseService> service = Robolectric.buildService(BaseService.class, started)
                .create().startCommand(0, 1);
        // The work runs off the main thread, so the loop polls every 100 ms until the service
        // stops itself or 120 seconds pass. A timeout is not an error; the run goes on and prints
        // whatever state it finds.
        long deadline = System.currentTimeMillis() + 120000L;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100L);
        }
        // Runs any work the service posted back to the main thread before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        File sdkDir = new File(app.getApplicationInfo().dataDir, ".lebiansdk");
        String[] files = sdkDir.list();
        // Sorted so that the printed list does not depend on the file system's order.
        Arrays.sort(files);
        System.out.println("SDK dir " + sdkDir + ": " + Arrays.toString(files));
        String[] pending = new File(sdkDir, "new/main").list();
        // Arrays.toString prints "null" when new/main does not exist.
        System.out.println("downloaded and unpacked into new/main: " + Arrays.toString(pending));
        // A TreeMap orders the stored version keys, so the output is stable from one run to the
        // next.
        System.out.println("versions " + new TreeMap<String, String>(
                PreferencesHelper.getAll(app, PreferencesHelper.MODULE_BASE)));
        System.out.println("MUST_CL " + LebianSdk.MUST_CL);
        // The first recorded service was already taken above, so this loop drains only the
        // services BaseService started.
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            System.out.println("BaseService started service " + intent + " target="
                    + intent.getStringExtra("target") + " extras=" + new TreeSet<String>(intent.getExtras().keySet()));
        }
        for (Intent intent; (intent = android.getNextStartedActivity()) != null; ) {
            System.out.println("BaseService started activity " + intent.getAction()
                    + " mergeErrType=" + intent.getIntExtra("mergeErrType", 0)
                    + " errContent=" + intent.getStringExtra("errContent"));
        }
        server.stop();
    }
}
