/*
 * Shows a terms page in a web view and records the user's agreement. The caller passes the page
 * URL, a version string and an alreadyAccepted flag as intent extras. The agree button stays
 * disabled until the web view reports that its bottom was reached; a click then stores the version
 * in shared preferences and enables the done menu item. When the terms were already accepted, the
 * button is hidden and the done item starts enabled, so the screen only serves for reading.
 */
package com.calteto.calteto.calteto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TermsAndConditions extends ActionBarActivity implements EulaWebView.OnBottomReachedListener {

    private EulaWebView mEulaContent;
    private Button mEulaAgreed;
    /**
     * Read from the extras in onCreate and used later by onCreateOptionsMenu to set the done
     * item's initial enabled state.
     */
    private boolean alreadyAccepted = false;
    private MenuItem doneItem;

    @Override
    public void onBackPressed() {
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Without extras no URL is loaded and no listeners are attached.
        if (extras != null) {
            final String TeCUrl = extras.getString("url");
            final String TeCVersion = extras.getString("version");
            alreadyAccepted = extras.getBoolean("alreadyAccepted");

            mEulaContent = (EulaWebView) findViewById(R.id.eula_content);
            String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();

            mEulaContent.getSettings().setAppCachePath(cacheDirPath);
            mEulaContent.getSettings().setAllowFileAccess(true);
            mEulaContent.getSettings().setAppCacheEnabled(true);
            mEulaContent.getSettings().setJavaScriptEnabled(true);
            mEulaContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // With no active network the web view prefers its cache, so a previously loaded copy
            // of the terms can still be shown.
            if (!isNetworkAvailable()) {
                mEulaContent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            mEulaContent.loadUrl(TeCUrl);
            mEulaContent.setVerticalScrollBarEnabled(true);
            // Registers this activity so that onBottomReached can unlock the agree button once the
            // user has scrolled to the end.
            mEulaContent.setOnBottomReachedListener(this, 10);

            mEulaAgreed = (Button) findViewById(R.id.eulaButton);
            mEulaAgreed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPref = getApplication().getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("TermsAndConditionsVer", TeCVersion);
                    editor.commit();
                    // doneItem is assigned in onCreateOptionsMenu, so this relies on the menu
                    // having been created before the first click.
                    doneItem.setEnabled(true);
                }
            });

            mEulaAgreed.setEnabled(false);

            // INVISIBLE keeps the button's space in the layout; aligning the web view's bottom to
            // the button's bottom lets the content fill that space.
            if (alreadyAccepted) {
               mEulaAgreed.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mEulaContent.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.eulaButton);
                mEulaContent.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onBottomReached(View webView) {
        mEulaAgreed.setEnabled(true);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True whenever an active network is reported; its connection state is not inspected.
        return activeNetworkInfo != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_terms_and_conditions, menu);
        doneItem = menu.findItem(R.id.action_done);
        doneItem.setEnabled(alreadyAccepted);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including done, just closes the screen; the agreement itself was
        // already saved by the button click.
        finish();
        return true;
    }
}
