/*
 * Acts as the startup screen. Each onResume checks Google Play services and, if they are
 * available, starts GCM registration and then runs mainLoop on the UI thread about a second later.
 * mainLoop removes temp images, shows the tutorial or checks the terms version, and then logs in
 * and opens a screen chosen by the login code. Each network call runs in its own AsyncTask, and
 * the next step starts from onPostExecute, so the steps run in a fixed order. The results are kept
 * in public static fields.
 */
package com.calteto.calteto.calteto;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Launcher extends ActionBarActivity {

    /**
     * Passed to getErrorDialog in onResume and matched again in onActivityResult, so a cancelled
     * recovery dialog can be recognised.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;


    /**
     * Running totals that getBadgeCountersFromServer adds to; they start at 0 and are not reset
     * there.
     */
    public static int badgeAllAds = 0;
    public static int badgeMineAds = 0;
    public static int badgePurchasedAds = 0;
    public static int badgeSoldAds = 0;
    public static int badgeMessages = 0;
    /**
     * Filled from getMyVatNumber just before the Ads screen is opened.
     */
    public static String myVatNumber = "";
    /**
     * Stays -1 until the login task finishes, then holds the login code that mainLoop branched on.
     */
    public static int loginResult = -1;
    public static String myDeviceId = "";
    public static String myPhoneNumber = "";

    /**
     * Any exception from getBadgeCounters leaves wsResult null, so the totals stay unchanged.
     * Otherwise each array element's fields are parsed and added: two elements with adv "3" and
     * "2" raise badgeAllAds by 5.
     */
    public static void getBadgeCountersFromServer(Context context){
        WebService ws = new WebService();
        ws.Context(context);
        JSONArray wsResult = null;
        try {
            wsResult = ws.getBadgeCounters();
        }catch (Exception e){
        }
        if (wsResult != null) {
            for (int i = 0; i < wsResult.length(); i++)
                try {
                    JSONObject jsonObject = wsResult.getJSONObject(i);
                    badgeAllAds += Integer.parseInt(jsonObject.getString("adv"));
                    badgeMineAds += Integer.parseInt(jsonObject.getString("myAdv"));
                    badgeSoldAds += Integer.parseInt(jsonObject.getString("mySoldAdv"));
                    badgeMessages += Integer.parseInt(jsonObject.getString("msg"));
                } catch (JSONException e) {

                }
        }
    }

    /**
     * phoneNumber must not be null. An empty number returns "", and a null cursor or no match
     * returns the number itself, so callers always get something to display.
     */
    public static String getContactName(Context context, String phoneNumber) {
        if (phoneNumber.equals(""))
            return "";
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return phoneNumber;
        }
        String contactName = phoneNumber;
        // Only the first matching contact's name is used when several entries share the number.
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        return contactName;
    }

    /**
     * Set in onCreate, so it is already non-null when onResume and the AsyncTask callbacks use it.
     */
    private Context thiscontext;
    /**
     * Set true on a SUCCESS check and never set back to false here.
     */
    private boolean GooglePlayServiceAvailable = false;

    /**
     * The network registration runs off the UI thread. A new registration id is requested only
     * when getDevToken() is empty; otherwise the result is the stored token, and on IOException
     * it is "".
     */
    private void GCMRegister(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String regid = "";
                WebService ws = new WebService();
                ws.Context(Launcher.this);
                if (ws.getDevToken().equals("")) {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Launcher.this);
                        regid = gcm.register("YOUR_GCM_SENDER_ID");
                    } catch (IOException ex) {
                        Log.v("GCM registration fail:", ex.getMessage());
                    }
                } else {
                    regid = ws.getDevToken();
                }
                return regid;
            }
            @Override
            protected void onPostExecute(String result) {
                SharedPreferences sharedPref = thiscontext.getSharedPreferences("com.calteTo.calteTo.zaUserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("DevToken", "");
                editor.commit();

                editor = sharedPref.edit();
                editor.putString("DevToken", result);
                editor.commit();
            }
        }.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                // Cancelling the Play services recovery dialog closes the launcher; any other
                // result falls through to onResume, which checks again.
                if (resultCode == RESULT_CANCELED){
                    finish();
                }
                break;
        }
    }

    /**
     * Runs again on every onResume with Play services available, and again on each network-error
     * retry, so cleanup, the terms check and login repeat each time.
     */
    private void mainLoop(){
        //Elimino file in cache
        String createDirs = Environment.getExternalStorageDirectory().getAbsolutePath() + "/calteTo/Media/calteTo Images";
        // mkdirs makes sure the folder exists; list() can still return null if it is not a
        // readable directory, which the null check covers.
        new File(createDirs).mkdirs();
        String[] allFiles = new File(createDirs).list();
        if (allFiles != null) {
            for (String file : allFiles) {
                // Matches any name ending in "tmp", with or without a dot before it.
                if (file.endsWith("tmp")) {
                    new File(createDirs + "/" + file).delete();
                }
            }
        }
        final SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", MODE_PRIVATE);
        // Defaults to true, so the tutorial is shown until something stores false under
        // "Tutorial".
        boolean showTutorial = sharedPref.getBoolean("Tutorial", true);
        // Defaults to "", so on first use the local version differs from any non-empty remote
        // version and the terms screen opens.
        final String localTeCVersion = sharedPref.getString("TermsAndConditionsVer", "");
        // The country code in lower case, e.g. "US" becomes "us", sent to choose the terms for
        // that locale.
        final String currentLocale = getResources().getConfiguration().locale.getCountry().toLowerCase();
        if (showTutorial){
            Intent k = new Intent(thiscontext, Tutorial.class);
            k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(k);
        }else{
            new AsyncTask<Void, Void, JSONArray>() {
                @Override
                protected JSONArray doInBackground(Void... params) {
                    WebService ws = new WebService();
                    ws.Context(thiscontext);
                    return ws.getTermsAndConditionsInfos(currentLocale);
                }

                @Override
                protected void onPostExecute(JSONArray result) {
                    // A null result is treated as a network error; pressing OK reruns mainLoop,
                    // which tries again from the start.
                    if (result == null) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                        alertDialog.setTitle(getResources().getString(R.string.warning));
                        alertDialog.setMessage(getResources().getString(R.string.network_error));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mainLoop();
                            }
                        });
                        alertDialog.show();
                    } else {
                        try {
                            // Only the first element is read. An empty array or a missing "url" or
                            // "version" throws JSONException, which is caught below, so no screen
                            // opens.
                            JSONObject jsonObject = result.getJSONObject(0);
                            final String TeCUrl = jsonObject.getString("url");
                            final String remoteTeCVersion = jsonObject.getString("version");
                            // Any difference, not only a newer number, sends the user to
                            // TermsAndConditions with the remote url and version.
                            if (!localTeCVersion.equals(remoteTeCVersion)){
                                Intent k = new Intent(thiscontext, TermsAndConditions.class);
                                k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                k.putExtra("url", TeCUrl);
                                k.putExtra("version", remoteTeCVersion);
                                k.putExtra("alreadyAccepted", false);
                                startActivity(k);
                            }else {
                                new AsyncTask<Void, Void, Integer>() {
                                    @Override
                                    protected Integer doInBackground(Void... params) {
                                        WebService ws = new WebService();
                                        ws.Context(thiscontext);
                                        return ws.login();
                                    }
                                    @Override
                                    protected void onPostExecute(final Integer result) {
                                        // Stored before branching, together with the device id and
                                        // phone number, so these static fields are set whichever
                                        // screen follows.
                                        loginResult = result;
                                        WebService ws = new WebService();
                                        ws.Context(thiscontext);
                                        HashMap<String, String> info = ws.getDeviceIdAndPhoneNumber();
                                        myDeviceId = info.get("deviceId");
                                        myPhoneNumber = info.get("phoneNumber");
                                        // Codes 0 to 4 each lead somewhere; any other code leaves
                                        // the launcher showing with nothing started.
                                        if (result == 0) {
                                            Intent k = new Intent(thiscontext, YourPhone.class);
                                            k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(k);
                                            // Only this branch and the code 3 dialog call
                                            // finish(); the other branches leave the launcher on
                                            // the back stack.
                                            finish();
                                        } else if (result == 1 || result == 2) {
                                            // The Ads screen opens only after getMyVatNumber
                                            // returns, so myVatNumber is already set when Ads
                                            // starts.
                                            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                                                @Override
                                                protected String doInBackground(Void... params) {
                                                    WebService ws = new WebService();
                                                    ws.Context(thiscontext);
                                                    return ws.getMyVatNumber();
                                                }
                                                @Override
                                                protected void onPostExecute(String result) {
                                                    myVatNumber = result;
                                                    Intent j = new Intent(thiscontext, Ads.class);
                                                    j.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    startActivity(j);
                                                }
                                            };
                                            task.execute();
                                        } else if (result == 3) {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                                            alertDialog.setTitle(getResources().getString(R.string.warning));
                                            alertDialog.setMessage(getResources().getString(R.string.yc_blacklist));
                                            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                            alertDialog.show();
                                        } else if (result == 4) {
                                            Intent k = new Intent(thiscontext, Validation.class);
                                            k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(k);
                                        }
                                    }
                                }
                                        .execute();
                            }
                        }catch (JSONException e){

                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The four listed error codes either show a recovery dialog or close the activity. Any
        // other code only leaves GooglePlayServiceAvailable unchanged.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (result) {
            case ConnectionResult.SUCCESS:
                GooglePlayServiceAvailable = true;
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                    GooglePlayServicesUtil.getErrorDialog(result, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
                }else {
                    finish();
                }
                break;
        }
        // GCMRegister and mainLoop start only when the check passes, here or in an earlier
        // onResume.
        if (GooglePlayServiceAvailable) {
            GCMRegister();
            // mainLoop starts about one second after GCMRegister is launched; nothing waits for
            // registration to finish before login.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // mainLoop shows dialogs and starts activities, so it is posted back to the UI
                    // thread instead of running on this worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mainLoop();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // thiscontext must be set before onResume starts the tasks that read it.
        thiscontext = this;
        this.getSupportActionBar().hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection is reported as handled, but no action is taken.
        return true;
    }
}
