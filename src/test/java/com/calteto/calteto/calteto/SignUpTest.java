/*
 * Drives the sign-up screens under Robolectric against the stub server: picking a country and a
 * number in YourPhone, entering the SMS code in YourCode, and filling NewUser as a CEO or an
 * agent. enterCode asks the server for a code through WebService and then types the code the stub
 * recorded into YourCode. newUser verifies a number first and then opens NewUser. countries reads
 * the names a picker's adapter shows, and first searches a dialog's views for the list and the
 * search field. Dialog messages are read against the dialog taken just before the action, so that
 * only new dialogs count.
 */
package com.calteto.calteto.calteto;

import static com.calteto.calteto.calteto.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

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
import java.util.Map;

import stubserver.StubServer;

/** Signing up: YourPhone, YourCode and NewUser against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    @Test
    public void phoneNumberPicksCountryAndAsksForCodesUntilTooMany() {
        startServer();
        ActivityController<YourPhone> controller = Robolectric.buildActivity(YourPhone.class).create();
        final YourPhone screen = controller.get();
        // The operator code must be set after create() but before start(), since the test then
        // waits for the country and prefix the screen derives from it.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("22201");
        controller.start().postCreate(null).resume().visible();
        final Button country = (Button) screen.findViewById(R.id.buttonCountry);
        final EditText prefix = (EditText) screen.findViewById(R.id.prefixEditText);
        EditText number = (EditText) screen.findViewById(R.id.numberEditText);
        waitFor("the network's country", () -> country.getText().toString().equals("Italy"));
        assertEquals("+39", prefix.getText().toString());

        country.performClick();
        ListView list = first(latestDialog().getWindow().getDecorView(), ListView.class);
        // The picker lists all eight countries, sorted by name.
        assertEquals(Arrays.asList("France", "Germany", "Italy", "San Marino", "Spain", "Switzerland",
                "United Kingdom", "United States"), countries(list.getAdapter()));
        first(latestDialog().getWindow().getDecorView(), EditText.class).setText("S");
        // Typing "S" in the search field narrows the same adapter to three names.
        assertEquals(Arrays.asList("San Marino", "Spain", "Switzerland"), countries(list.getAdapter()));
        // Position 1 of the filtered list is Spain, which also sets the prefix to +34.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Spain", country.getText().toString());
        assertEquals("+34", prefix.getText().toString());
        // the picker opened again is unfiltered
        country.performClick();
        list = first(latestDialog().getWindow().getDecorView(), ListView.class);
        // Position 4 is Spain only in the full list (France, Germany, Italy, San Marino, Spain),
        // so Spain staying picked shows the filter was cleared.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        assertEquals("Spain", country.getText().toString());

        String local = newNumber().substring(3);
        number.requestFocus();
        number.setText(local);
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(YourCode.class.getName(), nextStarted(screen).getComponent().getClassName());
        // Done stores the prefix and the local number together as "PhoneNumber", and the stub has
        // sent a code to that full number.
        assertEquals("+34" + local, prefs().getString("PhoneNumber", ""));
        assertNotNull(StubServer.lastSmsCode("+34" + local));

        // Without the "+" nothing is sent: the next two requests still get a code, the fourth is refused
        prefix.setText("34");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        prefix.setText("+34");
        for (int i = 0; i < 2; i++) {
            shadowOf(screen).clickMenuItem(R.id.action_done);
            assertEquals(YourCode.class.getName(), nextStarted(screen).getComponent().getClassName());
        }
        // The three requests that got through count against the number, so the fourth brings the
        // yp_attempts dialog and starts no screen.
        AlertDialog before = latestDialog();
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(screen.getString(R.string.yp_attempts), nextDialogMessage(before));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void smsCodeRoutesByAccount() {
        String fresh = newNumber(), ceo = newNumber(), blocked = newNumber();
        // The list is the set of numbers the server treats as blacklisted, as the yc_blacklist
        // check below shows. It holds only the third number.
        StubServer.start(PORT, 3600000, Arrays.asList(blocked));

        YourCode screen = enterCode(fresh, false);
        AlertDialog before = latestDialog();
        EditText code = (EditText) screen.findViewById(R.id.codeEditText);
        // enterCode typed the right code without sending it, so the field holds that code.
        String right = code.getText().toString();
        // Plus one, wrapped to four digits, makes a code that is surely wrong: "9999" becomes
        // "0000".
        code.setText(String.format("%04d", (Integer.parseInt(right) + 1) % 10000));
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(screen.getString(R.string.yc_wrong), nextDialogMessage(before));
        // A wrong code clears the field as well as showing the dialog.
        assertEquals("", code.getText().toString());
        code.setText(right);
        shadowOf(screen).clickMenuItem(R.id.action_done);
        // The same number with the right code goes on to NewUser, because it has no account yet.
        assertEquals(NewUser.class.getName(), nextStarted(screen).getComponent().getClassName());

        registerCeo(ceo, "IT" + ceo.substring(3));
        screen = enterCode(ceo, true);
        // A number already registered as a CEO goes to Launcher instead.
        assertEquals(Launcher.class.getName(), nextStarted(screen).getComponent().getClassName());

        before = latestDialog();
        screen = enterCode(blocked, true);
        assertEquals(screen.getString(R.string.yc_blacklist), nextDialogMessage(before));
    }

    @Test
    public void ceoRegistersWithCountryAndValidEmail() {
        startServer();
        String vat = "IT" + newNumber().substring(3);
        NewUser screen = newUser(newNumber());
        fill(screen, R.id.VatNumberEditText, vat);
        fill(screen, R.id.companyNameEditText, "Auto Rossi");
        fill(screen, R.id.addressEditText, "Via Roma 1");
        fill(screen, R.id.cityEditText, "Milano");
        fill(screen, R.id.CapEditText, "20100");
        // The address has no dot after the "@", which the email check refuses once Done is tapped.
        fill(screen, R.id.emailEditText, "info@autorossi");
        EditText countryText = (EditText) screen.findViewById(R.id.countryEditText);
        countryText.performClick();
        final ListView search = first(latestDialog().getWindow().getDecorView(), ListView.class);
        // The countries load in the background, so the test waits until the list is filled and
        // sorted, with France first.
        waitFor("the sorted countries", () -> search.getCount() > 0 && countries(search.getAdapter()).get(0).equals("France"));
        first(latestDialog().getWindow().getDecorView(), EditText.class).setText("sp");
        search.performItemClick(search.getAdapter().getView(0, null, search), 0, 0);
        // The tag holds the country code, here "ES" for Spain, the first match for "sp".
        assertEquals("ES", countryText.getTag());
        // the picker opened again is unfiltered
        countryText.performClick();
        ListView list = first(latestDialog().getWindow().getDecorView(), ListView.class);
        // The position is looked up by name, so the test does not depend on how many countries the
        // server returns.
        int italy = countries(list.getAdapter()).indexOf("Italy");
        list.performItemClick(list.getAdapter().getView(italy, null, list), italy, italy);
        assertEquals("Italy", countryText.getText().toString());
        assertEquals("IT", countryText.getTag());

        // The country picked last enables Done, which a tap then sends
        AlertDialog before = latestDialog();
        screen.findViewById(R.id.action_done).performClick();
        // With every field filled and a country picked, Done is tapped and the screen shows the
        // email error.
        assertEquals(screen.getString(R.string.nu_error_email), nextDialogMessage(before));
        fill(screen, R.id.emailEditText, "info@autorossi.online");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(Validation.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void takenVatIsRefusedAndAgentJoinsWithVatOnly() {
        startServer();
        String vat = "IT" + newNumber().substring(3);
        registerCeo(newNumber(), vat);

        NewUser screen = newUser(newNumber());
        // Every other CEO field gets "x", so the VAT is the only reason for the refusal.
        for (int id : new int[]{R.id.companyNameEditText, R.id.addressEditText, R.id.cityEditText, R.id.CapEditText})
            fill(screen, id, "x");
        fill(screen, R.id.VatNumberEditText, vat);
        fill(screen, R.id.emailEditText, "second@example.com");
        AlertDialog before = latestDialog();
        shadowOf(screen).clickMenuItem(R.id.action_done);
        // The VAT already has a CEO, so the CEO form is refused with nu_error_vat.
        assertEquals(screen.getString(R.string.nu_error_vat), nextDialogMessage(before));

        // a 20-character VAT restored on a new create
        ActivityController<NewUser> restored = Robolectric.buildActivity(NewUser.class).setup();
        fill(restored.get(), R.id.VatNumberEditText, "IT123456789012345678");
        restored.recreate();
        assertEquals("IT123456789012345678", ((EditText) restored.get().findViewById(R.id.VatNumberEditText)).getText().toString());

        // No email check and an empty country code for the agent form
        screen = newUser(newNumber());
        screen.findViewById(R.id.AgentRadioButton).performClick();
        // Choosing Agent unchecks CEO, so the form is sent as an agent.
        assertEquals(false, ((RadioButton) screen.findViewById(R.id.CeoRadioButton)).isChecked());
        fill(screen, R.id.VatNumberEditText, vat);
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(Validation.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    /** Asks for a code for the number as YourPhone does, opens YourCode, types the code and, if done, sends it. */
    private static YourCode enterCode(String number, boolean done) {
        useNumber(number);
        // The code request is made through WebService, so the stub holds a code for this number
        // before YourCode opens.
        ws().checkMobile("it");
        YourCode screen = open(new Intent(RuntimeEnvironment.getApplication(), YourCode.class));
        // The condition is already true. The call is kept for the menu its label names, which
        // clickMenuItem below relies on.
        waitFor("the menu", () -> true);
        ((EditText) screen.findViewById(R.id.codeEditText)).setText(StubServer.lastSmsCode(number));
        if (done)
            shadowOf(screen).clickMenuItem(R.id.action_done);
        return screen;
    }

    private static NewUser newUser(String number) {
        // The number is verified first, so NewUser opens as it would after a correct code.
        verify(number);
        NewUser screen = open(new Intent(RuntimeEnvironment.getApplication(), NewUser.class));
        waitFor("the menu", () -> true);
        return screen;
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static List<String> countries(ListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((Map<?, ?>) adapter.getItem(i)).get("country").toString());
        return names;
    }

    /**
     * Searches depth-first, the view itself first and then each child in order. It returns the
     * first view of the type, or null if there is none.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
