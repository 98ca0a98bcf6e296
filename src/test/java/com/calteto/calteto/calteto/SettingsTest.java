/*
 * Drives the Settings screen under Robolectric against the stub server, once as an enabled agent
 * and once as a CEO. openSettings stores a real login result in Launcher.loginResult before
 * building the screen, so the screen is set up for that role. finishTasks then drains the
 * background loads the screen started. The agent test checks which sections exist, where the two
 * entries lead and that restarts and agent broadcasts do not fail. The CEO test checks that the
 * push boxes save to the server, that a tap enables or disables an agent, and that both actions
 * roll back behind a dialog when the server is down.
 */
package com.calteto.calteto.calteto;

import static com.calteto.calteto.calteto.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    /** Settings as Ads' drawer opens it, after Launcher stored the login's answer. */
    private static ActivityController<Settings> openSettings() {
        // This value must be in place before setup(), because the screen reads it while it is
        // created.
        Launcher.loginResult = ws().login();
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
        // Waits for the loads the screen started during setup, so the callers find the checkboxes
        // and the agents list filled.
        finishTasks();
        return screen;
    }

    /** The first agent's row as the list shows it. */
    private static View agentRow(ListView agents) {
        shadowOf(agents).populateItems();
        return agents.getChildAt(0);
    }

    private static CheckBox agentBox(ListView agents) {
        return (CheckBox) agentRow(agents).findViewById(R.id.agent_status_checkBox);
    }

    /** Runs the main looper until the AsyncTasks started so far have finished. */
    private static void finishTasks() {
        // A one-element array lets both the anonymous task and the waitFor lambda share a flag
        // through a final local.
        final boolean[] done = new boolean[1];
        // execute() runs tasks one at a time by default, so this empty task runs only after the
        // tasks queued earlier with execute(). Its onPostExecute is then posted behind theirs on
        // the main looper.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }

            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        waitFor("the screen's tasks", () -> done[0]);
    }

    /** An agent sees the version and the two entries, which open Tutorial and the accepted terms, and no push or agents, also on return from the background. */
    @Test
    public void agentSeesEntriesAndVersionOnly() throws Exception {
        startServer();
        String ceo = newNumber(), agent = newNumber();
        String vat = "IT" + ceo.substring(3);
        registerCeo(ceo, vat);
        registerAgent(agent, vat);
        useNumber(ceo);
        ws().setAgentStatus(agent, "1");
        useNumber(agent);
        ActivityController<Settings> controller = openSettings();
        Settings settings = controller.get();

        // Login code 2 is the enabled agent's, which decides the layout checked below.
        assertEquals(2, Launcher.loginResult);
        assertEquals("calteTo version 1.0 (36)", ((TextView) settings.findViewById(R.id.version_textView)).getText().toString());
        // The result is null rather than hidden: for an agent, the push and agents sections are
        // not in the view hierarchy.
        assertNull(settings.findViewById(R.id.push_layout));
        assertNull(settings.findViewById(R.id.agents_layout));

        ListView entries = (ListView) settings.findViewById(R.id.settings_listView1);
        shadowOf(entries).performItemClick(0);
        assertEquals(Tutorial.class.getName(), nextStarted(settings).getComponent().getClassName());
        shadowOf(entries).performItemClick(1);
        Intent terms = nextStarted(settings);
        // The terms intent carries the same url and version the server gives for an empty country
        // code.
        JSONObject info = ws().getTermsAndConditionsInfos("").getJSONObject(0);
        assertEquals(info.getString("url"), terms.getStringExtra("url"));
        assertEquals(info.getString("version"), terms.getStringExtra("version"));
        ActivityController<TermsAndConditions> tc = Robolectric.buildActivity(TermsAndConditions.class, terms).setup();
        // Opened from Settings, the terms screen shows no Agree button.
        assertEquals(View.INVISIBLE, tc.get().findViewById(R.id.eulaButton).getVisibility());
        tc.pause().stop().destroy();
        assertEquals(3, AdsTest.openDrawer(settings).getAdapter().getCount());
        // Back from the background, the screen reloads without touching the agents list it removed
        controller.pause().stop();
        controller.restart().resume();
        finishTasks();
        // nor when a CEO's sign-in comes after the screen, and its agents update
        useNumber(ceo);
        Launcher.loginResult = 1;
        // The action and the extra key share the name "UpdateAgentsDataSource", and the extra's
        // value is empty. The test passes as long as handling the broadcast throws nothing.
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("UpdateAgentsDataSource").putExtra("UpdateAgentsDataSource", ""));
        finishTasks();
        controller.pause().stop().destroy();
    }

    /** A CEO's push settings load and save, and roll back when saving fails; a tap enables or disables an agent. */
    @Test
    public void ceoSetsPushAndAgents() throws Exception {
        startServer();
        String ceo = newNumber(), agent = newNumber();
        String vat = "IT" + ceo.substring(3);
        registerCeo(ceo, vat);
        registerAgent(agent, vat);
        useNumber(ceo);
        // The first argument is the new-ads setting and the second the surveys setting, as the
        // pushLimitAdv check below confirms. They are set before the screen opens, so the boxes
        // must start unchecked and checked.
        ws().setPushStatus("0", "1");
        ActivityController<Settings> controller = openSettings();
        Settings settings = controller.get();

        final CheckBox ads = (CheckBox) settings.findViewById(R.id.push_new_ads_checkBox);
        final CheckBox surveys = (CheckBox) settings.findViewById(R.id.push_new_surveys_checkBox);
        final ListView agents = (ListView) settings.findViewById(R.id.agents_listView);
        assertFalse(ads.isChecked());
        assertTrue(surveys.isChecked());
        // The agent's row shows the agent's phone number as its name.
        assertEquals(agent, ((TextView) agentRow(agents).findViewById(R.id.agent_name_textView)).getText().toString());
        // The agent's box is unchecked because the agent is registered but not yet enabled.
        assertFalse(agentBox(agents).isChecked());

        ads.performClick();
        finishTasks();
        // A tap alone saves the setting: the server now holds "1" with no further step.
        assertEquals("1", ws().getPushStatus().getJSONObject(0).getString("pushLimitAdv"));

        shadowOf(agents).performItemClick(0);
        // The box changes only after the server call returns, so the test waits for it rather than
        // asserting at once.
        waitFor("agent enabled", () -> agentBox(agents).isChecked());
        // The login codes confirm the change on the server: 2 once enabled and 4 once disabled.
        // Each time, the test switches back to the CEO before the next tap.
        useNumber(agent);
        assertEquals(2, ws().login());
        useNumber(ceo);
        shadowOf(agents).performItemClick(0);
        waitFor("agent disabled", () -> !agentBox(agents).isChecked());
        useNumber(agent);
        assertEquals(4, ws().login());
        useNumber(ceo);

        // The dialog is taken before the failure so that nextDialogMessage can tell the new dialog
        // from older ones.
        AlertDialog before = latestDialog();
        StubServer.stop();
        surveys.performClick();
        assertEquals(settings.getString(R.string.push_problem), nextDialogMessage(before));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the surveys box returns to checked, the state before the failed save. The ads
        // box keeps the value it saved earlier.
        waitFor("rollback", () -> surveys.isChecked());
        assertTrue(ads.isChecked());
        AlertDialog pushDialog = latestDialog();
        shadowOf(agents).performItemClick(0);
        assertEquals(settings.getString(R.string.agents_problem), nextDialogMessage(pushDialog));
        // A failed agent tap leaves the box as it was, unchecked.
        assertFalse(agentBox(agents).isChecked());
        controller.pause().stop().destroy();
    }
}
