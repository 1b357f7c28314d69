/*
 * Checks two forwarders, AssistService and ForwardActivity. Each takes an intent whose "method"
 * extra picks how its "param" intent is started: 1 as an activity, 2 as a service, 3 as a
 * broadcast. The results are read from the ShadowApplication queues of the test context.
 */
package com.galtenor.lbsdk.base;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrampolineTest extends SdkTestBase {

    private Intent forward(int method, Intent param) {
        Intent intent = new Intent();
        intent.putExtra("method", method);
        intent.putExtra("param", param);
        return intent;
    }

    /**
     * Compares actions only, using the oldest queued activity, the oldest queued service and the
     * first broadcast.
     */
    private void assertForwarded(ShadowApplication android, Intent activity, Intent service, Intent broadcast) {
        assertEquals(activity.getAction(), android.getNextStartedActivity().getAction());
        assertEquals(service.getAction(), android.getNextStartedService().getAction());
        assertEquals(broadcast.getAction(), android.getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void assistServiceStartsWhatItIsGiven() {
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a service context; the
        // ForwardActivity test leaves the flag off.
        Intent activity = new Intent("game.action.SHOW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Setting a package makes the service intent explicit, which Android requires for
        // startService since 5.0.
        Intent service = new Intent("game.action.SERVE").setPackage(context.getPackageName());
        Intent broadcast = new Intent("game.action.TELL");
        AssistService assist = Robolectric.buildService(AssistService.class).create().get();
        for (int method = 1; method <= 3; method++) {
            Intent param = method == 1 ? activity : method == 2 ? service : broadcast;
            // Each command is passed the method as its startId and must return START_NOT_STICKY.
            assertEquals(Service.START_NOT_STICKY, assist.onStartCommand(forward(method, param), 0, method));
        }
        assertForwarded(shadowOf(context), activity, service, broadcast);
        // The binder exposes the very service instance that created it.
        assertSame(assist, ((AssistService.ServiceBinder) assist.onBind(new Intent())).service);
    }

    @Test
    public void forwardActivityStartsWhatItIsGivenAndFinishes() {
        Intent activity = new Intent("game.action.SHOW");
        Intent service = new Intent("game.action.SERVE").setPackage(context.getPackageName());
        Intent broadcast = new Intent("game.action.TELL");
        for (int method = 1; method <= 3; method++) {
            Intent param = method == 1 ? activity : method == 2 ? service : broadcast;
            // setup() takes the activity through create, start and resume; each forward is a new
            // activity that must finish itself.
            Activity forward = Robolectric.buildActivity(ForwardActivity.class, forward(method, param)).setup().get();
            assertTrue(forward.isFinishing());
        }
        assertForwarded(shadowOf(context), activity, service, broadcast);
    }
}
