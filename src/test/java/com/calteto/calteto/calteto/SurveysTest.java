/*
 * Robolectric test of the board of requests. One number posts fifteen requests through ws(), and
 * the other opens Ads and reaches the board through drawer entry 1. The test then checks the
 * board's order and balloon colours, sending, the delete and call entries of the long-press menu,
 * and how rows get marked read. Robolectric shadows give the test the started intents, popup menus
 * and background resources that it asserts on.
 */
package com.calteto.calteto.calteto;

import static com.calteto.calteto.calteto.AdsTest.*;
import static com.calteto.calteto.calteto.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashSet;
import java.util.Set;

/** The board of requests, reached from the Ads drawer. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    /**
     * The message TextView inside the list row at that position, as row() returns it.
     */
    private static TextView text(Surveys s, int position) {
        return (TextView) row(s, position).findViewById(R.id.msg_text_textview);
    }

    private static int balloon(Surveys s, int position) {
        // Robolectric records the resource id a drawable was inflated from, so the row background
        // can be compared with R.drawable ids: orange for another's request, blue for one's own.
        return shadowOf(text(s, position).getBackground()).getCreatedFromResId();
    }

    private static PopupMenu longPress(Surveys s, int position) {
        // Calls the list's long-click listener directly, passing position as both position and id.
        // The test can only get the menu back if that listener shows a PopupMenu, which
        // Robolectric records as the latest one.
        list(s).getOnItemLongClickListener().onItemLongClick(list(s), row(s, position), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void boardSendsDeletesCallsAndMarksAllReadOnPull() throws Exception {
        startServer();
        String[] n = ceos(2);
        useNumber(n[1]);
        for (int i = 1; i <= 15; i++)
            assertEquals(1, ws().newMessageWithText("Request " + i));
        Ads ads = openAds(n[0]);
        ListView drawer = openDrawer(ads);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        Surveys board = open(shadowOf(ads).getNextStartedActivity());
        assertEquals(3, openDrawer(board).getAdapter().getCount());
        waitFor("the requests", () -> list(board).getCount() == 15);
        // Rows run oldest first, so the first request posted is at row 0.
        assertEquals("Request 1", text(board, 0).getText().toString());
        assertEquals(R.drawable.survey_balloon_orange, balloon(board, 0));

        // blank text is not sent; a request is sent trimmed, the field cleared, and it comes last (newest)
        EditText field = (EditText) board.findViewById(R.id.message_editText);
        field.setText("   ");
        board.findViewById(R.id.send_message_button).performClick();
        // Spaces alone are not sent, and the field keeps them.
        assertEquals("   ", field.getText().toString());
        field.setText(" Need a van ");
        board.findViewById(R.id.send_message_button).performClick();
        waitFor("the sent request", () -> list(board).getCount() == 16);
        assertEquals("", field.getText().toString());
        // A row shows the trimmed text, a newline, and the sender's number.
        assertEquals("Need a van\n" + n[0], text(board, 15).getText().toString());
        assertEquals(R.drawable.survey_balloon_blue, balloon(board, 15));

        // own: delete, no call; another's: call, no delete
        PopupMenu own = longPress(board, 15);
        assertFalse(own.getMenu().findItem(R.id.call_survey_sender).isVisible());
        shadowOf(own).getOnMenuItemClickListener().onMenuItemClick(own.getMenu().findItem(R.id.delete_survey));
        waitFor("the deletion", () -> list(board).getCount() == 15);
        PopupMenu other = longPress(board, 0);
        assertFalse(other.getMenu().findItem(R.id.delete_survey).isVisible());
        shadowOf(other).getOnMenuItemClickListener().onMenuItemClick(other.getMenu().findItem(R.id.call_survey_sender));
        Intent call = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:" + n[1], call.getAction() + " " + call.getDataString());
        // The server counts the call on the first message.
        waitFor("the call counted", () -> ws().getMessages().getJSONObject(0).getInt("calls") == 1);
        // a device with no phone app: nothing starts, and the screen stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(other).getOnMenuItemClickListener().onMenuItemClick(other.getMenu().findItem(R.id.call_survey_sender));
        assertNull(shadowOf(board).getNextStartedActivity());

        // rows are read as they come into view; a pull marks every one read
        Set<String> all = new HashSet<>();
        JSONArray messages = ws().getMessages();
        for (int i = 0; i < messages.length(); i++)
            all.add(messages.getJSONObject(i).getString("id"));
        // Only rows that have come into view are marked so far, so the read set cannot yet hold
        // every id.
        assertNotEquals(all, prefs().getStringSet("AlreadyReadMsgs", null));
        pull(board);
        waitFor("all read", () -> all.equals(prefs().getStringSet("AlreadyReadMsgs", null)));
    }
}
