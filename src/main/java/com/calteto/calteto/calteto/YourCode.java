/*
 * Collects a four-character SMS code and uses it to verify the user, then routes by registration
 * status. A TextWatcher keeps the done menu item enabled only while the trimmed text is longer
 * than three characters, and hides the keyboard once four characters are typed. Selecting done
 * with exactly four characters sends the code to WebService in one background task. If the code is
 * accepted, a second background task checks registration and opens NewUser, opens Launcher or
 * shows a blacklist warning. The two requests are chained, so the registration check starts only
 * after the code check succeeds.
 */
package com.calteto.calteto.calteto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class YourCode extends ActionBarActivity implements TextWatcher {

    private EditText codeText;
    private Context thiscontext = this;
    private MenuItem doneItem;

    /**
     * Trims before measuring, so leading or trailing spaces do not count: " 123" gives 3 and stays
     * disabled, while "1234" gives 4 and enables the item.
     */
    private boolean buttonDoneEnabled() {
        boolean retvalue = false;

        if (codeText.getText().toString().trim().length() > 3) {
            retvalue = true;
        }
        return retvalue;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Compares the untrimmed length, so the keyboard hides as soon as the fourth character, a
        // space included, is typed.
        if (codeText.getText().length() == 4) {
            hideKeyboard();
        }
        // Text can change before onCreateOptionsMenu has assigned doneItem, hence the null check.
        if (doneItem != null) {
            doneItem.setEnabled(buttonDoneEnabled());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeText.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_code);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        codeText = (EditText) findViewById(R.id.codeEditText);
        codeText.addTextChangedListener(this);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right away, so the user can type the code without tapping
        // the field first.
        imm.showSoftInput(codeText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_your_code, menu);

        doneItem = menu.findItem(R.id.action_done);
        // Sets the initial state from the current text, since onTextChanged fires only on later
        // edits.
        doneItem.setEnabled(buttonDoneEnabled());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returns to the parent activity declared for this screen.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                // Needs exactly four raw characters; any other length falls through to break and
                // nothing is sent.
                if (codeText.getText().length() == 4) {
                    // Copied into a final local so the background task reads a fixed value even if
                    // the field changes while the request runs.
                    final String smscode = codeText.getText().toString();
                    new AsyncTask<Void, Void, Integer>() {

                        protected Integer doInBackground(Void... params) {
                            WebService ws = new WebService();
                            ws.Context(thiscontext);
                            // Runs on a worker thread; the -1, 0 and other results are handled in
                            // onPostExecute on the main thread.
                            return ws.checkSMSCodeWithSmsCode(smscode);
                        }

                        protected void onPostExecute(Integer result) {

                            if (result == -1) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                                alertDialog.setTitle(getResources().getString(R.string.warning));
                                alertDialog.setMessage(getResources().getString(R.string.network_error));
                                alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                                alertDialog.show();
                            } else if (result == 0) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                                alertDialog.setTitle(getResources().getString(R.string.error));
                                alertDialog.setMessage(getResources().getString(R.string.yc_wrong));
                                alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                                alertDialog.show();

                                // Clearing the field fires onTextChanged, which disables the done
                                // item until a new code is typed.
                                codeText.setText("");
                            } else {
                                //result=1 or 2 start launcher
                                //result=0 go to newuser
                                //result=3  black list

                                new AsyncTask<Void, Void, Integer>() {

                                    protected Integer doInBackground(Void... params) {
                                        WebService ws = new WebService();
                                        ws.Context(thiscontext);
                                        // Started only after the code was accepted, so the
                                        // registration check always follows a successful code
                                        // check.
                                        return ws.checkRegistration();
                                    }

                                    protected void onPostExecute(Integer result) {

                                        if (result == -1) {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                                            alertDialog.setTitle(getResources().getString(R.string.warning));
                                            alertDialog.setMessage(getResources().getString(R.string.network_error));
                                            alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                                            alertDialog.show();
                                        } else if (result == 0) {
                                            // 0 opens NewUser and finishes this screen, so Back
                                            // does not return to code entry.
                                            Intent newUserIntent = new Intent(thiscontext, NewUser.class);
                                            startActivity(newUserIntent);
                                            finish();
                                        } else if (result == 1 || result == 2) {
                                            Intent launcherIntent = new Intent(thiscontext, Launcher.class);
                                            startActivity(launcherIntent);
                                            finish();
                                        } else if (result == 3) {
                                            // 3 shows the yc_blacklist message and keeps this
                                            // screen open; results outside -1 to 3 do nothing.
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                                            alertDialog.setTitle(getResources().getString(R.string.warning));
                                            alertDialog.setMessage(getResources().getString(R.string.yc_blacklist));
                                            alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                                            alertDialog.show();
                                        }
                                    }
                                }.execute();
                            }
                        }
                    }.execute();
                }
                break;
        }
        return true;
    }
}
