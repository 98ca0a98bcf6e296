/*
 * Checks that the Surveys board, when the app comes back from the background, reloads its list
 * once and sends UpdateAdsDataSource and then UpdateAgentsDataSource as local broadcasts. A pause
 * and resume with no stop does neither. One CEO posts messages on the stub server between steps,
 * and the list's row count shows whether a reload ran.
 */
package com.calteto.calteto.calteto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Through MyLifecycleHandler: the board reloads and tells the others on return. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReturnTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }

    @Test
    public void boardReloadsOnceWhenTheAppReturnsFromTheBackground() throws Exception {
        AppTestSupport.startServer();
        String me = AppTestSupport.newNumber();
        // substring(3) drops the +39 prefix that newNumber adds, so the VAT is IT followed by the
        // remaining digits.
        AppTestSupport.registerCeo(me, "IT" + me.substring(3));
        AppTestSupport.ws().newMessageWithText("First");
        // Actions are kept in the order they arrive, so the check below also tests their order.
        final List<String> told = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        };
        // One receiver is registered for both actions.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("UpdateAdsDataSource"));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("UpdateAgentsDataSource"));

        ActivityController<Surveys> board = Robolectric.buildActivity(Surveys.class).setup();
        final ListView list = (ListView) board.get().findViewById(R.id.surveys_listView);
        waitForRows(list, 1);
        // Pausing and stopping the only started screen makes MyLifecycleHandler report the app as
        // not visible.
        board.pause().stop();
        assertFalse(MyLifecycleHandler.isApplicationVisible());
        AppTestSupport.ws().newMessageWithText("Second");
        // Restart and resume count as a return from the background, so the list reloads and picks
        // up the second message.
        board.restart().resume();
        waitForRows(list, 2);
        assertEquals(Arrays.asList("UpdateAdsDataSource", "UpdateAgentsDataSource"), told);

        AppTestSupport.ws().newMessageWithText("Third");
        // A pause and resume with no stop is not a return from the background, so the third
        // message must not appear.
        board.pause().resume();
        // Leaves time for a reload to finish if one ran, so the unchanged counts mean none did.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, told.size());
    }

    private static void waitForRows(final ListView list, final int rows) {
        AppTestSupport.waitFor(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }
}
