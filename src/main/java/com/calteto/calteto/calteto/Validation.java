/*
 * Holds the user on a waiting screen until the app is enabled. Messages arrive as the launching
 * intent, as a new intent, or as local broadcasts with action AppEnabled or AdminMsg. All three
 * routes end in HandleIntents: an AppEnabled extra optionally vibrates and toasts, then moves to
 * Launcher, while an AdminMsg extra shows a dialog. Choosing any menu item retries login in the
 * background and opens Launcher unless the result is -1.
 */
package com.calteto.calteto.calteto;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class Validation extends ActionBarActivity {

    private Context thiscontext = this;
    /**
     * Shared by both broadcast registrations, so the single unregister in onDestroy removes it for
     * both actions.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            HandleIntents(intent);
        }
    };


    // disable back button
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // The starting intent may already carry AppEnabled or AdminMsg extras.
        HandleIntents(getIntent());

        //register BroadcastReceiver for actions AppEnabled and AdminMsg
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("AppEnabled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("AdminMsg"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onCreate; without it the manager would keep a reference
        // to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_validation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // login runs off the main thread; onPostExecute then runs on the main thread, where
        // dialogs and activity starts are allowed.
        new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(thiscontext);
                return ws.login();
            }

            protected void onPostExecute(Integer result) {
                // -1 is the only failure value checked; any other result opens Launcher and closes
                // this screen.
                if (result == -1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(thiscontext);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                    alertDialog.show();

                } else {
                    //start app
                    Intent launcherIntent = new Intent(thiscontext, Launcher.class);
                    startActivity(launcherIntent);
                    finish();

                }
            }
        }.execute();

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HandleIntents(intent);
    }

    private void HandleIntents(Intent intent) {
        if (intent.getExtras() != null) {
            // AppEnabled is checked first, so an intent carrying both keys never shows the
            // AdminMsg dialog.
            if (intent.getExtras().containsKey("AppEnabled")) {
                String msg = intent.getStringExtra("AppEnabled");
                // An empty message skips the vibration and the toast but still proceeds to
                // Launcher.
                if (!msg.equals("")) {
                    // Get instance of Vibrator from current Context
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Zero delay, then alternating on and off in 100 ms steps: three 100 ms pulses
                    // separated by 100 ms pauses. The -1 repeat index plays the pattern once.
                    long[] pattern = {0, 100, 100, 100, 100, 100};
                    vibrator.vibrate(pattern, -1);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
                Intent launcherIntent = new Intent(thiscontext, Launcher.class);
                // REORDER_TO_FRONT brings an existing Launcher forward instead of stacking a new
                // one, and finish removes this screen from the back stack.
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(launcherIntent);
                finish();
            } else if (intent.getExtras().containsKey("AdminMsg")) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("calteTo");
                alertDialog.setMessage(intent.getStringExtra("AdminMsg"));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                alertDialog.show();

            }
        }
    }
}
