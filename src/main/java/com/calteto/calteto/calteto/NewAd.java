/*
 * Collects the details of a vehicle ad in a form, checks and formats them, and hands them to
 * UploadPhotos as a NewAdInfos. On create, three background tasks fill the vehicle-type, fuel and
 * make lists from WebService, and focusing one of those three fields opens a pick dialog over the
 * matching list. The activity listens to focus, editor actions and text changes. Focusing a
 * numeric field installs a range filter and blanks it, while losing focus or reaching a field's
 * length limit runs validateInput, and each change re-evaluates whether the Done item is enabled.
 * validateInput acts on activeEditText, which the focus handler sets, and detaches all field
 * listeners while it rewrites text. Done launches UploadPhotos with request code 100, and when
 * that returns OK this activity finishes with OK too.
 */
package com.calteto.calteto.calteto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAd extends ActionBarActivity implements View.OnFocusChangeListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Context for the background tasks, dialogs, adapters and list views; inside the anonymous
     * classes a plain this would name the inner object instead.
     */
    private Context thiscontext=this;

    /**
     * Accepts an edit only when the whole text it would leave parses as an int within min..max,
     * inclusive, whichever bound is larger. Deletions still go through: their replacement text is
     * already empty, and returning an empty string lets the deleted range go anyway. onFocusChange
     * installs it on each numeric field as that field gains focus, and the focus-loss path and
     * validateInput remove it again.
     */
    public class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Both bounds go through Integer.parseInt, so an empty or non-numeric bound throws
         * NumberFormatException here; the last-service km caller strips separators and checks for
         * empty km text before building one.
         */
        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate value is the text the edit would leave: the new characters put in
                // place of dest's dstart..dend. With range 1..12, "1" followed by "3" tests 13 and
                // is rejected, as is "2" typed before "1". A leading "0" tests 0 and is rejected
                // whenever min is 1.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // An empty result drops the typed characters, so text that does not parse at all is
            // refused the same way as an out-of-range number.
            return "";
        }

        private boolean isInRange(int min, int max, int value) {
            // Inclusive at both ends and indifferent to bound order: (1, 12, 12) and (12, 1, 12)
            // are both true, and (1, 12, 0) is false. With min equal to max only that one value
            // passes.
            return max > min ? value >= min && value <= max : value >= max && value <= min;
        }
    }

    private EditText vehicleEditText,fuelEditText,makeEditText,modelEditText,kmEditText;
    private EditText mmEditText,yyyyEditText,priceEditText,licencePlateEditText;
    private EditText lskmEditText,lsmmEditText,lsyyyyEditText,damagesEditText;
    private EditText notesEditText;
    private CheckBox vatFreeSwitch, serviceBookSwitch;
    private FrameLayout mainFrameLayout;
    private TextView mandatoryTextView;
    private MenuItem doneItem;

    /**
     * Field that currently has focus. It is set when a field gains focus and reset to null after
     * that field's focus-loss handling. validateInput does nothing while it is null, and
     * onTextChanged uses it to tell which field reached its limit. validateInput clears focus with
     * the focus listeners detached, so after a call from the editor action or the length limit,
     * this still names the last edited field until another field gains focus.
     */
    private EditText activeEditText;

    /**
     * Pick lists filled on the UI thread by the load tasks and read by SimpleAdapters: vehicleList
     * under "categoria", fuelList under "carburante", makeList under "makeName" and "makeId".
     */
    private ArrayList<Map<String, String>> vehicleList = new ArrayList<Map<String, String>>();
    private ArrayList<Map<String, String>> fuelList = new ArrayList<Map<String, String>>();
    private ArrayList<Map<String, String>> makeList = new ArrayList<Map<String, String>>();
    /**
     * Matches for the current search text in the make dialog. It is rebuilt on every keystroke and
     * emptied when the search box is cleared, and the make click handler decides from its
     * emptiness which list a row position refers to.
     */
    private ArrayList<Map<String, String>> filteredMakeList = new ArrayList<Map<String, String>>();

    /**
     * Returns true only when all eight mandatory fields (vehicle, make, model, fuel, km, month,
     * year, price) hold non-blank text. As a side effect it sets the Done icon, greyed when false.
     * It dereferences doneItem, so it may run only after onCreateOptionsMenu has set that field,
     * which is why the callers outside the menu methods check for null first.
     */
    private boolean buttonDoneEnabled() {
        boolean retvalue=false;

        if (vehicleEditText.getText().toString().trim().length()>0 && makeEditText.getText().toString().trim().length()>0 &&
                modelEditText.getText().toString().trim().length()>0 &&
                fuelEditText.getText().toString().trim().length()>0 && kmEditText.getText().toString().trim().length()>0 &&
                mmEditText.getText().toString().trim().length()>0 && yyyyEditText.getText().toString().trim().length()>0 &&
                priceEditText.getText().toString().trim().length()>0) {
            retvalue=true;
        }

        // A new drawable is fetched on each call and mutated before tinting, so the grey filter
        // stays on this instance and an enabled Done item gets the untinted icon.
        Drawable resIcon = getResources().getDrawable(R.drawable.ic_action_camera);
        if (!retvalue) {
            resIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        doneItem.setIcon(resIcon);

        return retvalue;
    }

    /**
     * Hides the soft keyboard through the window of whatever view holds focus; with nothing
     * focused it does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);

        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Lays a help picture over the whole form until the user has dismissed it twice, keeping the
     * dismiss count in shared preferences under imageName. Tapping the picture removes it, stores
     * the count plus one and lets the screen follow the sensor again.
     */
    private void addHelpView(final String imageName) {
        final SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);

        final int helpHitCount = sharedPref.getInt(imageName, 0);
        // A stored count of 0 or 1 shows the picture; once the second dismissal stores 2, it is
        // not shown again for this imageName.
        if (helpHitCount<2) {
            Drawable helpImage = null;
            // The country code, not the language, picks the picture: "it" selects the "_ita"
            // variant and every other country the "_eng" one.
            String currentLocale = getResources().getConfiguration().locale.getCountry().toLowerCase();
            switch (currentLocale) {
                case "it":
                    helpImage=getResources().getDrawable(getResources().getIdentifier(imageName + "_ita", "drawable", getPackageName()));
                    break;

                default :
                    helpImage=getResources().getDrawable(getResources().getIdentifier(imageName + "_eng", "drawable", getPackageName()));

            }
            if (helpImage!=null) {
                // keep the orientation fixed while the help overlay is shown
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                final View helpView = getLayoutInflater().inflate(R.layout.custom_help_layout, null);
                final ImageView helpScreenShot = (ImageView) helpView.findViewById(R.id.help_imageView);
                helpScreenShot.setImageDrawable(helpImage);
                helpView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mainFrameLayout.removeView(helpView);
                        // The two commits below leave the stored count at helpHitCount + 1,
                        // counting from the value read when the picture was added.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt(imageName, 0);
                        editor.commit();

                        editor = sharedPref.edit();
                        editor.putInt(imageName, helpHitCount+1);
                        editor.commit();

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                });
                // Added to the FrameLayout built in onCreate, so it draws above the inflated form.
                mainFrameLayout.addView(helpView);
            }
        }
    }

    /**
     * Request code 100 is the UploadPhotos launch from onOptionsItemSelected. Only an OK result
     * closes this form and passes OK on to its own caller; any other result leaves the form open
     * with its entries intact.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Back reports RESULT_CANCELED with an empty intent, the same as the home item in
     * onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The form is wrapped in a FrameLayout kept in mainFrameLayout so that addHelpView can
        // stack an overlay on top of it.
        mainFrameLayout = new FrameLayout(this);
        View mainView = getLayoutInflater().inflate(R.layout.activity_new_ad, null);
        mainFrameLayout.addView(mainView);
        setContentView(mainFrameLayout);

        vatFreeSwitch = (CheckBox) findViewById(R.id.vatfree_checkBox);
        serviceBookSwitch = (CheckBox) findViewById(R.id.servicebook_checkBox);
        // Each check box shows its label only while checked and no text when unchecked; toggling
        // also hides the keyboard.
        vatFreeSwitch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    vatFreeSwitch.setText(getResources().getString(R.string.na_vat_free));
                } else {
                    vatFreeSwitch.setText("");
                }
                NewAd.hideSoftKeyboard(NewAd.this);
            }
        });
        serviceBookSwitch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    serviceBookSwitch.setText(getResources().getString(R.string.na_service_book));
                } else {
                    serviceBookSwitch.setText("");
                }
                NewAd.hideSoftKeyboard(NewAd.this);
            }
        });

        vehicleEditText = (EditText) findViewById(R.id.vehicle_editText);
        fuelEditText = (EditText) findViewById(R.id.fuel_editText);
        makeEditText = (EditText) findViewById(R.id.make_editText);
        modelEditText = (EditText) findViewById(R.id.model_editText);
        kmEditText = (EditText) findViewById(R.id.km_editText);
        mmEditText = (EditText) findViewById(R.id.mm_editText);
        yyyyEditText = (EditText) findViewById(R.id.yyyy_editText);
        priceEditText = (EditText) findViewById(R.id.price_editText);
        licencePlateEditText = (EditText) findViewById(R.id.licenceplate_editText);
        lskmEditText =(EditText) findViewById(R.id.lskm_editText);
        lsmmEditText = (EditText) findViewById(R.id.lsmm_editText);
        lsyyyyEditText = (EditText) findViewById(R.id.lsyyyy_editText);
        damagesEditText = (EditText) findViewById(R.id.damages_editText);
        notesEditText = (EditText) findViewById(R.id.notes_editText);
        mandatoryTextView = (TextView) findViewById(R.id.mandatory_textView);

        // All fourteen fields report focus to onFocusChange, which tracks activeEditText and
        // drives validation.
        vehicleEditText.setOnFocusChangeListener(this);
        fuelEditText.setOnFocusChangeListener(this);
        makeEditText.setOnFocusChangeListener(this);
        modelEditText.setOnFocusChangeListener(this);
        kmEditText.setOnFocusChangeListener(this);
        mmEditText.setOnFocusChangeListener(this);
        yyyyEditText.setOnFocusChangeListener(this);
        priceEditText.setOnFocusChangeListener(this);
        licencePlateEditText.setOnFocusChangeListener(this);
        lskmEditText.setOnFocusChangeListener(this);
        lsmmEditText.setOnFocusChangeListener(this);
        lsyyyyEditText.setOnFocusChangeListener(this);
        damagesEditText.setOnFocusChangeListener(this);
        notesEditText.setOnFocusChangeListener(this);

        // Only the seven numeric fields send editor actions here, so the keyboard's Done runs
        // validateInput on them.
        kmEditText.setOnEditorActionListener(this);
        mmEditText.setOnEditorActionListener(this);
        yyyyEditText.setOnEditorActionListener(this);
        priceEditText.setOnEditorActionListener(this);
        lskmEditText.setOnEditorActionListener(this);
        lsmmEditText.setOnEditorActionListener(this);
        lsyyyyEditText.setOnEditorActionListener(this);

        // Text watchers go on the eleven typed fields. Vehicle, fuel and make are filled from
        // dialogs, whose pick handlers refresh the Done item themselves.
        modelEditText.addTextChangedListener(this);
        kmEditText.addTextChangedListener(this);
        mmEditText.addTextChangedListener(this);
        yyyyEditText.addTextChangedListener(this);
        priceEditText.addTextChangedListener(this);
        licencePlateEditText.addTextChangedListener(this);
        lskmEditText.addTextChangedListener(this);
        lsmmEditText.addTextChangedListener(this);
        lsyyyyEditText.addTextChangedListener(this);
        damagesEditText.addTextChangedListener(this);
        notesEditText.addTextChangedListener(this);

        // The three loads run concurrently and independently. Each failure shows its own warning,
        // so a network failure can raise up to three dialogs, and the OK button of any of them
        // finishes the activity.
        loadVehicles();
        loadFuels();
        loadMakes();
    }

    /**
     * Each array element is expected to be an object whose key is the make id and whose value is
     * the make name.
     */
    private void loadMakes() {
        new AsyncTask<Void,Void,JSONArray>()
        {
            @Override
            protected JSONArray doInBackground(Void... Params)
            {
                WebService ws=new WebService();
                ws.Context(thiscontext);
                return ws.getMakes();
            }

            @Override
            protected void onPostExecute(JSONArray result)
            {
                // A null result from the service counts as a network failure, and the warning's OK
                // button finishes the activity.
                if (result==null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish(); // close the activity
                        }
                    });
                    // Not on a screen the user has already left.
                    if (!isFinishing())
                        alertDialog.show();
                } else {
                    for(int i = 0; i < result.length(); i++) {
                        try {
                            // An element that is not an object is skipped by the catch below
                            // without any message.
                            JSONObject jsonObject = result.getJSONObject(i);
                            String makeId="";
                            String makeName="";
                            // Walks every key of the object. With several keys, the last one
                            // visited supplies both id and name. An object with no keys still
                            // yields an entry with empty id and name.
                            Iterator iter = jsonObject.keys();
                            while (iter.hasNext()) {
                                makeId = (String) iter.next();
                                try {
                                    Object value = jsonObject.get(makeId);
                                    makeName = value.toString();
                                } catch (JSONException e) {
                                }
                            }
                            HashMap<String,String> makeItem = new HashMap<String,String>();
                            // The service's catch-all make is shown under the localized "other"
                            // string, while its id is kept as sent.
                            if (makeName.equals("**Altro**")) { makeName = getResources().getString(R.string.other); }
                            makeItem.put("makeName",makeName.trim());
                            makeItem.put("makeId",makeId);
                            makeList.add(makeItem);
                        }
                        catch (JSONException e) {
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * The country code is read on the UI thread and captured as a final local for the background
     * call to getFuels.
     */
    private void loadFuels() {
        final String currentLocale;
        currentLocale = getResources().getConfiguration().locale.getCountry().toLowerCase();
        new AsyncTask<Void,Void,JSONArray>()
        {
            @Override
            protected JSONArray doInBackground(Void... Params)
            {
                WebService ws=new WebService();
                ws.Context(thiscontext);
                return ws.getFuels(currentLocale);
            }

            @Override
            protected void onPostExecute(JSONArray result)
            {
                if (result==null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish(); // close the activity
                        }
                    });
                    // Not on a screen the user has already left.
                    if (!isFinishing())
                        alertDialog.show();
                } else {
                    for(int i = 0; i < result.length(); i++) {
                        try {
                            JSONObject jsonObject = result.getJSONObject(i);
                            // Elements without a "carburante" string are skipped silently. The
                            // trimmed value is both the row text and what Done later sends as
                            // fueltype.
                            String fuelType = jsonObject.getString("carburante");
                            HashMap<String,String> fuelTypeItem = new HashMap<String,String>();
                            fuelTypeItem.put("carburante",fuelType.trim());
                            fuelList.add(fuelTypeItem);
                        }
                        catch (JSONException e) {
                        }
                    }
                }
            }
        }.execute();
    }

    private void loadVehicles() {
        final String currentLocale;
        // Same country code as the fuel request, captured for getVehicleTypes in the background.
        currentLocale = getResources().getConfiguration().locale.getCountry().toLowerCase();
        new AsyncTask<Void,Void,JSONArray>()
        {
            @Override
            protected JSONArray doInBackground(Void... Params)
            {
                WebService ws=new WebService();
                ws.Context(thiscontext);
                return ws.getVehicleTypes(currentLocale);
            }

            @Override
            protected void onPostExecute(JSONArray result)
            {
                if (result==null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish(); // close the activity
                        }
                    });
                    // Not on a screen the user has already left.
                    if (!isFinishing())
                        alertDialog.show();
                } else {
                    for(int i = 0; i < result.length(); i++) {
                        try {
                            JSONObject jsonObject = result.getJSONObject(i);
                            // Elements without a "categoria" string are skipped. The trimmed text
                            // is what Done later sends as vehicletype.
                            String vehicleType = jsonObject.getString("categoria");
                            HashMap<String,String> vehicleTypeItem = new HashMap<String,String>();
                            vehicleTypeItem.put("categoria",vehicleType.trim());
                            vehicleList.add(vehicleTypeItem);
                        }
                        catch (JSONException e) {
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Opens a list dialog over vehicleList. Picking a row writes its text into the vehicle field,
     * stores the row index as that field's tag, closes the dialog and refreshes Done.
     * onFocusChange also calls it when the vehicle field gains focus.
     */
    public void onVehicleClick(View v) {
        final ListView vehiclesListView = new ListView(thiscontext);
        final SimpleAdapter allVehicles = new SimpleAdapter(thiscontext, vehicleList,
                android.R.layout.simple_list_item_1, new String[] {"categoria"}, new int[] {android.R.id.text1});
        vehiclesListView.setAdapter(allVehicles);
        AlertDialog.Builder builder = new AlertDialog.Builder(thiscontext);
        builder.setTitle(getResources().getString(R.string.na_vehicle_types_list));
        LinearLayout layout = new LinearLayout(thiscontext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(vehiclesListView);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        vehiclesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // position indexes vehicleList directly, since this adapter always shows the
                // unfiltered list.
                String vehicleType = vehicleList.get(position).get("categoria");
                vehicleEditText.setText(vehicleType);
                vehicleEditText.setTag(position);
                dialog.cancel();
                if (doneItem!=null) {
                    doneItem.setEnabled(buttonDoneEnabled());
                }
            }
        });
        dialog.show();
    }

    /**
     * Same pattern as the vehicle dialog, plus a search box above the list. The make id, not the
     * row index, becomes the make field's tag, and onOptionsItemSelected sends that tag as
     * makerid.
     */
    public void onMakeClick(View v) {
        final ListView makesListView = new ListView(thiscontext);
        final EditText editText = new EditText(thiscontext);
        final SimpleAdapter allMakes = new SimpleAdapter(thiscontext, makeList,
                android.R.layout.simple_list_item_1, new String[] {"makeName"}, new int[] {android.R.id.text1}
        );
        makesListView.setAdapter(allMakes);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setPadding(20,20,20,20);
        editText.setHint(getResources().getString(R.string.search));
        AlertDialog.Builder builder = new AlertDialog.Builder(thiscontext);
        builder.setTitle(getResources().getString(R.string.na_makes_list));
        LinearLayout layout = new LinearLayout(thiscontext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(makesListView);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        // listens for when the text changes in the textbox, not when you finish the editing
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // Matching is a case-insensitive prefix test of the make name against the trimmed
            // search text, so "al" keeps "Alba" but not "Sala". Every keystroke builds a fresh
            // list and adapter. Clearing the box puts back the full adapter and an empty filtered
            // list.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().length() == 0) {
                    filteredMakeList = new ArrayList<Map<String, String>>();
                    makesListView.setAdapter(allMakes);
                } else {
                    filteredMakeList = new ArrayList<Map<String, String>>();
                    SimpleAdapter filteredMakes = new SimpleAdapter(thiscontext, filteredMakeList,
                            android.R.layout.simple_list_item_1, new String[] {"makeName"}, new int[] {android.R.id.text1});

                    Iterator iName = makeList.iterator();
                    while(iName.hasNext()) {
                        Map mapInfo = (Map) iName.next();
                        String makeName = null, makeId = null;
                        Set set = mapInfo.entrySet();
                        Iterator iterator = set.iterator();
                        while(iterator.hasNext()) {
                            Map.Entry me = (Map.Entry)iterator.next();
                            if (me.getKey()== "makeName") { makeName = me.getValue().toString();}
                            if (me.getKey()== "makeId") { makeId = me.getValue().toString();}
                        }
                        // Entries missing either key are left out of the results.
                        if (makeName != null && makeId != null)
                            if (makeName.toLowerCase().startsWith(editText.getText().toString().toLowerCase().trim())) {
                                HashMap<String,String> makeItem = new HashMap<String,String>();
                                makeItem.put("makeName",makeName);
                                makeItem.put("makeId",makeId);
                                filteredMakeList.add(makeItem);
                            }
                    }
                    makesListView.setAdapter(filteredMakes);
                    filteredMakes.notifyDataSetChanged();
                }
            }
        });
        makesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Map mapInfo;
                // position indexes whichever list is on screen. While a search has matches that is
                // filteredMakeList, and with the box empty it is makeList. A search with no
                // matches shows no rows to click.
                if (filteredMakeList==null || filteredMakeList.isEmpty()) {
                    mapInfo=makeList.get(position);
                } else {
                    mapInfo=filteredMakeList.get(position);
                }
                String makeId = (String) mapInfo.get("makeId");
                String makeName = (String) mapInfo.get("makeName");
                makeEditText.setText(makeName);
                makeEditText.setTag(makeId);
                dialog.cancel();
                if (doneItem!=null) {
                    doneItem.setEnabled(buttonDoneEnabled());
                }
            }
        });
        dialog.show();
    }

    /**
     * Fuel counterpart of onVehicleClick: the same list dialog over fuelList, with the row index
     * stored as the fuel field's tag.
     */
    public void onFuelClick(View v) {
        final ListView fuelsListView = new ListView(thiscontext);
        final SimpleAdapter allFuels = new SimpleAdapter(thiscontext, fuelList,
                android.R.layout.simple_list_item_1, new String[] {"carburante"}, new int[] {android.R.id.text1});
        fuelsListView.setAdapter(allFuels);
        AlertDialog.Builder builder = new AlertDialog.Builder(thiscontext);
        builder.setTitle(getResources().getString(R.string.na_fuel_types_list));
        LinearLayout layout = new LinearLayout(thiscontext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(fuelsListView);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        fuelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                String fuelType = fuelList.get(position).get("carburante");
                fuelEditText.setText(fuelType);
                fuelEditText.setTag(position);
                dialog.cancel();
                if (doneItem!=null) {
                    doneItem.setEnabled(buttonDoneEnabled());
                }
            }
        });
        dialog.show();
    }

    /**
     * Normalizes the focused field and cross-checks dependent fields. The year must be at least
     * 1900, km values are regrouped and ordered, months are zero-padded, the price is shown as a
     * euro amount, and the last-service date may not fall before the registration date. All field
     * listeners are detached first, because the setText calls here would otherwise re-enter
     * onFocusChange and onTextChanged, and onTextChanged can call back into this method at a
     * length limit.
     */
    private void validateInput() {
        if (activeEditText!=null) {
            vehicleEditText.setOnFocusChangeListener(null);
            fuelEditText.setOnFocusChangeListener(null);
            makeEditText.setOnFocusChangeListener(null);
            modelEditText.setOnFocusChangeListener(null);
            kmEditText.setOnFocusChangeListener(null);
            mmEditText.setOnFocusChangeListener(null);
            yyyyEditText.setOnFocusChangeListener(null);
            priceEditText.setOnFocusChangeListener(null);
            licencePlateEditText.setOnFocusChangeListener(null);
            lskmEditText.setOnFocusChangeListener(null);
            lsmmEditText.setOnFocusChangeListener(null);
            lsyyyyEditText.setOnFocusChangeListener(null);
            damagesEditText.setOnFocusChangeListener(null);
            notesEditText.setOnFocusChangeListener(null);

            // A range filter would also apply to the formatted text written below and refuse it,
            // since "1.234" does not parse as an int.
            activeEditText.setFilters(new InputFilter[0]);

            modelEditText.removeTextChangedListener(NewAd.this);
            kmEditText.removeTextChangedListener(NewAd.this);
            mmEditText.removeTextChangedListener(NewAd.this);
            yyyyEditText.removeTextChangedListener(NewAd.this);
            priceEditText.removeTextChangedListener(NewAd.this);
            licencePlateEditText.removeTextChangedListener(NewAd.this);
            lskmEditText.removeTextChangedListener(NewAd.this);
            lsmmEditText.removeTextChangedListener(NewAd.this);
            lsyyyyEditText.removeTextChangedListener(NewAd.this);
            damagesEditText.removeTextChangedListener(NewAd.this);
            notesEditText.removeTextChangedListener(NewAd.this);

            if (!yyyyEditText.getText().toString().equals("")) {
                // Only the registration year has this floor. Its focus filter allows any value
                // from 1, so "1850" gets through typing and is blanked here.
                if (Integer.parseInt(yyyyEditText.getText().toString()) < 1900) {
                    yyyyEditText.setText("");
                }
            }

            if (activeEditText.equals(kmEditText) || activeEditText.equals(lskmEditText)) {
                if (!activeEditText.getText().toString().equals("")) {
                    // Separators from an earlier pass are stripped and the number regrouped for
                    // the default locale, so 1234567 becomes "1,234,567" or "1.234.567". A
                    // last-service km above the km reading is then blanked, as with 60000 against
                    // 50000.
                    String curvalue = activeEditText.getText().toString().replaceAll("[^0-9]+", "");
                    activeEditText.setText(NumberFormat.getInstance().format(Integer.parseInt(curvalue)));
                    if (!kmEditText.getText().toString().equals("") && !lskmEditText.getText().toString().equals("")) {
                        if (Integer.parseInt(lskmEditText.getText().toString().replaceAll("[^0-9]+", "")) >
                                Integer.parseInt(kmEditText.getText().toString().replaceAll("[^0-9]+", ""))) {
                            lskmEditText.setText("");
                        }
                    }
                }
            }
            if (activeEditText.equals(mmEditText) || activeEditText.equals(lsmmEditText)) {
                if (!activeEditText.getText().toString().equals("")) {
                    // The month is padded to two digits, so 5 becomes "05". The padded text parses
                    // back to the same value, so repeated passes keep it.
                    activeEditText.setText(String.format("%02d", Integer.parseInt(activeEditText.getText().toString())));
                }
            }
            if (activeEditText.equals(priceEditText)) {
                if (!activeEditText.getText().toString().equals("")) {
                    // The first pass parses the typed digits, so 15000 becomes a euro amount with
                    // two decimals, 15.000,00, in Locale.ITALY. Later passes see the euro sign,
                    // strip everything but digits to get 1500000, and divide by 100 to get 15000
                    // back, so the text stays the same.
                    String curvalue = priceEditText.getText().toString();
                    if (curvalue.contains("€")) {
                        curvalue = curvalue.replaceAll("[^0-9]+", "");
                        curvalue = String.valueOf((Double.parseDouble(curvalue)/100));
                    }
                    priceEditText.setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(Double.parseDouble(curvalue)));
                }
            }
            // These checks run only when both registration month and year are filled. A
            // last-service month without its year is blanked, a year before the registration year
            // is blanked, and within the same year a month earlier than the registration month is
            // blanked: a last service of 01/2015 against 03/2015 loses its month.
            if (!mmEditText.getText().toString().equals("") && !yyyyEditText.getText().toString().equals(""))
            {
                if (!lsmmEditText.getText().toString().equals("") && lsyyyyEditText.getText().toString().equals("")) {
                    lsmmEditText.setText("");
                }
                if (!lsyyyyEditText.getText().toString().equals(""))
                {
                    if (Integer.parseInt(lsyyyyEditText.getText().toString()) <
                            Integer.parseInt(yyyyEditText.getText().toString())) {
                        lsyyyyEditText.setText("");
                    }
                    if (!lsmmEditText.getText().toString().equals(""))
                    {
                        if (yyyyEditText.getText().toString().equals(lsyyyyEditText.getText().toString())) {
                            if (Integer.parseInt(lsmmEditText.getText().toString()) <
                                    Integer.parseInt(mmEditText.getText().toString())) {
                                lsmmEditText.setText("");
                            }
                        }
                    }
                }
            }

            // Focus is cleared while the focus listeners are still detached, so onFocusChange does
            // not run and activeEditText keeps naming this field.
            View current = getCurrentFocus();
            if (current != null) current.clearFocus();

            modelEditText.addTextChangedListener(NewAd.this);
            kmEditText.addTextChangedListener(NewAd.this);
            mmEditText.addTextChangedListener(NewAd.this);
            yyyyEditText.addTextChangedListener(NewAd.this);
            priceEditText.addTextChangedListener(NewAd.this);
            licencePlateEditText.addTextChangedListener(NewAd.this);
            lskmEditText.addTextChangedListener(NewAd.this);
            lsmmEditText.addTextChangedListener(NewAd.this);
            lsyyyyEditText.addTextChangedListener(NewAd.this);
            damagesEditText.addTextChangedListener(NewAd.this);
            notesEditText.addTextChangedListener(NewAd.this);

            vehicleEditText.setOnFocusChangeListener(NewAd.this);
            fuelEditText.setOnFocusChangeListener(NewAd.this);
            makeEditText.setOnFocusChangeListener(NewAd.this);
            modelEditText.setOnFocusChangeListener(NewAd.this);
            kmEditText.setOnFocusChangeListener(NewAd.this);
            mmEditText.setOnFocusChangeListener(NewAd.this);
            yyyyEditText.setOnFocusChangeListener(NewAd.this);
            priceEditText.setOnFocusChangeListener(NewAd.this);
            licencePlateEditText.setOnFocusChangeListener(NewAd.this);
            lskmEditText.setOnFocusChangeListener(NewAd.this);
            lsmmEditText.setOnFocusChangeListener(NewAd.this);
            lsyyyyEditText.setOnFocusChangeListener(NewAd.this);
            damagesEditText.setOnFocusChangeListener(NewAd.this);
            notesEditText.setOnFocusChangeListener(NewAd.this);
        }
    }

    /**
     * The help overlay is attempted on every resume, and addHelpView itself stops showing it once
     * it has been dismissed twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        addHelpView("help_03");
    }

    /**
     * Returns true for every action, so the keyboard's other actions are consumed here too; only
     * Done validates.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId==EditorInfo.IME_ACTION_DONE) {
            validateInput();
            NewAd.hideSoftKeyboard(NewAd.this);
        }
        return true;
    }

    /**
     * On gaining focus the field becomes activeEditText. Numeric fields get their range filter:
     * km, price and last-service km up to 9999999, months 1 to 12, years up to the current year.
     * Numeric fields are also blanked, so the user types a fresh value the filter can check.
     * Focusing km clears last-service km, and focusing registration month or year clears the
     * last-service date, since validateInput compares them against these. On losing focus the text
     * is trimmed, filters are dropped, validateInput runs and activeEditText is reset.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activeEditText = (EditText) v;

            if (activeEditText.equals(kmEditText)) {
                kmEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "9999999")});
                lskmEditText.setText("");
            }
            if (activeEditText.equals(mmEditText)) {
                lsyyyyEditText.setText("");
                lsmmEditText.setText("");
                mmEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "12")});
            }
            if (activeEditText.equals(yyyyEditText)) {
                lsyyyyEditText.setText("");
                lsmmEditText.setText("");
                yyyyEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)))});
            }
            if (activeEditText.equals(priceEditText)) {
                priceEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "9999999")});
            }
            if (activeEditText.equals(lskmEditText)) {
                if (!kmEditText.getText().toString().equals("")) {
                    // The last-service km may not exceed the km reading. Group separators, of any
                    // locale, are removed first: "123.456" or "123,456" gives the bound 123456.
                    lskmEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", kmEditText.getText().toString().replaceAll("[^0-9]+", ""))});
                }
                else
                {
                    lskmEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "9999999")});
                }
            }
            if (activeEditText.equals(lsmmEditText)) {
                lsmmEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "12")});
            }
            if (activeEditText.equals(lsyyyyEditText)) {
                lsyyyyEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)))});
            }

            // The pick fields hide the keyboard and open their dialog instead of taking typed
            // text. Model, damages, notes and plate keep their text, and every other field is
            // blanked.
            if (activeEditText.equals(vehicleEditText)) {
                NewAd.hideSoftKeyboard(this);
                onVehicleClick(v);
            } else if (activeEditText.equals(fuelEditText)) {
                NewAd.hideSoftKeyboard(this);
                onFuelClick(v);
            } else if (activeEditText.equals(makeEditText)) {
                NewAd.hideSoftKeyboard(this);
                onMakeClick(v);
            } else if (!activeEditText.equals(modelEditText) && !activeEditText.equals(damagesEditText) &&
                    !activeEditText.equals(notesEditText) && !activeEditText.equals(licencePlateEditText)) {
                activeEditText.setText("");
            }
        } else {
            if (activeEditText.equals(lskmEditText)) {
                lskmEditText.setTextSize(12);
            }
            // Filters are dropped before validateInput so that its formatted text is not refused.
            // activeEditText must still be set here, because validateInput acts on it, and it is
            // nulled only afterwards.
            activeEditText.setText(activeEditText.getText().toString().trim());
            activeEditText.setFilters(new InputFilter[]{});
            validateInput();
            activeEditText = null;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Last-service km uses text size 12 while empty and 18 once it holds text, recomputed on
        // any watched field's change.
        if (lskmEditText.getText().toString().equals("")) {
            lskmEditText.setTextSize(12);
        } else {
            lskmEditText.setTextSize(18);
        }
        // Each field completes automatically once it reaches its maximum length: validateInput
        // runs, focus is cleared and the keyboard is hidden. Model, damages and notes stop at 255,
        // km and price at 7, plate at 10, year at 4 and month at 2. Text set while no field is
        // being edited, such as the saved text restored on a new create, completes nothing.
        if (activeEditText == null) {
        } else if (modelEditText.getText().length()>=255 && activeEditText.equals(modelEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (kmEditText.getText().length()>=7 && activeEditText.equals(kmEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (mmEditText.getText().length()>=2 && activeEditText.equals(mmEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (yyyyEditText.getText().length()>=4 && activeEditText.equals(yyyyEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (priceEditText.getText().length()>=7 && activeEditText.equals(priceEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (licencePlateEditText.getText().length()>=10 && activeEditText.equals(licencePlateEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (lskmEditText.getText().length()>=7 && activeEditText.equals(lskmEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (lsmmEditText.getText().length()>=2 && activeEditText.equals(lsmmEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (lsyyyyEditText.getText().length()>=4 && activeEditText.equals(lsyyyyEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (damagesEditText.getText().length()>=255 && activeEditText.equals(damagesEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        } else if (notesEditText.getText().length()>=255 && activeEditText.equals(notesEditText)) {
            validateInput();
            NewAd.hideSoftKeyboard(this);
        }
        // Done is refreshed after every change to a watched field. Before the menu exists doneItem
        // is null and the refresh is skipped; onCreateOptionsMenu sets the state once the menu is
        // built.
        if (doneItem!=null) {
            doneItem.setEnabled(buttonDoneEnabled());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_ad, menu);

        // doneItem is kept for the refreshes elsewhere, and its starting state reflects whatever
        // the fields already hold.
        doneItem = menu.findItem(R.id.action_done);
        doneItem.setEnabled(buttonDoneEnabled());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Bundle dataBundle;

        // Every item first validates the focused field and hides the keyboard. Home cancels like
        // Back, and any other item is treated as Done.
        validateInput();
        NewAd.hideSoftKeyboard(NewAd.this);

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                break;
            default:
                // validateInput may have blanked a year below 1900, which Done needs.
                doneItem.setEnabled(buttonDoneEnabled());
                // A disabled Done does nothing, so the parses below run only with the mandatory
                // fields non-blank.
                if (!doneItem.isEnabled())
                    break;
                NewAdInfos infos = new NewAdInfos();

                // The make field's tag is the make id that the make dialog stores together with
                // the name.
                infos.makerid=makeEditText.getTag().toString();
                infos.model=modelEditText.getText().toString().trim();
                // Group separators are stripped, so "1.234.567" is sent as 1234567.
                infos.km=kmEditText.getText().toString().replaceAll("[^0-9]+", "");
                // The month is parsed and reprinted to drop the padding, so "05" is sent as "5".
                infos.mm=Integer.toString(Integer.parseInt(mmEditText.getText().toString()));
                infos.yyyy=yyyyEditText.getText().toString();
                // chassis is always sent as an empty string.
                infos.chassis="";
                infos.plate=licencePlateEditText.getText().toString().trim();
                infos.vatfree=(vatFreeSwitch.isChecked()) ? "1" : "0";
                // After validateInput the price text carries two decimals, so all its digits
                // divided by 100 give whole euros: 15.000,00 gives 1500000 / 100 = 15000, and
                // integer division drops any cents, so 15.000,50 also gives 15000.
                infos.price=Integer.toString(Integer.parseInt(priceEditText.getText().toString().replaceAll("[^0-9]+", ""))/100);
                infos.damages=damagesEditText.getText().toString().trim();
                infos.note=notesEditText.getText().toString().trim();
                infos.servicebook=(serviceBookSwitch.isChecked()) ? "1" : "0";
                // The country code, the same one sent with the list requests, goes along as
                // language.
                infos.language = getResources().getConfiguration().locale.getCountry().toLowerCase();
                infos.fueltype = fuelEditText.getText().toString().trim();
                infos.vehicletype = vehicleEditText.getText().toString().trim();
                // Optional last-service values are sent as empty strings when blank. The month is
                // unpadded like the registration month, and the km is stripped of separators.
                if(!lsmmEditText.getText().toString().equals("")) {
                    infos.lastservicemm = Integer.toString(Integer.parseInt(lsmmEditText.getText().toString()));
                } else { infos.lastservicemm=""; }
                if(!lskmEditText.getText().toString().equals("")) {
                    infos.lastservicekm = lskmEditText.getText().toString().replaceAll("[^0-9]+", "");
                } else { infos.lastservicekm=""; }
                infos.lastserviceyyyy = lsyyyyEditText.getText().toString();

                dataBundle = new Bundle();
                // The form values travel to UploadPhotos under the key "NewAdInfos", and request
                // code 100 is what onActivityResult checks for.
                dataBundle.putSerializable("NewAdInfos", infos);
                intent = new Intent(thiscontext, UploadPhotos.class);
                intent.putExtras(dataBundle);
                startActivityForResult(intent,100);
        }
        return true;
    }
}
