/*
 * Registers a new user through a form that switches between a full CEO form and a VAT-only agent
 * form. onCreate binds the fields, makes the activity their focus and text listener, and loads
 * countries in the background into a shared, name-sorted list that a picker dialog reads. Every
 * text change, radio click or country pick re-runs buttonDoneEnabled to toggle the done menu item,
 * which exists only once onCreateOptionsMenu has run. Selecting a menu item checks the email for
 * the CEO form, then sends the trimmed fields and the picked country code to WebService and routes
 * on the returned code.
 */
package com.calteto.calteto.calteto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUser extends ActionBarActivity implements View.OnFocusChangeListener, TextWatcher {
    /**
     * Holds the activity itself, so anonymous listeners and tasks can pass it wherever a Context
     * is needed.
     */
    private Context thiscontext = this;
    private RadioButton ceoRB;
    private RadioButton agentRB;
    private EditText vatText;
    private EditText companyText;
    private EditText addressText;
    private EditText cityText;
    private EditText zipText;
    private EditText countryText;
    private EditText emailText;
    /**
     * Set in onCreateOptionsMenu; until then it is null, which is why onTextChanged and
     * onRadioButtonClicked check it before use.
     */
    private MenuItem doneItem;
    /**
     * The field that currently has focus, set on focus gain and cleared to null on focus loss;
     * onTextChanged and hideKeyboard do nothing while it is null.
     */
    private EditText activeEditText;
    /**
     * Each row is a map with "country" holding the display name and "cod" holding the code; both
     * lists and adapters use that same shape.
     */
    private List<Map<String, String>> countriesList = null;
    private SimpleAdapter allCountries = null;
    /**
     * Null for a fresh picker, empty after the search box is cleared, otherwise the prefix
     * matches; picker clicks read it only when it is non-empty.
     */
    private List<Map<String, String>> filteredCountriesList = null;
    private SimpleAdapter filteredCountries = null;

    private boolean isEmailValid() {
        boolean retvalue = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = emailText.getText().toString().trim();

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) { retvalue = true; }

        return retvalue;
    }

    /**
     * For the CEO form all seven trimmed fields must be non-empty; otherwise only VAT counts.
     * Whitespace-only text counts as empty, so an agent with " 12 " is enabled but a CEO with a
     * blank email is not.
     */
    private boolean buttonDoneEnabled() {
       boolean retvalue = false;

       if (ceoRB.isChecked()) {
           if (vatText.getText().toString().trim().length() > 0
           && companyText.getText().toString().trim().length() > 0
           && addressText.getText().toString().trim().length() > 0
           && cityText.getText().toString().trim().length() > 0
           && zipText.getText().toString().trim().length() > 0
           && countryText.getText().toString().trim().length() > 0
           && emailText.getText().toString().trim().length() > 0) {
              retvalue = true;
           }
       } else {
           if (vatText.getText().toString().trim().length() > 0) {
              retvalue = true;
           }
       }

       return retvalue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);

        // find ui fields
        ceoRB = (RadioButton) findViewById(R.id.CeoRadioButton);
        agentRB = (RadioButton) findViewById(R.id.AgentRadioButton);
        vatText = (EditText) findViewById (R.id.VatNumberEditText);
        companyText = (EditText) findViewById (R.id.companyNameEditText);
        addressText = (EditText) findViewById (R.id.addressEditText);
        cityText = (EditText) findViewById (R.id.cityEditText);
        zipText = (EditText) findViewById (R.id.CapEditText);
        countryText = (EditText) findViewById (R.id.countryEditText);
        emailText = (EditText) findViewById(R.id.emailEditText);

        // attach in and out events
        vatText.setOnFocusChangeListener(this);
        companyText.setOnFocusChangeListener(this);
        addressText.setOnFocusChangeListener(this);
        cityText.setOnFocusChangeListener(this);
        zipText.setOnFocusChangeListener(this);
        countryText.setOnFocusChangeListener(this);
        emailText.setOnFocusChangeListener(this);

        // enable auto hide of the keyboard and enable picture of the icon
        vatText.addTextChangedListener(this);
        companyText.addTextChangedListener(this);
        addressText.addTextChangedListener(this);
        cityText.addTextChangedListener(this);
        zipText.addTextChangedListener(this);
        emailText.addTextChangedListener(this);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        // Keeps the keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // fill the countries list
        countriesList  = new ArrayList<Map<String, String>>();
        // The adapter wraps countriesList directly. The background task reads into a list of its
        // own, whose rows join countriesList on the main thread and appear after
        // notifyDataSetChanged.
        final List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();
        allCountries = new SimpleAdapter(thiscontext, countriesList,
                        android.R.layout.simple_list_item_1,
                        new String[] { "country" },
                        new int[] { android.R.id.text1 });

        // doInBackground runs off the main thread and touches only the local list; onPostExecute
        // runs on the main thread, where the shared list and adapter may be changed.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                WebService ws = new WebService();
                JSONArray result = ws.getCountries();
                // A null result leaves the list empty, which the post step reports as a network
                // error.
                if (result != null) {
                    for (int i=0; i < result.length(); i++) {
                        try {
                            // A row that is not an object or lacks a key throws JSONException and
                            // is skipped; the other rows still load.
                            JSONObject jsonObject = result.getJSONObject(i);
                            String cc = jsonObject.getString("cod");
                            // A locale with an empty language and the code as its country gives
                            // the name in the device language; when Java has no name for the code
                            // it returns the code itself, which the next test detects.
                            Locale loc = new Locale("", cc);
                            String countryName = loc.getDisplayCountry();
                            if (countryName.equals(cc)) {
                                //country code not found, use English name
                                countryName = jsonObject.getString("englishName");
                            }
                            // now add the country
                            HashMap<String, String> countryItem = new HashMap<String, String>();
                            countryItem.put("country", countryName);
                            countryItem.put("cod", cc);
                            loaded.add(countryItem);

                        }
                        catch (JSONException e) { }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result){
                countriesList.addAll(loaded);
                // Zero rows after the merge means nothing loaded, whether from a null result or
                // every row failing; the dialog's OK button returns to Launcher and finishes this
                // screen.
                if (allCountries.getCount() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(thiscontext, Launcher.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    alertDialog.show();
                }
                else
                {
                    // String.compareTo orders by character code and is case-sensitive, so "Åland"
                    // sorts after "Zambia".
                    Collections.sort(countriesList, new Comparator<Map<String, String>>(){
                        @Override
                        public int compare(Map<String, String> o1, Map<String, String> o2) {
                            return (o1.get("country")).compareTo( o2.get("country") );
                        }
                    });

                    // Called after the sort so the list redraws the rows in sorted order.
                    allCountries.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    public void onCountryClick(View v) {
        // Opens the same picker that focusing the country field opens.
        showCountries();
    }

    /**
     * Builds a new dialog on each call, with a search box above a list that starts on the shared
     * full-list adapter.
     */
    private void showCountries() {
        final ListView countryListView = new ListView(thiscontext);
        final EditText editText = new EditText(thiscontext);
        // A new picker starts unfiltered, whatever an earlier one's search left.
        filteredCountriesList = null;
        countryListView.setAdapter(allCountries);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setPadding(20, 20, 20, 20);
        editText.setHint(getResources().getString(R.string.search));

        AlertDialog.Builder builder = new AlertDialog.Builder(thiscontext);
        builder.setTitle(getResources().getString(R.string.country_list));

        LinearLayout layout = new LinearLayout(thiscontext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(countryListView);
        builder.setView(layout);

        final Dialog dialog = builder.create();

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // An empty box restores the full adapter and sets the filtered list to empty rather
            // than null, so clicks index the full list. Otherwise the filtered list is rebuilt
            // from scratch on each change with a case-insensitive prefix match on the trimmed
            // query: " ge" matches "Germany" and "Georgia" but not "Niger".
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().length() == 0) {
                    filteredCountriesList = new ArrayList<Map<String, String>>();
                    countryListView.setAdapter(allCountries);
                }
                else {
                    filteredCountriesList = new ArrayList<Map<String, String>>();
                    // A new adapter is made for each query because it wraps the list object just
                    // created.
                    filteredCountries = new SimpleAdapter(thiscontext, filteredCountriesList,
                            android.R.layout.simple_list_item_1,
                            new String[] { "country" },
                            new int[] { android.R.id.text1 });

                    // Matches are copied into new maps, so the full list's rows are never shared
                    // with the filtered list.
                    for (Map<String, String> map: countriesList) {
                        String country = null;
                        String countryCode = null;
                        for (Map.Entry<String, String> mapEntry: map.entrySet()) {
                            if (mapEntry.getKey() == "country") {country = mapEntry.getValue();}
                            if (mapEntry.getKey() == "cod") {countryCode = mapEntry.getValue();}
                        }
                        // Rows missing either the name or the code are left out of the results.
                        if (country != null && countryCode != null) {
                            if (country.toLowerCase().startsWith(editText.getText().toString().toLowerCase().trim()))
                            {
                                HashMap<String, String> countryItem = new HashMap<String, String>();
                                countryItem.put("country", country);
                                countryItem.put("cod", countryCode);
                                filteredCountriesList.add(countryItem);
                            }
                        }
                    }

                    // Puts matches in the same name order as the full list.
                    Collections.sort(filteredCountriesList, new Comparator<Map<String, String>>(){
                        @Override
                        public int compare(Map<String, String> o1, Map<String, String> o2) {
                            return (o1.get("country")).compareTo( o2.get("country") );
                        }
                    });
                    countryListView.setAdapter(filteredCountries);
                    filteredCountries.notifyDataSetChanged();
                }
            }
        });

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Map<String, String> map;
                String country;
                String countryCode;
                // The position indexes whichever list is shown: the filtered one while it has
                // matches, otherwise the full one. With no matches the list is empty and cannot be
                // clicked.
                if (filteredCountriesList != null && !filteredCountriesList.isEmpty()) {
                    map = filteredCountriesList.get(position);
                } else {
                    map = countriesList.get(position);
                }
                country = map.get("country");
                countryCode = map.get("cod");
                countryText.setText(country);
                // The code goes in the tag, which the registration request sends in place of the
                // visible name.
                countryText.setTag(countryCode);
                // Needed here because the country field has no text watcher.
                doneItem.setEnabled(buttonDoneEnabled());
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Focusing any field but country clears its text, which fires onTextChanged and can disable
      // the done item. Focusing country hides the keyboard and opens the picker.
      if(hasFocus){
         activeEditText= (EditText)v;
         if (activeEditText.equals(countryText)) {
             hideKeyboard();
             showCountries();
         } else {
             activeEditText.setText("");
         }
      }
      else {
         // setText fires onTextChanged while activeEditText still points at this field, so the
         // trimmed text refreshes the done item before the reference is cleared.
         activeEditText.setText(activeEditText.getText().toString().trim());
         activeEditText = null;
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires for every watched field. Reaching exactly the listed length (20 for VAT, 50 for
        // company and address, 30 for city, 10 for zip, 40 for email) in the focused field hides
        // the keyboard. Because the test is equality, it triggers once when that length is
        // reached, not again on longer text. Text set while no field has focus, such as the saved
        // text restored on a new create, hides nothing.
        if (activeEditText == null) {
        } else if (vatText.getText().length() == 20 && activeEditText.equals(vatText)) {
            hideKeyboard();
        } else if (companyText.getText().length() == 50 && activeEditText.equals(companyText)) {
            hideKeyboard();
        } else if (addressText.getText().length() == 50 && activeEditText.equals(addressText)) {
            hideKeyboard();
        } else if (cityText.getText().length() == 30 && activeEditText.equals(cityText)) {
            hideKeyboard();
        } else if (zipText.getText().length() == 10 && activeEditText.equals(zipText)) {
            hideKeyboard();
        } else if (emailText.getText().length() == 40 && activeEditText.equals(emailText)) {
            hideKeyboard();
        }

        // Text can change before the menu exists, so the item may still be null.
        if (doneItem != null) {
            doneItem.setEnabled(buttonDoneEnabled());
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) { }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_user, menu);
        // Stores the item so other handlers can toggle it, and sets its first state from the
        // fields as they stand.
        doneItem = menu.findItem(R.id.action_done);
        doneItem.setEnabled(buttonDoneEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The email check runs for any selected item when the CEO form, which shows the email
        // field, is checked. A failure shows a dialog and nothing is sent.
        if (ceoRB.isChecked() && !isEmailValid()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
            alertDialog.setTitle(getResources().getString(R.string.error));
            alertDialog.setMessage(getResources().getString(R.string.nu_error_email));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
            alertDialog.show();
        } else {
            new AsyncTask<Void,Void,Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // "1" marks the CEO form and "0" the agent form.
                    String ownerType = ceoRB.isChecked()?"1":"0";
                    WebService ws = new WebService();
                    ws.Context(thiscontext);
                    // Hidden fields are still sent with whatever text they hold; the country is
                    // sent as the code stored in the field's tag.
                    return ws.registerNewUserWithOwner(
                            ownerType,
                            vatText.getText().toString().trim(),
                            companyText.getText().toString().trim(),
                            addressText.getText().toString().trim(),
                            cityText.getText().toString().trim(),
                            zipText.getText().toString().trim(),
                            countryText.getTag().toString().trim(),
                            emailText.getText().toString().trim());
                }

                @Override
                protected void onPostExecute(Integer result){
                    // Codes: -1 is a network error, 0 a generic error, 1 success, 2 a VAT error;
                    // any other value shows nothing. On success finish() closes this screen, so
                    // Back does not return to the form.
                    if (result == -1) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                        alertDialog.setTitle(getResources().getString(R.string.warning));
                        alertDialog.setMessage(getResources().getString(R.string.network_error));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                        alertDialog.show();
                    } else if (result == 0) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                        alertDialog.setTitle(getResources().getString(R.string.error));
                        alertDialog.setMessage(getResources().getString(R.string.nu_error_generic));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                        alertDialog.show();
                    } else if (result == 1) {
                        Intent intent = new Intent(thiscontext, Validation.class);
                        startActivity(intent);
                        finish();
                    }
                    else if (result == 2) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                        alertDialog.setTitle(getResources().getString(R.string.error));
                        alertDialog.setMessage(getResources().getString(R.string.nu_error_vat));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                        alertDialog.show();
                    }
                }
            }.execute();
        }
        // Returns true for every item, so each selection counts as handled whatever path was
        // taken.
        return true;
    }

    /**
     * Needs the focused field's window token; with no focused field the keyboard is left as it is.
     */
    private void hideKeyboard() {
        if (activeEditText != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0);
        }
    }

    /**
     * Each button unchecks the other, so only one form is active, then the done item is
     * re-evaluated for that form's required fields.
     */
    public void onRadioButtonClicked(View view) {
        hideKeyboard();
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.CeoRadioButton:
                if (checked) {
                    agentRB.setChecked(false);
                    companyText.setVisibility(View.VISIBLE);
                    addressText.setVisibility(View.VISIBLE);
                    cityText.setVisibility(View.VISIBLE);
                    zipText.setVisibility(View.VISIBLE);
                    countryText.setVisibility(View.VISIBLE);
                    emailText.setVisibility(View.VISIBLE);
                } break;
            case R.id.AgentRadioButton:
                if (checked){
                    ceoRB.setChecked(false);
                    // INVISIBLE keeps the fields' space in the layout and leaves their text in
                    // place, so switching back to CEO shows what was typed.
                    companyText.setVisibility(View.INVISIBLE);
                    addressText.setVisibility(View.INVISIBLE);
                    cityText.setVisibility(View.INVISIBLE);
                    zipText.setVisibility(View.INVISIBLE);
                    countryText.setVisibility(View.INVISIBLE);
                    emailText.setVisibility(View.INVISIBLE);
                } break;
            }
        if (doneItem != null) {
            doneItem.setEnabled(buttonDoneEnabled());
        }
    }
}
