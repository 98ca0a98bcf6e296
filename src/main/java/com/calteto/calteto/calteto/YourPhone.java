/*
 * Collects the user's phone number as a country prefix plus a local number, then saves it and
 * checks it through WebService. onCreate wires both fields and the country button to this
 * activity, and starts a background load of countries that fills the shared country list and
 * preselects a country from the network operator's MCC. The country button opens a searchable
 * dialog whose pick fills the button and the prefix field. Focus and text callbacks share
 * activeEditText to reset fields, close the keyboard and keep the Done item's enabled state
 * current. Choosing a menu item stores the number and opens YourCode when the check succeeds.
 */
package com.calteto.calteto.calteto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YourPhone extends ActionBarActivity implements View.OnFocusChangeListener, TextWatcher {

    /**
     * Country rows, each a map with keys country, prefix and mcc, filled and sorted by name once
     * the background load ends.
     */
    private List<Map<String, String>> countriesWithPrefixesList = null;
    private SimpleAdapter allCountries = null;
    /**
     * Null, or the rows matching the dialog's current search; the country click handler indexes
     * this list when it is non-empty and the full list otherwise.
     */
    private List<Map<String, String>> filteredCountriesWithPrefixesList = null;
    private SimpleAdapter filteredCountries = null;
    /**
     * Done action from the options menu; stays null until onCreateOptionsMenu runs, so callers
     * check it first.
     */
    private MenuItem doneItem;
    private EditText prefixText;
    private EditText numberText;
    private Button countryButton;
    /**
     * Field that currently has focus, or null when neither has; the keyboard helpers and
     * onTextChanged act only on it.
     */
    private EditText activeEditText;
    private Context thiscontext = this;

    /**
     * Done is enabled when the trimmed prefix has at least two characters and the trimmed number
     * at least five, e.g. "+1" with "55512" passes while "+" alone does not.
     */
    private boolean buttonDoneEnabled (){
        boolean retvalue = false;
        if (prefixText.getText().toString().trim().length() > 1 && numberText.getText().toString().trim().length() > 4) {
            retvalue = true;
        }
        return retvalue;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus resets the field: the prefix restarts as "+" with the cursor after it, and
        // the number is emptied. Each setText also fires onTextChanged, which refreshes the Done
        // item.
        if (hasFocus) {
            activeEditText = (EditText) v;
            if (activeEditText.equals(prefixText)) {
                activeEditText.setText("+");
                activeEditText.setSelection(activeEditText.getText().length());
            } else {
                activeEditText.setText("");
            }
            showKeyboard();

        } else {
            // On losing focus, surrounding spaces are trimmed before the field is forgotten, so
            // later text changes count as unfocused.
            activeEditText.setText(activeEditText.getText().toString().trim());
            activeEditText = null;
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The keyboard closes once a field reaches its expected length: 5 characters for the
        // prefix (for example "+1234") and 10 for the number. Text set while no field has focus,
        // such as a picked country's prefix, closes nothing.
        if (activeEditText == null) {
        } else if ((prefixText.getText().length() == 5) && activeEditText.equals(prefixText)) {
            hideKeyboard();
        } else if ((numberText.getText().length() == 10) && activeEditText.equals(numberText)) {
            hideKeyboard();
        }
        // Runs on every edit of either field; the Done item only exists after the menu is created.
        if (doneItem != null) {
            doneItem.setEnabled(buttonDoneEnabled());
        }
    }

    private void hideKeyboard() {
        if (activeEditText != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        if (activeEditText != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED is used because the window is set to start with the keyboard always
            // hidden.
            imm.showSoftInput(activeEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_phone);
        prefixText = (EditText) findViewById(R.id.prefixEditText);
        numberText = (EditText) findViewById(R.id.numberEditText);
        countryButton = (Button) findViewById(R.id.buttonCountry);

        // The activity itself listens to both fields and tells them apart through activeEditText.
        prefixText.setOnFocusChangeListener(this);
        numberText.setOnFocusChangeListener(this);
        prefixText.addTextChangedListener(this);
        numberText.addTextChangedListener(this);
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog with a search box above a list is built on each click; the list
                // starts on the full country adapter.
                final ListView countryListView = new ListView(thiscontext);
                final Dialog dialog;
                final EditText editText = new EditText(thiscontext);
                // Clicks follow the full list until this dialog's own search.
                filteredCountriesWithPrefixesList = null;
                countryListView.setAdapter(allCountries);
                editText.setMaxLines(1);
                editText.setSingleLine(true);
                editText.setPadding(20,20,20,20);
                editText.setHint(getResources().getString(R.string.search));

                AlertDialog.Builder builder = new AlertDialog.Builder(thiscontext);
                builder.setTitle(getResources().getString(R.string.country_list));
                LinearLayout layout = new LinearLayout(thiscontext);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(editText);
                layout.addView(countryListView);
                builder.setView(layout);

                dialog = builder.create();

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Clearing the search shows the full list again and leaves an empty
                        // filtered list, which sends clicks back to the full list.
                        if (editText.getText().length() == 0) {
                            filteredCountriesWithPrefixesList = new ArrayList<>();
                            countryListView.setAdapter(allCountries);
                        } else {

                            // Each keystroke builds a fresh filtered list and adapter, keeping
                            // rows whose name starts with the trimmed search text, ignoring case;
                            // typing "ger" keeps "Germany" but not "Algeria".
                            filteredCountriesWithPrefixesList = new ArrayList<>();
                            filteredCountries = new SimpleAdapter(thiscontext, filteredCountriesWithPrefixesList, android.R.layout.simple_list_item_2, new String[]{"country", "prefix"}, new int[]{android.R.id.text1, android.R.id.text2});

                            for (Map<String, String> map : countriesWithPrefixesList) {
                                String country = null;
                                String prefix = null;
                                HashMap<String, String> countryItem;

                                for (Map.Entry<String, String> mapEntry : map.entrySet()) {
                                    if (mapEntry.getKey() == "country") {
                                        country = mapEntry.getValue();
                                    }
                                    if (mapEntry.getKey() == "prefix") {
                                        prefix = mapEntry.getValue();
                                    }
                                }
                                if ((country != null) && (prefix != null)) {
                                    if (country.toLowerCase().startsWith(editText.getText().toString().toLowerCase().trim())) {
                                        countryItem = new HashMap();
                                        countryItem.put("country", country);
                                        countryItem.put("prefix", prefix);
                                        filteredCountriesWithPrefixesList.add(countryItem);
                                    }
                                }
                            }
                            // Matches are sorted by name with String.compareTo, the same order as
                            // the full list.
                            Collections.sort(filteredCountriesWithPrefixesList, new Comparator<Map<String, String>>() {
                                @Override
                                public int compare(Map<String, String> entry1, Map<String, String> entry2) {
                                    return (entry1.get("country").compareTo(entry2.get("country")));
                                }
                            });
                            countryListView.setAdapter(filteredCountries);
                            filteredCountries.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });

                countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        Map<String, String> map;
                        // The position is read against the list being shown: the filtered one
                        // while it has rows, else the full list.
                        if ((filteredCountriesWithPrefixesList != null) && (!filteredCountriesWithPrefixesList.isEmpty())) {
                            map = filteredCountriesWithPrefixesList.get(position);
                        } else {
                            map = countriesWithPrefixesList.get(position);
                        }

                        String  country = map.get("country");
                        String  prefix  = map.get("prefix");

                        // The chosen row fills the country button and the prefix field, then the
                        // dialog closes.
                        countryButton.setText(country);
                        prefixText.setText(prefix);
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        // allCountries is bound to this same list instance. The background task reads into a
        // list of its own, whose rows join it on the main thread and appear after
        // notifyDataSetChanged.
        countriesWithPrefixesList = new ArrayList<>();
        final List<Map<String, String>> loaded = new ArrayList<>();
        allCountries = new SimpleAdapter(thiscontext, countriesWithPrefixesList, android.R.layout.simple_list_item_2, new String[]{"country", "prefix"}, new int[]{android.R.id.text1, android.R.id.text2});

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                JSONArray result;
                String cc;
                String prefix;
                String mcc;

                // Runs off the main thread; a null result leaves the loaded list empty, which
                // onPostExecute reports as a network error.
                WebService ws = new WebService();
                result = ws.getCountries();
                if (result != null) {
                    for (int i = 0; i < result.length(); i++) {
                        try {
                            JSONObject jsonObject = result.getJSONObject(i);

                            // An entry lacking any of these keys throws JSONException and is
                            // skipped, so only complete rows are kept.
                            cc = jsonObject.getString("cod");
                            prefix = jsonObject.getString("phoneCode");
                            mcc = jsonObject.getString("mcc");
                            // getDisplayCountry gives the name in the device language; when it has
                            // none it returns the code itself, which the next test detects.
                            Locale loc = new Locale("", cc);
                            String countryName = loc.getDisplayCountry();
                            if (countryName.equals(cc)) {
                                // No localized name available; fall back to the English name
                                countryName = jsonObject.getString("englishName");
                            }
                            HashMap<String, String> countryItem = new HashMap();
                            countryItem.put("country", countryName);
                            countryItem.put("prefix", prefix);
                            countryItem.put("mcc", mcc);
                            loaded.add(countryItem);

                        } catch (JSONException je) {
                            // Skip malformed entries
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The rows join the displayed list here on the main thread.
                countriesWithPrefixesList.addAll(loaded);
                // No rows means the load failed or returned nothing; the warning's OK button
                // closes this activity.
                if (countriesWithPrefixesList.size() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);

                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    alertDialog.show();
                } else {
                    // Sorted by country name so the dialog list is alphabetical; compareTo is
                    // case-sensitive.
                    Collections.sort(countriesWithPrefixesList, new Comparator<Map<String, String>>() {
                        @Override
                        public int compare(Map<String, String> entry1, Map<String, String> entry2) {
                            return (entry1.get("country").compareTo(entry2.get("country")));
                        }
                    });
                    if (allCountries.getCount() == 0 ) {
                        Intent k = new Intent(thiscontext, Launcher.class);
                        startActivity(k);
                        finish();
                    } else {
                        // Tells the adapter that its bound list has gained rows.
                        allCountries.notifyDataSetChanged();
                        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // getNetworkOperator gives the MCC followed by the MNC, e.g. "310260"
                        // yields "310"; null or shorter values skip preselection.
                        String networkOperator = tel.getNetworkOperator();
                        if (networkOperator != null && networkOperator.length() >= 3) {
                            // The first three digits of the operator code are the MCC
                            String current_mcc = networkOperator.substring(0, 3);
                            // Every row whose mcc matches overwrites the prefix and country, so
                            // when several countries share an MCC the last one in name order
                            // remains. No field has focus here, so setting the prefix closes no
                            // keyboard.
                            for (Map<String, String> map : countriesWithPrefixesList) {
                                String country = null;
                                String prefix = null;
                                String mcc = null;

                                for (Map.Entry<String, String> mapEntry : map.entrySet()) {
                                    if (mapEntry.getKey() == "country") {
                                        country = mapEntry.getValue();
                                    }
                                    if (mapEntry.getKey() == "prefix") {
                                        prefix = mapEntry.getValue();
                                    }
                                    if (mapEntry.getKey() == "mcc") {
                                        mcc = mapEntry.getValue();
                                    }
                                }
                                if (mcc.equals(current_mcc)) {
                                    prefixText.setText(prefix);
                                    countryButton.setText(country);
                                }
                            }
                        }
                    }
                }
            }

        }.execute();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        this.setTitle(getResources().getString(R.string.yp_title));
        // The keyboard stays hidden when the screen opens; it appears only through showKeyboard
        // when a field gains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_your_phone, menu);
        // Kept so onTextChanged can toggle the item; its starting state reflects the current field
        // contents.
        doneItem = menu.findItem(R.id.action_done);
        doneItem.setEnabled(buttonDoneEnabled());
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item leads here; nothing happens unless the prefix has at least two characters
        // and starts with "+" and the number has at least five, both untrimmed in this check.
        if ((prefixText.getText().length() > 1) && (numberText.getText().length() > 4) && (prefixText.getText().toString().startsWith("+"))) {
            // The prefix and number are joined as entered, e.g. "+34" and "612345" give
            // "+34612345".
            final String phoneNumber = prefixText.getText().toString() + numberText.getText().toString();
            // Lowercased country code of the current configuration locale, passed to checkMobile.
            final String currentLocale = getResources().getConfiguration().locale.getCountry().toLowerCase();

            SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("PhoneNumber", phoneNumber);
            // commit writes synchronously, so the number is saved before the check starts.
            editor.commit();
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // The check runs off the main thread, and its result is handled in
                    // onPostExecute.
                    WebService ws = new WebService();
                    ws.Context(thiscontext);
                    return ws.checkMobile(currentLocale);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // A result of -1 shows a network warning and 0 an attempts error, both leaving
                    // the user on this screen; any other value opens YourCode.
                    if (result == -1) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);

                        alertDialog.setTitle(getResources().getString(R.string.warning));
                        alertDialog.setMessage(getResources().getString(R.string.network_error));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok),null);
                        alertDialog.show();
                    } else if (result == 0) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);

                        alertDialog.setTitle(getResources().getString(R.string.error));
                        alertDialog.setMessage(getResources().getString(R.string.yp_attempts));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok),null);
                        alertDialog.show();
                    } else {
                        Intent k = new Intent(thiscontext, YourCode.class);
                        startActivity(k);
                    }
                }
            }.execute();
        }
        // The item is always reported as handled, even when the checks above fail.
        return true;
    }
}
