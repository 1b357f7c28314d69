/*
 * Follows a broadcast or intent from BGReceiver through BaseService to the BGService it forwards
 * to. The test reads each hop from Robolectric's queue of started services and handles it with
 * SdkTestBase.handle, which stands for the step Android would take. init runs first, so the SDK's
 * modules are in place before any forwarding.
 */
package com.galtenor.lbsdk.base;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.galtenor.lbsdk.preferences.PreferencesHelper;
import com.galtenor.lbsdk.util.SdkGate;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForwardingTest extends SdkTestBase {

    @Before
    public void installSdk() {
        SdkManager.getInstance(context).init();
    }

    /**
     * Takes the oldest recorded service start, or null when none is left, so a null means nothing
     * was forwarded.
     */
    private Intent nextService() {
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void broadcastReachesBaseServiceThenBGService() {
        Intent event = new Intent("android.intent.action.USER_PRESENT");
        new BGReceiver().onReceive(context, event);
        Intent toBase = nextService();
        assertEquals(BaseService.class.getName(), toBase.getComponent().getClassName());
        assertEquals(2, toBase.getIntExtra("from", 0));

        handle(toBase);
        Intent toBg = nextService();
        assertEquals(SdkManager.BGSERVICE_CLASS_NAME, toBg.getComponent().getClassName());
        assertEquals("ReceiverService", toBg.getStringExtra("target"));
        assertEquals(event.getAction(), ((Intent) toBg.getParcelableExtra("intent")).getAction());
    }

    @Test
    public void connectivityChangeWaitsThreeSecondsThenChecksOncePerInterval() {
        new BGReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(nextService());
        shadowOf(context.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent toBase = nextService();
        assertEquals(2, toBase.getIntExtra("from", 0));

        // the update check itself is spaced by chksdk_interval
        PreferencesHelper.putLong(context, "lebian_module_base", "last_chksdk", System.currentTimeMillis());
        handle(toBase);
        Intent toBg = nextService();
        assertEquals("com.galtenor.open.action.gameverchk", toBg.getAction());
        assertTrue(toBg.getBooleanExtra("checkPeriod", false));
        handle(toBase);
        assertNull(nextService());
    }

    @Test
    public void blockedOrDisabledSdkDropsBroadcasts() {
        SdkGate.blocked = true;
        new BGReceiver().onReceive(context, new Intent("android.intent.action.USER_PRESENT"));
        assertNull(nextService());
        SdkGate.blocked = false;
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "USE_LEBIAN", false);
        new BGReceiver().onReceive(context, new Intent("android.intent.action.USER_PRESENT"));
        assertNull(nextService());
    }

    @Test
    public void crashReportAndWakeupGoToTheirBGServiceTargets() {
        handle(new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT"));
        assertEquals("CrashReportService", nextService().getStringExtra("target"));

        Intent wakeup = new Intent("com.galtenor.lbsdk.action.BaseService");
        wakeup.putExtra("reason", "wakeup");
        handle(wakeup);
        assertEquals("StartQueryService", nextService().getStringExtra("target"));

        handle(new Intent("com.galtenor.lbsdk.action.BaseService"));
        Intent plain = nextService();
        assertEquals(SdkManager.BGSERVICE_CLASS_NAME, plain.getComponent().getClassName());
        assertFalse(plain.hasExtra("target"));
    }
}
