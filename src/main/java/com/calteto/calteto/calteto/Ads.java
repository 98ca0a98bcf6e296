/*
 * Shows the server's vehicle ads in four segments (others' open ads, the user's own, purchased and
 * sold), with search, unread marking, per-segment badges and deletion. getAdsFromServer loads,
 * prunes and sorts the list into allAds on a background thread. filterAds then turns allAds into
 * display rows for the selected segment and search text and fills AdsAdapter. When it finishes it
 * starts badge clearing and opens any ad that an intent asked for. Read state is a set of ad ids
 * in shared preferences, pruned on every load and extended on tap or pull-to-refresh. Broadcasts,
 * new intents and activity results all end in a reload. Delete mode and scrollToAd touch menu
 * items and the search view, so the options menu must exist before they run.
 */
package com.calteto.calteto.calteto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is a left drawer, a segmented filter with badges, a pull-to-refresh list and a search
 * action, all wrapped in a FrameLayout built in onCreate.
 */
public class Ads extends ActionBarActivity {
    /**
     * Holds the digits of the ad id to open once the next filterAds finishes; empty means nothing
     * is pending. scrollToAd empties it, so each request opens the ad only once.
     */
    private String ScrollToItem = "";
    /**
     * When true, the next filterAds result scrolls the list back to row 0 and the flag is cleared.
     */
    private boolean ScrollToTop = false;
    private DrawerLayout mDrawerLayout;
    private SwipeRefreshLayout swipeView;
    /**
     * Holds the last list accepted by getAdsFromServer, newest first. filterAds reads it from a
     * background thread, and the item click looks up an ad's full JSON in it. A failed fetch
     * leaves it unchanged.
     */
    private JSONArray allAds = new JSONArray();
    private ImageLoader imageLoader;
    private SegmentedGroup segmentedGroup;
    private AdsAdapter adsAdapter;
    /**
     * filterAds calls equals on this value, so onCreate sets it to empty, and it must not be null
     * when a filter task runs.
     */
    private String searchString;
    /**
     * Handler and runnable pair behind SetZerobadgeCounter. The runnable is kept so that a later
     * call can cancel the pending one.
     */
    private Handler setZerohandler = new Handler();
    private Runnable setZeroRunnable;
    /**
     * Each segment button has its own badge attached to the segmented group, and
     * adjustSegmentedGroupPosition places every one of them.
     */
    private BadgeView badge_btnAll;
    private BadgeView badge_btnMine;
    private BadgeView badge_btnPurchased;
    private BadgeView badge_btnSold;
    /**
     * True while rows show checkboxes for deleting several ads. In this mode search and new-ad are
     * hidden, pull-to-refresh is off and the segments do not respond.
     */
    private boolean deleteMultipleModeEnabled;
    private MenuItem mnuCancel;
    private MenuItem mnuDelete;
    private MenuItem mnuNewAd;
    private MenuItem mnuSearch;
    private ListView AdslistView;
    private SearchView searchView;
    /**
     * Adapter position of the last long-pressed row; deleteAds uses it when multi-delete is off.
     */
    private int tobeDeletedSingle;
    /**
     * Root view that holds the inflated layout, so addHelpView can stack an overlay above it and
     * remove it again.
     */
    private FrameLayout mainFrameLayout;
    /**
     * Id of the checked segment button. filterAds, badge clearing, read marking, help overlays and
     * the details request code all branch on it.
     */
    public static int selectedSegmentedButton;

    /**
     * Sends local broadcasts into HandleIntents, which is also the path for the launch intent and
     * for new intents.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HandleIntents(intent);
        }
    };

    /**
     * Fetches every ad on a background thread, drops stored read ids that no longer exist, sorts
     * the ads newest first, stores them in allAds and refilters. Every exception inside is
     * swallowed, so only a null result reaches the error dialog.
     */
    private void getAdsFromServer() {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                // A new client is created for each call and given this activity as its context.
                WebService ws = new WebService();
                ws.Context(Ads.this);
                JSONArray wsResult = null;
                ArrayList<JSONObject> array = new ArrayList<>();

                try {
                    wsResult = ws.getAds();
                    // Every read-state access in this class uses this preferences file and the
                    // AlreadyReadAds key.
                    SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", MODE_PRIVATE);
                    Set<String> alreadyReadAds = sharedPref.getStringSet("AlreadyReadAds", new HashSet<String>());
                    // Removes each read id whose ad is gone by searching the serialized JSON for
                    // the exact pair. For example, id 57 is kept only if the text contains
                    // "idAdv":"57". The removal edits the set instance that getStringSet returned.
                    Iterator<String> iter = alreadyReadAds.iterator();
                    while (iter.hasNext()) {
                        if (!wsResult.toString().contains("\"idAdv\":\"" + iter.next() + "\"")) {
                            iter.remove();
                        }
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Storing null first removes the key, so the next commit sees a changed value
                    // and writes the edited set. Without that step, the same instance would
                    // compare equal to the stored one and might not be saved.
                    editor.putStringSet("AlreadyReadAds", null);
                    editor.commit();
                    editor = sharedPref.edit();
                    editor.putStringSet("AlreadyReadAds", alreadyReadAds);
                    editor.commit();
                    // Rows that are not JSON objects are skipped, so the sorted list can be
                    // shorter than the server array.
                    for (int i = 0; i < wsResult.length(); i++) {
                        try {
                            array.add(wsResult.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Orders the ads by comparing their pubDate strings as text. A missing date
                    // makes a pair compare equal. Reversing afterwards gives descending order, so
                    // the greatest pubDate string comes first.
                    Collections.sort(array, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            int compareTo = 0;
                            try {
                                compareTo = lhs.getString("pubDate").compareTo(rhs.getString("pubDate"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return compareTo;
                        }
                    });
                    Collections.reverse(array);
                    JSONArray sortedAds = new JSONArray(array);
                    // Badge counters are refreshed along with the ads. This call has its own empty
                    // catch so that a failure here does not throw away the list.
                    try {
                        Launcher.getBadgeCountersFromServer(Ads.this);
                    } catch (Exception ex) {
                    }
                    // If anything after getAds throws, the unsorted server array is returned
                    // instead. A failure in getAds itself, or a null from it, leaves null.
                    wsResult = sortedAds;
                } catch (Exception ex) {
                }
                return wsResult;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                // Null means the fetch itself failed. allAds and the adapter are not touched, so the
                // rows from the previous load stay on screen and can still be filtered.
                if (result == null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Ads.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                    alertDialog.show();
                } else {
                    allAds = result;
                    filterAds();
                }
                // Runs on both outcomes, so the pull-to-refresh spinner stops even when the fetch
                // fails.
                swipeView.setRefreshing(false);
            }
        }.execute();
    }

    /**
     * Builds display rows from allAds for the selected segment off the main thread, narrows them
     * by searchString, and then replaces the adapter content. The row strings carry their labels,
     * so later code strips non-digits to get numbers and ids back.
     */
    private void filterAds() {
        new AsyncTask<Void, Void, ArrayList<AdItem>>() {
            @Override
            protected ArrayList<AdItem> doInBackground(Void... params) {
                ArrayList<AdItem> adsList = new ArrayList<>();
                // The read set only decides row color here, in the All and Sold segments.
                SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", MODE_PRIVATE);
                Set<String> alreadyReadAds = sharedPref.getStringSet("AlreadyReadAds", new HashSet<String>());
                // A segment id that matches no case, such as -1 when no button is checked, leaves
                // the list empty.
                int i;
                // Each segment applies its own ownership rule to the full server list. Ads missing
                // any required key, with an empty pictures array, or whose km is not a whole number
                // or price not a number, are dropped silently.
                switch (selectedSegmentedButton) {
                    // The All segment shows enabled ads with no buyer that someone else published,
                    // meaning pi differs from myVatNumber. Unread ads get the not-read color, and
                    // no row can be deleted.
                    case R.id.buttonAll:
                        for (i = 0; i < allAds.length(); i++) {
                            try {
                                JSONObject jsonObject = allAds.getJSONObject(i);
                                if ((jsonObject.getString("enabled").equals("1")) &&
                                        (jsonObject.getString("buyerMobile").equals("")) &&
                                        (jsonObject.getString("buyerPI").equals("")) &&
                                        (!jsonObject.getString("pi").equals(Launcher.myVatNumber))) {
                                    // The picture URL is the first picture with .jpg changed to
                                    // .png, and the **Altro** brand placeholder becomes the
                                    // localized word. Km is grouped in the default locale, and the
                                    // price is formatted as euros in Italian style. For example,
                                    // km 120000 shows as 120.000 under an Italian locale, and
                                    // price 15000 shows as 15.000,00 €.
                                    adsList.add(new AdItem(((JSONObject) jsonObject.getJSONArray("pictures").get(0)).getString("url").replace(".jpg", ".png"),
                                            jsonObject.getString("brand").replace("**Altro**", getResources().getString(R.string.other)),
                                            jsonObject.getString("title"),
                                            getResources().getString(R.string.ads_year) + ": " + jsonObject.getString("year"),
                                            getResources().getString(R.string.ads_km) + ": " + NumberFormat.getInstance().format(Integer.parseInt(jsonObject.getString("km"))),
                                            NumberFormat.getCurrencyInstance(Locale.ITALY).format(Double.parseDouble(jsonObject.getString("price"))),
                                            jsonObject.getString("regione"),
                                            getResources().getString(R.string.ads_adid) + ": " + jsonObject.getString("idAdv"),
                                            "http://images.adsapp.example/flags/" + jsonObject.getString("nazione") + ".png",
                                            (alreadyReadAds.contains(jsonObject.getString("idAdv")) ? R.color.custom_ads_listview_gradient_color_normal : R.color.custom_ads_listview_gradient_color_notread),
                                            jsonObject.getString("damages"),
                                            jsonObject.getString("note"),
                                            jsonObject.getString("carburante"),
                                            jsonObject.getString("categoria"),
                                            false, false, false));
                                }
                            } catch (JSONException | NumberFormatException e) {
                            }
                        }
                        break;
                    // The Mine segment shows the user's unsold ads. When loginResult is 1,
                    // ownership compares pi with myVatNumber; otherwise it compares mobile with
                    // myPhoneNumber. Disabled ads are kept in this segment.
                    case R.id.buttonMine:
                        for (i = 0; i < allAds.length(); i++) {
                            try {
                                JSONObject jsonObject = allAds.getJSONObject(i);
                                boolean imCeo = (Launcher.loginResult == 1);
                                if ((jsonObject.getString("buyerMobile").equals("")) &&
                                        (jsonObject.getString("buyerPI").equals("")) &&
                                        (jsonObject.getString((imCeo ? "pi" : "mobile")).equals((imCeo ? Launcher.myVatNumber : Launcher.myPhoneNumber)))) {
                                    adsList.add(new AdItem(((JSONObject) jsonObject.getJSONArray("pictures").get(0)).getString("url").replace(".jpg", ".png"),
                                            jsonObject.getString("brand").replace("**Altro**", getResources().getString(R.string.other)),
                                            jsonObject.getString("title"),
                                            getResources().getString(R.string.ads_year) + ": " + jsonObject.getString("year"),
                                            getResources().getString(R.string.ads_km) + ": " + NumberFormat.getInstance().format(Integer.parseInt(jsonObject.getString("km"))),
                                            NumberFormat.getCurrencyInstance(Locale.ITALY).format(Double.parseDouble(jsonObject.getString("price"))),
                                            jsonObject.getString("regione"),
                                            getResources().getString(R.string.ads_adid) + ": " + jsonObject.getString("idAdv"),
                                            "http://images.adsapp.example/flags/" + jsonObject.getString("nazione") + ".png",
                                            ((jsonObject.getString("inScadenza").equals("1") || jsonObject.getString("enabled").equals("0")) ? R.color.custom_ads_listview_gradient_color_pending : R.color.custom_ads_listview_gradient_color_normal),
                                            jsonObject.getString("damages"),
                                            jsonObject.getString("note"),
                                            jsonObject.getString("carburante"),
                                            jsonObject.getString("categoria"),
                                            (imCeo || jsonObject.getString("mobile").equals(Launcher.myPhoneNumber)), deleteMultipleModeEnabled, false));
                                }
                            } catch (JSONException | NumberFormatException e) {
                            }
                        }
                        break;
                    // The Purchased segment shows ads whose buyerPI equals the user's VAT number.
                    // Its rows always use the normal color and cannot be deleted.
                    case R.id.buttonPurchased:
                        for (i = 0; i < allAds.length(); i++) {
                            try {
                                JSONObject jsonObject = allAds.getJSONObject(i);
                                if (jsonObject.getString("buyerPI").equals(Launcher.myVatNumber)) {
                                    adsList.add(new AdItem(((JSONObject) jsonObject.getJSONArray("pictures").get(0)).getString("url").replace(".jpg", ".png"),
                                            jsonObject.getString("brand").replace("**Altro**", getResources().getString(R.string.other)),
                                            jsonObject.getString("title"),
                                            getResources().getString(R.string.ads_year) + ": " + jsonObject.getString("year"),
                                            getResources().getString(R.string.ads_km) + ": " + NumberFormat.getInstance().format(Integer.parseInt(jsonObject.getString("km"))),
                                            NumberFormat.getCurrencyInstance(Locale.ITALY).format(Double.parseDouble(jsonObject.getString("price"))),
                                            jsonObject.getString("regione"),
                                            getResources().getString(R.string.ads_adid) + ": " + jsonObject.getString("idAdv"),
                                            "http://images.adsapp.example/flags/" + jsonObject.getString("nazione") + ".png",
                                            R.color.custom_ads_listview_gradient_color_normal,
                                            jsonObject.getString("damages"),
                                            jsonObject.getString("note"),
                                            jsonObject.getString("carburante"),
                                            jsonObject.getString("categoria"),
                                            false, false, false));
                                }
                            } catch (JSONException | NumberFormatException e) {
                            }
                        }
                        break;
                    // The Sold segment shows the user's own ads (pi equals myVatNumber) that have
                    // any buyerPI. It is colored by read state, like the All segment.
                    case R.id.buttonSold:
                        for (i = 0; i < allAds.length(); i++) {
                            try {
                                JSONObject jsonObject = allAds.getJSONObject(i);
                                if ((jsonObject.getString("pi").equals(Launcher.myVatNumber)) && (!jsonObject.getString("buyerPI").equals(""))) {
                                    adsList.add(new AdItem(((JSONObject) jsonObject.getJSONArray("pictures").get(0)).getString("url").replace(".jpg", ".png"),
                                            jsonObject.getString("brand").replace("**Altro**", getResources().getString(R.string.other)),
                                            jsonObject.getString("title"),
                                            getResources().getString(R.string.ads_year) + ": " + jsonObject.getString("year"),
                                            getResources().getString(R.string.ads_km) + ": " + NumberFormat.getInstance().format(Integer.parseInt(jsonObject.getString("km"))),
                                            NumberFormat.getCurrencyInstance(Locale.ITALY).format(Double.parseDouble(jsonObject.getString("price"))),
                                            jsonObject.getString("regione"),
                                            getResources().getString(R.string.ads_adid) + ": " + jsonObject.getString("idAdv"),
                                            "http://images.adsapp.example/flags/" + jsonObject.getString("nazione") + ".png",
                                            (alreadyReadAds.contains(jsonObject.getString("idAdv")) ? R.color.custom_ads_listview_gradient_color_normal : R.color.custom_ads_listview_gradient_color_notread),
                                            jsonObject.getString("damages"),
                                            jsonObject.getString("note"),
                                            jsonObject.getString("carburante"),
                                            jsonObject.getString("categoria"),
                                            false, false, false));
                                }
                            } catch (JSONException | NumberFormatException e) {
                            }
                        }
                        break;
                }
                // A query made only of digits matches when it equals every digit of the year,
                // price or km string, label included. For example, km shown as 120.000 matches
                // 120000 but not 120, and a price of 15.000,00 € matches only 1500000. Any other
                // query is a case-insensitive substring test over place, make, damages, note,
                // description, fuel and vehicle.
                if (!searchString.equals("")) {
                    ArrayList<AdItem> searchFilter = new ArrayList<>();
                    for (i = 0; i < adsList.size(); i++) {
                        if (TextUtils.isDigitsOnly(searchString)) {
                            if (adsList.get(i).year.replaceAll("[^0-9]+", "").equals(searchString) ||
                                    adsList.get(i).price.replaceAll("[^0-9]+", "").equals(searchString) ||
                                    adsList.get(i).km.replaceAll("[^0-9]+", "").equals(searchString)) {
                                searchFilter.add(adsList.get(i));
                            }
                        } else {
                            if (adsList.get(i).place.toLowerCase().contains(searchString.toLowerCase()) ||
                                    adsList.get(i).make.toLowerCase().contains(searchString.toLowerCase()) ||
                                    adsList.get(i).damages.toLowerCase().contains(searchString.toLowerCase()) ||
                                    adsList.get(i).note.toLowerCase().contains(searchString.toLowerCase()) ||
                                    adsList.get(i).description.toLowerCase().contains(searchString.toLowerCase()) ||
                                    adsList.get(i).fuel.toLowerCase().contains(searchString.toLowerCase()) ||
                                    adsList.get(i).vehicle.toLowerCase().contains(searchString.toLowerCase())) {
                                searchFilter.add(adsList.get(i));
                            }
                        }
                    }
                    adsList = searchFilter;
                }
                return adsList;
            }

            @Override
            protected void onPostExecute(ArrayList<AdItem> result) {
                // clear and addAll change the list the adapter was built with, and
                // AdsAdapter.getView reads that same list through its data field.
                adsAdapter.clear();
                adsAdapter.addAll(result);
                adjustSegmentedGroupPosition();
                // Starts the three-second countdown that zeroes the badge of the segment now on
                // screen.
                SetZerobadgeCounter();
                // An ad requested by an intent is opened only after the list that should contain
                // it has been built.
                if (!ScrollToItem.equals("")) {
                    scrollToAd();
                }
                if (ScrollToTop) {
                    AdslistView.smoothScrollToPosition(0);
                    ScrollToTop = false;
                }
            }
        }.execute();
    }

    /**
     * Zeroes the selected segment's badge counter 3000 ms after the last call and then redraws the
     * badges. Each call cancels the earlier pending runnable. The segment is read when the
     * runnable runs, not when it is posted, so quick switching clears only the segment shown when
     * the delay ends.
     */
    private void SetZerobadgeCounter() {
        setZerohandler.removeCallbacks(setZeroRunnable);
        setZeroRunnable = new Runnable() {
            public void run() {
                int selectedSegmentedButtonBadgeCounter = 0;
                switch (selectedSegmentedButton) {
                    case R.id.buttonAll:
                        selectedSegmentedButtonBadgeCounter = Launcher.badgeAllAds;
                        break;
                    case R.id.buttonMine:
                        selectedSegmentedButtonBadgeCounter = Launcher.badgeMineAds;
                        break;
                    case R.id.buttonPurchased:
                        selectedSegmentedButtonBadgeCounter = Launcher.badgePurchasedAds;
                        break;
                    case R.id.buttonSold:
                        selectedSegmentedButtonBadgeCounter = Launcher.badgeSoldAds;
                        break;
                }
                if (selectedSegmentedButtonBadgeCounter > 0) {
                    switch (selectedSegmentedButton) {
                        case R.id.buttonAll:
                            Launcher.badgeAllAds = 0;
                            break;
                        case R.id.buttonMine:
                            Launcher.badgeMineAds = 0;
                            break;
                        case R.id.buttonPurchased:
                            Launcher.badgePurchasedAds = 0;
                            break;
                        case R.id.buttonSold:
                            Launcher.badgeSoldAds = 0;
                            break;
                    }
                }
                adjustSegmentedGroupPosition();
            }
        };
        setZerohandler.postDelayed(setZeroRunnable, 3000);
    }


    /**
     * Gives the four segment buttons equal shares of the screen width, less 5 dp on each side, and
     * shows, moves or hides each badge at its button. For example, a 1080 px wide screen at
     * density 3 gives 5 dp = 15 px, and a button width of (1080 - 30) / 4 = 262 by integer
     * division.
     */
    private void adjustSegmentedGroupPosition() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, getResources().getDisplayMetrics());
        int width = (displaymetrics.widthPixels - (2 * px)) / 4;
        View root = findViewById(R.id.ads_rootlayout);
        RadioButton btnAll = (RadioButton) root.findViewById(R.id.buttonAll);
        RadioButton btnMine = (RadioButton) root.findViewById(R.id.buttonMine);
        RadioButton btnPurchased = (RadioButton) root.findViewById(R.id.buttonPurchased);
        RadioButton btnSold = (RadioButton) root.findViewById(R.id.buttonSold);
        btnAll.setWidth(width);
        btnMine.setWidth(width);
        btnPurchased.setWidth(width);
        btnSold.setWidth(width);

        if (Launcher.badgeAllAds > 0) {
            // Empty badge text counts as 0, so the first positive counter always draws the badge.
            // Afterwards the badge is only redrawn and re-animated when the number changes or the
            // badge is hidden.
            int actualCounter = Integer.parseInt((badge_btnAll.getText().toString().equals("") ? "0" : badge_btnAll.getText().toString()));
            if (actualCounter != Launcher.badgeAllAds || !badge_btnAll.isShown()) {
                badge_btnAll.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
                badge_btnAll.setTextSize(12);
                badge_btnAll.setText(String.valueOf(Launcher.badgeAllAds));
                badge_btnAll.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Measuring first gives the badge width, so badge n ends 3 px inside the right
                // edge of button n. For Mine, with a width of 262 and a 40 px badge, the left
                // margin is 524 - 40 - 3 = 481.
                badge_btnAll.setBadgeMargin((width * 1) - badge_btnAll.getMeasuredWidth() - 3, 3);
                if (!badge_btnAll.isShown()) badge_btnAll.show(true);
            }
        } else if (badge_btnAll.isShown()) {
            badge_btnAll.hide(true);
        }
        if (Launcher.badgeMineAds > 0) {
            int actualCounter = Integer.parseInt((badge_btnMine.getText().toString().equals("") ? "0" : badge_btnMine.getText().toString()));
            if (actualCounter != Launcher.badgeMineAds || !badge_btnMine.isShown()) {
                badge_btnMine.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
                badge_btnMine.setTextSize(12);
                badge_btnMine.setText(String.valueOf(Launcher.badgeMineAds));
                badge_btnMine.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badge_btnMine.setBadgeMargin((width * 2) - badge_btnMine.getMeasuredWidth() - 3, 3);
                if (!badge_btnMine.isShown()) badge_btnMine.show(true);
            }
        } else if (badge_btnMine.isShown()) {
            badge_btnMine.hide(true);
        }
        if (Launcher.badgePurchasedAds > 0) {
            int actualCounter = Integer.parseInt((badge_btnPurchased.getText().toString().equals("") ? "0" : badge_btnPurchased.getText().toString()));
            if (actualCounter != Launcher.badgePurchasedAds || !badge_btnPurchased.isShown()) {
                badge_btnPurchased.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
                badge_btnPurchased.setTextSize(12);
                badge_btnPurchased.setText(String.valueOf(Launcher.badgePurchasedAds));
                badge_btnPurchased.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badge_btnPurchased.setBadgeMargin((width * 3) - badge_btnPurchased.getMeasuredWidth() - 3, 3);
                if (!badge_btnPurchased.isShown()) badge_btnPurchased.show(true);
            }
        } else if (badge_btnPurchased.isShown()) {
            badge_btnPurchased.hide(true);
        }
        if (Launcher.badgeSoldAds > 0) {
            int actualCounter = Integer.parseInt((badge_btnSold.getText().toString().equals("") ? "0" : badge_btnSold.getText().toString()));
            if (actualCounter != Launcher.badgeSoldAds || !badge_btnSold.isShown()) {
                badge_btnSold.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
                badge_btnSold.setTextSize(12);
                badge_btnSold.setText(String.valueOf(Launcher.badgeSoldAds));
                badge_btnSold.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badge_btnSold.setBadgeMargin(((width * 4) - badge_btnSold.getMeasuredWidth() - 3), 3);
                if (!badge_btnSold.isShown()) badge_btnSold.show(true);
            }
        } else if (badge_btnSold.isShown()) {
            badge_btnSold.hide(true);
        }
    }

    /**
     * Sets up the left drawer. While the drawer is open the title is calteTo, and onKeyDown and
     * onCreateOptionsMenu use that title as the open flag. Each time the drawer starts to open,
     * its entries are rebuilt so the badge counts are current.
     */
    private void drawerMenu(final Context context) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
        final CharSequence mTitle = getTitle();
        final CharSequence mDrawerTitle = "calteTo";
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            public void onDrawerOpened(View view) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Settling while not yet open means the drawer is opening. The keyboard is hidden
                // and the three entries are rebuilt; the first shows the sum of the four ad
                // counters, for example 2 + 0 + 1 + 3 = 6.
                if ((newState == DrawerLayout.STATE_SETTLING) && (!mDrawerLayout.isDrawerOpen(Gravity.LEFT))) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    menuItem data[] = new menuItem[]{
                            new menuItem(getResources().getString(R.string.title_activity_ads), R.drawable.main_ads, Launcher.badgeAllAds + Launcher.badgeMineAds + Launcher.badgePurchasedAds + Launcher.badgeSoldAds),
                            new menuItem(getResources().getString(R.string.title_activity_surveys), R.drawable.main_surveys, Launcher.badgeMessages),
                            new menuItem(getResources().getString(R.string.title_activity_settings), R.drawable.main_settings, 0)
                    };
                    itemsAdapter menuAdapter = new itemsAdapter(context, R.layout.drawer_list_item, data);
                    mDrawerList.setAdapter(menuAdapter);
                    // Row 0 stands for this screen, so it stays checked.
                    mDrawerList.setItemChecked(0, true);
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is this screen, so tapping it only closes the drawer. Rows 1 and 2 reorder
                // an existing instance of their screen to the front without animation, or start a
                // new one.
                mDrawerList.setItemChecked(0, true);
                mDrawerLayout.closeDrawer(mDrawerList);
                switch (position) {
                    case 1:
                        Intent i = new Intent(context, Surveys.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                        break;
                    case 2:
                        Intent ss = new Intent(context, Settings.class);
                        ss.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(ss);
                        break;
                }
            }
        });
    }

    /**
     * Opens the ad whose id digits equal ScrollToItem. It clears and collapses the search, hides
     * the keyboard, leaves delete mode and scrolls to the row. 500 ms later it simulates a tap so
     * that the normal item click opens the details. It uses searchView and the menu items, so the
     * options menu must already exist.
     */
    private void scrollToAd() {
        if (adsAdapter != null) {
            searchString = "";
            searchView.setQuery("", false);
            searchView.setIconified(true);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            setEnableDeleteMode(false);
            int i = 0;
            // Finds the first row whose id digits equal ScrollToItem. If no row matches, i ends at
            // getCount() and nothing is opened.
            for ( ;
                    i<adsAdapter.getCount() && !adsAdapter.getItem(i).adid.replaceAll("[^0-9]+", "").equals(ScrollToItem);
                    i++) {

            }
            // Clearing the id here stops a later filterAds from opening the same ad again.
            AdslistView.smoothScrollToPosition(i);
            ScrollToItem = "";

            final int mPosition = i;
            // The tap uses a fresh row view from getView, because the target row may not be on
            // screen yet. The position is checked again because the list can change during the
            // delay.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mPosition < adsAdapter.getCount())
                        AdslistView.performItemClick(adsAdapter.getView(mPosition, null, null), mPosition, AdslistView.getItemIdAtPosition(mPosition));
                }
            }, 500);
        }
    }

    /**
     * Collects the ids to delete, either the checked rows in multi mode or the long-pressed row
     * otherwise. It deletes them one at a time on a background thread behind a progress bar and
     * stops at the first call that does not return 1 or that throws. Ads removed before that point
     * stay removed. Either way it leaves delete mode and reloads, after the user taps OK in the
     * error case.
     */
    private void deleteAds() {
        final ArrayList<String> tobeDeleted = new ArrayList<>();
        if ((adsAdapter != null) && (AdslistView != null)) {
            if (deleteMultipleModeEnabled) {
                for (int i = 0; i < adsAdapter.getCount(); i++) {
                    if (adsAdapter.getItem(i).checkboxChecked) {
                        // An id is the digits of the displayed id text, so a label followed by
                        // 1234 yields 1234.
                        tobeDeleted.add(adsAdapter.getItem(i).adid.replaceAll("[^0-9]+", ""));
                    }
                }
            } else {
                tobeDeleted.add(adsAdapter.getItem(tobeDeletedSingle).adid.replaceAll("[^0-9]+", ""));
            }
        }

        final ProgressDialog progressDialog = new ProgressDialog(Ads.this);
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setTitle(getResources().getString(R.string.ads_deleting));
                progressDialog.setMessage(getResources().getString(R.string.up_please_wait));
                progressDialog.setMax(tobeDeleted.size());
                progressDialog.setCancelable(false);
                // Shows progress as done over total, for example 2 / 5.
                progressDialog.setProgressNumberFormat("%1d / %2d");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String retvalue = "";

                WebService ws = new WebService();
                ws.Context(Ads.this);

                // With no ids the loop does not run, the result stays empty and the screen just
                // reloads.
                for (int i = 0; i < tobeDeleted.size(); i++) {
                    int wsResult = -1;
                    try {
                        wsResult = ws.deleteAdWithId(tobeDeleted.get(i));
                    } catch (Exception ex) {
                    }
                    if (wsResult == 1) {
                        // Each success advances the bar by one on the main thread.
                        publishProgress(1);
                    } else {
                        retvalue = getResources().getString(R.string.ads_error_deleting);
                        break;
                    }
                }
                return retvalue;
            }

            @Override
            public void onProgressUpdate(Integer... args) {
                progressDialog.incrementProgressBy(args[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                if (!result.equals("")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Ads.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(result);
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setEnableDeleteMode(false);
                            getAdsFromServer();
                        }
                    });
                    alertDialog.show();
                } else {
                    setEnableDeleteMode(false);
                    getAdsFromServer();
                }
            }
        }.execute();
    }

    /**
     * Sets or clears every row's check flag and redraws the list. Rows stay unchecked only until
     * the next tap or select action.
     */
    private void selectAllAds(boolean value) {
        if (adsAdapter != null) {
            for (int i = 0; i < adsAdapter.getCount(); i++) {
                adsAdapter.getItem(i).checkboxChecked = value;
            }
            adsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the screen into or out of multi-delete. Cancel and delete show only inside the
     * mode; search, new-ad, pull-to-refresh and the segments work only outside it. Check flags are
     * kept when leaving and reset only when filterAds builds fresh rows. The menu items must
     * already exist.
     */
    private void setEnableDeleteMode(boolean value) {
        deleteMultipleModeEnabled = value;
        mnuCancel.setVisible(value);
        mnuDelete.setVisible(value);
        swipeView.setEnabled(!value);
        mnuNewAd.setVisible(!value);
        mnuSearch.setVisible(!value);
        setEnableSegmentedGroupButtons(!value);
        if (adsAdapter != null) {
            for (int i = 0; i < AdslistView.getCount(); i++) {
                adsAdapter.getItem(i).checkboxVisible = value;
            }
            adsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Making the buttons unclickable stops taps from changing segment during search or delete
     * mode, while the buttons stay visible.
     */
    private void setEnableSegmentedGroupButtons(boolean value) {
        View root = findViewById(R.id.ads_rootlayout);
        RadioButton btnAll = (RadioButton) root.findViewById(R.id.buttonAll);
        RadioButton btnMine = (RadioButton) root.findViewById(R.id.buttonMine);
        RadioButton btnPurchased = (RadioButton) root.findViewById(R.id.buttonPurchased);
        RadioButton btnSold = (RadioButton) root.findViewById(R.id.buttonSold);
        btnAll.setClickable(value);
        btnMine.setClickable(value);
        btnPurchased.setClickable(value);
        btnSold.setClickable(value);
    }

    /**
     * Runs on pull-to-refresh before the reload. It zeroes the shown segment's counter and, for
     * All and Sold, adds every displayed id to the read set, so those rows come back in the normal
     * color. Mine and Purchased do not color by read state, so only their counter is reset.
     */
    private void markCurrentlyDisplayedAdsAsRead() {
        switch (selectedSegmentedButton) {
            case R.id.buttonAll:
                Launcher.badgeAllAds = 0;
                break;
            case R.id.buttonMine:
                Launcher.badgeMineAds = 0;
                break;
            case R.id.buttonPurchased:
                Launcher.badgePurchasedAds = 0;
                break;
            case R.id.buttonSold:
                Launcher.badgeSoldAds = 0;
                break;
        }
        if (((selectedSegmentedButton == R.id.buttonAll) || (selectedSegmentedButton == R.id.buttonSold)) && (adsAdapter != null)) {
            SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", MODE_PRIVATE);
            Set<String> alreadyReadAds = sharedPref.getStringSet("AlreadyReadAds", new HashSet<String>());
            for (int i = 0; i < adsAdapter.getCount(); i++) {
                String itemId = adsAdapter.getItem(i).adid.replaceAll("[^0-9]+", "");
                if (!alreadyReadAds.contains(itemId)) {
                    alreadyReadAds.add(itemId);
                }
            }
            // The null-then-set pair is needed so the edited set is saved, as in getAdsFromServer.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putStringSet("AlreadyReadAds", null);
            editor.commit();
            editor = sharedPref.edit();
            editor.putStringSet("AlreadyReadAds", alreadyReadAds);
            editor.commit();
        }
    }

    /**
     * Shows a help image for the given name over the whole screen until it is tapped. The image
     * lives in mainFrameLayout above the normal content.
     */
    private void addHelpView(final String imageName) {
        final SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", MODE_PRIVATE);
        final int helpHitCount = sharedPref.getInt(imageName, 0);
        // Each help overlay is shown at most twice per image name. The count is increased only
        // when the overlay is dismissed by tapping it.
        // No second overlay is stacked on one still shown, e.g. when the screen resumes.
        if (helpHitCount < 2 && mainFrameLayout.findViewById(R.id.help_imageView) == null) {
            final Drawable helpImage;
            // Picks the _ita drawable when the device locale's country is it, and the _eng
            // drawable for any other country.
            switch (getResources().getConfiguration().locale.getCountry().toLowerCase()) {
                case "it":
                    // italian devices
                    helpImage = getResources().getDrawable(getResources().getIdentifier(imageName + "_ita", "drawable", getPackageName()));
                    break;
                default:
                    // all the other devices
                    helpImage = getResources().getDrawable(getResources().getIdentifier(imageName + "_eng", "drawable", getPackageName()));
                    break;
            }
            if (helpImage != null) {
                // Orientation is fixed while the overlay is up, and sensor rotation is restored
                // when it is dismissed.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                final View helpView = getLayoutInflater().inflate(R.layout.custom_help_layout, null);
                final ImageView helpScreenShot = (ImageView) helpView.findViewById(R.id.help_imageView);
                helpScreenShot.setImageDrawable(helpImage);
                helpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainFrameLayout.removeView(helpView);
                        // Writes the count captured when the overlay was built, plus one. The
                        // first dismissal stores 1 and the second stores 2, after which the
                        // overlay is no longer shown.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt(imageName, 0);
                        editor.commit();
                        editor = sharedPref.edit();
                        editor.putInt(imageName, (helpHitCount + 1));
                        editor.commit();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                });
                mainFrameLayout.addView(helpView);
            }
        }
    }

    /**
     * Handles one request per intent, chosen by the first extra key found in the order below.
     * Intents without extras, or with none of these keys, do nothing.
     */
    private void HandleIntents(Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("UpdateAdsDataSource")) {
                String msg = intent.getStringExtra("UpdateAdsDataSource");
                if (!msg.equals("")) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern is in milliseconds: no delay, then three 100 ms pulses with 100
                    // ms pauses between them. The -1 plays it once without repeating.
                    long[] pattern = {0, 100, 100, 100, 100, 100};
                    v.vibrate(pattern, -1);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
                // The list reloads even when the message is empty, so an empty message gives a
                // silent refresh.
                getAdsFromServer();
            } else if (intent.getExtras().containsKey("AdminMsg")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Ads.this);
                alertDialog.setTitle("calteTo");
                alertDialog.setMessage(intent.getStringExtra("AdminMsg"));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                alertDialog.show();
            } else if (intent.getExtras().containsKey("ScrollToAllAds")) {
                // Checking the button changes the segment. After onCreate this fires
                // onCheckedChanged; during onCreate it sets the id that is later read into
                // selectedSegmentedButton. The reload then ends in filterAds, which opens the ad.
                ScrollToItem = intent.getStringExtra("ScrollToAllAds");
                View root = findViewById(R.id.ads_rootlayout);
                RadioButton btnAll = (RadioButton) root.findViewById(R.id.buttonAll);
                btnAll.setChecked(true);
                getAdsFromServer();
            } else if (intent.getExtras().containsKey("ScrollToMyAds")) {
                ScrollToItem = intent.getStringExtra("ScrollToMyAds");
                View root = findViewById(R.id.ads_rootlayout);
                RadioButton btnMine = (RadioButton) root.findViewById(R.id.buttonMine);
                btnMine.setChecked(true);
                getAdsFromServer();
            } else if (intent.getExtras().containsKey("ScrollToSoldAds")) {
                ScrollToItem = intent.getStringExtra("ScrollToSoldAds");
                View root = findViewById(R.id.ads_rootlayout);
                RadioButton btnSold = (RadioButton) root.findViewById(R.id.buttonSold);
                btnSold.setChecked(true);
                getAdsFromServer();
            } else if (intent.getExtras().containsKey("UpdateBadgeCounters")) {
                Launcher.getBadgeCountersFromServer(getApplicationContext());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                View root = findViewById(R.id.ads_rootlayout);
                RadioButton btnMine = (RadioButton) root.findViewById(R.id.buttonMine);
                btnMine.setChecked(true);
                getAdsFromServer();
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                getAdsFromServer();
            }
        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                View root = findViewById(R.id.ads_rootlayout);
                RadioButton btnPurchased = (RadioButton) root.findViewById(R.id.buttonPurchased);
                btnPurchased.setChecked(true);
                getAdsFromServer();
            }
        }
    }

    /**
     * The menu key toggles the drawer and is consumed; every other key gets the default handling.
     */
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean handled;
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                // "calteTo" is the title set while the drawer is open, so the title doubles as the
                // open-state flag. The menu key toggles the drawer based on it.
                if (getSupportActionBar().getTitle().equals("calteTo")) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keycode, e);
                break;
        }
        return handled;
    }

    /**
     * With an empty body, the back key does nothing on this screen instead of finishing it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        // The help overlay is help_02 for Mine and help_01 for All; the other segments show none.
        super.onResume();
        if (selectedSegmentedButton == R.id.buttonMine) {
            addHelpView("help_02");
        } else if (selectedSegmentedButton == R.id.buttonAll) {
            addHelpView("help_01");
        }
        // After the app returns from the background, this screen reloads and sends local
        // broadcasts with an empty payload asking the message and agent screens to refresh.
        boolean isInBackground = MyLifecycleHandler.wasApplicationInBackground();
        if (isInBackground) {
            getAdsFromServer();
            Intent msgIntent = new Intent("UpdateMsgDataSource");
            msgIntent.putExtra("UpdateMsgDataSource", "");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgIntent);
            Intent agentsIntent = new Intent("UpdateAgentsDataSource");
            agentsIntent.putExtra("UpdateAgentsDataSource", "");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(agentsIntent);
        }
    }

    /**
     * The order of steps matters. The launch intent is handled before the segment id is read, so a
     * ScrollTo extra can preselect the segment. searchString is set and the adapter is created
     * before the first load can finish and call filterAds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity content is a FrameLayout rather than the inflated layout, so that help
        // overlays can be added on top of it.
        mainFrameLayout = new FrameLayout(this);
        View mainView = getLayoutInflater().inflate(R.layout.activity_ads, null);
        mainFrameLayout.addView(mainView);
        setContentView(mainFrameLayout);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher2);
        HandleIntents(getIntent());
        // One receiver is registered for three actions, until onDestroy. HandleIntents tells them
        // apart by the extra key that each broadcast carries.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UpdateAdsDataSource"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("AdminMsg"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UpdateBadgeCounters"));

        drawerMenu(this);

        searchString = "";

        // Pull-to-refresh first marks what is shown as read, then reloads.
        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                markCurrentlyDisplayedAdsAsRead();
                getAdsFromServer();
            }
        });

        AdslistView = (ListView) findViewById(R.id.ads_ListView);
        adsAdapter = new AdsAdapter(Ads.this, R.layout.custom_ads_listview_item, new ArrayList<AdItem>());
        AdslistView.setAdapter(adsAdapter);

        // Static, so the selected segment is shared by every instance of this screen. It is reset
        // on each create to the checked button: All, unless the intent checked another.
        selectedSegmentedButton = ((RadioGroup) findViewById(R.id.segmented)).getCheckedRadioButtonId();
        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented);
        segmentedGroup.setTintColor(Color.GRAY);
        // Switching segment refilters the list already in allAds without a network call, then
        // shows that segment's help overlay if it has one.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedSegmentedButton = checkedId;
                filterAds();

                if (selectedSegmentedButton == R.id.buttonMine) {
                    addHelpView("help_02");
                } else if (selectedSegmentedButton == R.id.buttonAll) {
                    addHelpView("help_01");
                }
            }
        });
        // The four badges are created hidden and attached to the group.
        // adjustSegmentedGroupPosition gives them their text and position.
        badge_btnAll = new BadgeView(Ads.this, segmentedGroup);
        badge_btnMine = new BadgeView(Ads.this, segmentedGroup);
        badge_btnPurchased = new BadgeView(Ads.this, segmentedGroup);
        badge_btnSold = new BadgeView(Ads.this, segmentedGroup);

        AdslistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside delete mode, a tap marks an unread row as read, both on screen and in
                // the stored set, then opens AdDetails with the ad's full JSON from allAds. Inside
                // delete mode, a tap toggles the row's checkbox.
                if (!deleteMultipleModeEnabled) {
                    AdItem currentItem = adsAdapter.getItem(position);
                    if (currentItem.gradientColor == R.color.custom_ads_listview_gradient_color_notread) {
                        ((ImageView) view.findViewById(R.id.gradient_ImageView)).setImageResource(R.color.custom_ads_listview_gradient_color_normal);
                        currentItem.gradientColor = R.color.custom_ads_listview_gradient_color_normal;
                        SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", MODE_PRIVATE);
                        Set<String> alreadyReadAds = sharedPref.getStringSet("AlreadyReadAds", new HashSet<String>());
                        alreadyReadAds.add(currentItem.adid.replaceAll("[^0-9]+", ""));
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putStringSet("AlreadyReadAds", null);
                        editor.commit();
                        editor = sharedPref.edit();
                        editor.putStringSet("AlreadyReadAds", alreadyReadAds);
                        editor.commit();
                    }
                    // The request code records where the details were opened, for
                    // onActivityResult: 200 from Mine, 300 from All, 0 otherwise.
                    int requestCode = 0;
                    if (selectedSegmentedButton == R.id.buttonMine) {
                        requestCode = 200;
                    } else if (selectedSegmentedButton == R.id.buttonAll) {
                        requestCode = 300;
                    }
                    // If no ad in allAds has this id, an empty JSON object is passed.
                    JSONObject extra = new JSONObject();
                    for (int i = 0; i < allAds.length(); i++) {
                        try {
                            JSONObject jsonObject = allAds.getJSONObject(i);
                            if (jsonObject.getString("idAdv").equals(currentItem.adid.replaceAll("[^0-9]+", ""))) {
                                extra = jsonObject;
                                break;
                            }
                        } catch (JSONException e) {
                        }
                    }
                    Bundle bundle = new Bundle();
                    // The JSON is passed as a String, which is Serializable.
                    bundle.putSerializable("AdDetails", extra.toString());
                    Intent adIntent = new Intent(Ads.this, AdDetails.class);
                    adIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    adIntent.putExtras(bundle);
                    startActivityForResult(adIntent, requestCode);
                } else {
                    adsAdapter.getItem(position).checkboxChecked = !adsAdapter.getItem(position).checkboxChecked;
                    adsAdapter.notifyDataSetChanged();
                }
            }
        });

        // A long press opens a menu only for rows with deleteEnabled, which only the Mine segment
        // sets. Outside delete mode the menu offers deleting this row or entering multi-delete;
        // inside it, it offers select all or none. Returning true consumes the press.
        AdslistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                if (!deleteMultipleModeEnabled) {
                    // The position is stored before the menu appears, so deleteAds knows the row
                    // if remove_single is picked.
                    tobeDeletedSingle = position;
                    AdItem currentItem = (AdItem) parent.getItemAtPosition(position);
                    if (currentItem.deleteEnabled) {
                        PopupMenu popup = new PopupMenu(Ads.this, view);
                        popup.getMenuInflater().inflate(R.menu.menu_popup_remove_ad, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.remove_single:
                                        deleteAds();
                                        break;
                                    case R.id.remove_multiple:
                                        setEnableDeleteMode(true);
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                } else {
                    AdItem currentItem = (AdItem) parent.getItemAtPosition(position);
                    if (currentItem.deleteEnabled) {
                        PopupMenu popup = new PopupMenu(Ads.this, view);
                        popup.getMenuInflater().inflate(R.menu.menu_popup_select_ads, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.select_all:
                                        selectAllAds(true);
                                        break;
                                    case R.id.select_none:
                                        selectAllAds(false);
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                }
                return true;
            }
        });

        AdslistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while row 0 is the first visible row, and is
                // left alone during search or delete mode, which turn it off themselves.
                if (searchString.equals("") && !deleteMultipleModeEnabled) {
                    swipeView.setEnabled((firstVisibleItem == 0));
                }
            }
        });

        // The segments are sized before the first load so that the badges have a width to align
        // to.
        adjustSegmentedGroupPosition();
        getAdsFromServer();
    }

    @Override
    protected void onDestroy() {
        // One unregister call removes the receiver for all three actions registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation the screen width changes, so the button widths and badge margins are
        // computed again.
        adjustSegmentedGroupPosition();
    }

    /**
     * Builds the menu each time it is invalidated and keeps references to its items for delete
     * mode and scrollToAd. It also attaches the search listeners that drive searchString.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ads, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search locks the segments and pull-to-refresh, so the query always
                // applies to one segment.
                setEnableSegmentedGroupButtons(false);
                swipeView.setEnabled(false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setEnableSegmentedGroupButtons(true);
                // Closing search unlocks the segments and drops the filter, so the full segment
                // list shows again.
                searchString = "";
                filterAds();
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit works like close: it clears the filter and collapses the view. Results
                // come only from typing.
                searchString = "";
                filterAds();
                searchView.setQuery("", false);
                searchView.setIconified(true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke starts a new filterAds task over allAds.
                searchString = s;
                filterAds();
                return false;
            }
        });
        mnuCancel = menu.findItem(R.id.action_cancel);
        mnuDelete = menu.findItem(R.id.action_delete);
        mnuNewAd = menu.findItem(R.id.action_new_ad);
        mnuSearch = menu.findItem(R.id.action_search);
        // invalidateOptionsMenu on drawer open or close rebuilds the menu. While the drawer is
        // open the title is "calteTo" and every action is hidden.
        mnuSearch.setVisible(!getSupportActionBar().getTitle().equals("calteTo"));
        mnuNewAd.setVisible(!getSupportActionBar().getTitle().equals("calteTo"));
        mnuCancel.setVisible(!getSupportActionBar().getTitle().equals("calteTo") && (deleteMultipleModeEnabled));
        mnuDelete.setVisible(!getSupportActionBar().getTitle().equals("calteTo") && (deleteMultipleModeEnabled));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_new_ad:
                Intent k = new Intent(Ads.this, NewAd.class);
                // Code 100 makes onActivityResult switch to Mine and reload after a new ad is
                // saved.
                startActivityForResult(k, 100);
                break;
            case R.id.action_cancel:
                setEnableDeleteMode(false);
                break;
            case R.id.action_delete:
                deleteAds();
                break;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents sent to the running instance take the same path as the launch intent.
        super.onNewIntent(intent);
        HandleIntents(intent);
    }

    /**
     * Binds drawer entries to rows, each with an icon, a title and a badge that shows only for
     * counts above 0.
     */
    private class itemsAdapter extends ArrayAdapter<menuItem> {
        private int layoutResourceId;
        private Context context;
        private menuItem data[] = null;

        private itemsAdapter(Context context, int layoutResourceId, menuItem[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            menuItemHolder holder = null;
            // A new row gets a holder and a badge attached to its title once; recycled rows reuse
            // both through the tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new menuItemHolder();
                holder.icon = (ImageView) row.findViewById(R.id.row_image);
                holder.text = (TextView) row.findViewById(R.id.row_text);
                holder.badge = new BadgeView(context, holder.text);
                row.setTag(holder);
            } else {
                holder = (menuItemHolder) row.getTag();
            }
            menuItem menuitem = data[position];
            holder.text.setText(menuitem.text);
            holder.icon.setImageResource(menuitem.resImage);
            holder.badge.setText(String.valueOf(menuitem.badgeCounter));
            if (menuitem.badgeCounter > 0) {
                holder.badge.show();
            } else {
                holder.badge.hide();
            }
            return row;
        }
    }

    /**
     * One drawer entry: its title, icon resource and badge count.
     */
    private class menuItem {
        private String text;
        private int resImage;
        private int badgeCounter;

        private menuItem() {
        }

        private menuItem(String text, int resImage, int badgeCounter) {
            this.text = text;
            this.resImage = resImage;
            this.badgeCounter = badgeCounter;
        }
    }

    private class menuItemHolder {
        private ImageView icon;
        private TextView text;
        private BadgeView badge;
    }

    /**
     * Binds AdItem rows to list views and shares a single image loader for vehicle and flag
     * pictures.
     */
    private class AdsAdapter extends ArrayAdapter<AdItem> {
        private int layoutResourceId;
        private Context context;
        private ArrayList<AdItem> data = null;
        private DisplayImageOptions defaultOptions;

        private AdsAdapter(Context context, int layoutResourceId, ArrayList<AdItem> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;

            // Images are cached in memory and on disk, EXIF orientation is applied, and they are
            // decoded to the exact target size in RGB_565, which uses 2 bytes per pixel instead of
            // 4.
            defaultOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            try {
                // The loader is configured only while the field is null. It gets five loading
                // threads, an unbounded disk cache in the app's .temp_tmp cache directory and a 16
                // MB (16 * 1024 * 1024 bytes) frequency-limited memory cache. Any exception is
                // swallowed, which leaves imageLoader as it was.
                if (imageLoader == null) {
                    String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
                    new File(CACHE_DIR).mkdirs();
                    File cacheDir = StorageUtils.getOwnCacheDirectory(context, ".temp_tmp");
                    ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                            .defaultDisplayImageOptions(defaultOptions)
                            .threadPoolSize(5)
                            .diskCache(new UnlimitedDiscCache(cacheDir))
                            .memoryCache(new UsingFreqLimitedMemoryCache(16 * 1024 * 1024));
                    ImageLoaderConfiguration config = builder.build();
                    imageLoader = ImageLoader.getInstance();
                    imageLoader.init(config);
                } else {
                    imageLoader = ImageLoader.getInstance();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AdItemHolder holder = null;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new AdItemHolder();
                holder.imgVehicle = (ImageView) row.findViewById(R.id.vehicle_ImageView);
                holder.imgFlag = (ImageView) row.findViewById(R.id.flag_ImageView);
                holder.imgGradient = (ImageView) row.findViewById(R.id.gradient_ImageView);
                holder.txtAdId = (TextView) row.findViewById(R.id.adid_TextView);
                holder.txtDescription = (TextView) row.findViewById(R.id.description_TextView);
                holder.txtKm = (TextView) row.findViewById(R.id.km_TextView);
                holder.txtMake = (TextView) row.findViewById(R.id.make_TextView);
                holder.txtPlace = (TextView) row.findViewById(R.id.place_TextView);
                holder.txtPrice = (TextView) row.findViewById(R.id.price_TextView);
                holder.txtYear = (TextView) row.findViewById(R.id.year_TextView);
                holder.chkRemove = (CheckBox) row.findViewById(R.id.remove_CheckBox);
                row.setTag(holder);
            } else {
                holder = (AdItemHolder) row.getTag();
            }
            // data is the same list that filterAds empties and refills through clear and addAll,
            // so position always indexes the current rows.
            AdItem aditem = data.get(position);
            // With the checkbox visible, the vehicle image gets a 30 dp left margin to clear it,
            // for example 60 px at density 2. Otherwise the checkbox is only made invisible and
            // the left margin drops to 0. The right margin is 5 dp in both cases.
            if ((aditem.checkboxVisible)) {
                holder.chkRemove.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imgVehicle.getLayoutParams();
                int r_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                int l_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                params.setMargins(l_margin, 0, r_margin, 0);
                holder.imgVehicle.setLayoutParams(params);
            } else {
                holder.chkRemove.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imgVehicle.getLayoutParams();
                int r_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                params.setMargins(0, 0, r_margin, 0);
                holder.imgVehicle.setLayoutParams(params);
            }
            // Every field is rebound on each call, because row views are recycled and would
            // otherwise keep another ad's values.
            holder.txtYear.setText(aditem.year);
            holder.txtPrice.setText(aditem.price);
            holder.txtPlace.setText(aditem.place);
            holder.txtMake.setText(aditem.make);
            holder.txtAdId.setText(aditem.adid);
            holder.txtDescription.setText(aditem.description);
            holder.txtKm.setText(aditem.km);
            holder.chkRemove.setChecked(aditem.checkboxChecked);
            // gradientColor is a color resource id, shown as the image of the gradient view.
            holder.imgGradient.setImageResource(aditem.gradientColor);
            imageLoader.displayImage(aditem.vehicleImageUrl, holder.imgVehicle, defaultOptions);
            imageLoader.displayImage(aditem.flagImageUrl, holder.imgFlag, defaultOptions);
            return row;
        }
    }

    /**
     * One display row. The text fields hold finished strings with their labels, so adid must be
     * stripped to its digits to give the server id. vehicle holds the categoria value.
     */
    private class AdItem {
        private String vehicleImageUrl;
        private String make;
        private String description;
        private String year;
        private String km;
        private String price;
        private String place;
        private String adid;
        private String flagImageUrl;
        private int gradientColor;
        private String damages;
        private String note;
        private String fuel;
        private String vehicle;
        /**
         * deleteEnabled decides whether a long press offers a menu. checkboxVisible follows delete
         * mode, and checkboxChecked marks the row for deleteAds.
         */
        private boolean deleteEnabled;
        private boolean checkboxVisible;
        private boolean checkboxChecked;

        private AdItem() {
        }

        private AdItem(String vehicleImageUrl, String make, String description, String year, String km, String price, String place, String adid, String flagImageUrl, int gradientColor, String damages, String note, String fuel, String vehicle, boolean deleteEnabled, boolean checkboxVisible, boolean checkboxChecked) {
            this.vehicleImageUrl = vehicleImageUrl;
            this.make = make;
            this.description = description;
            this.year = year;
            this.km = km;
            this.price = price;
            this.place = place;
            this.adid = adid;
            this.flagImageUrl = flagImageUrl;
            this.gradientColor = gradientColor;
            this.damages = damages;
            this.note = note;
            this.fuel = fuel;
            this.vehicle = vehicle;
            this.deleteEnabled = deleteEnabled;
            this.checkboxVisible = checkboxVisible;
            this.checkboxChecked = checkboxChecked;
        }
    }

    /**
     * Caches the row's child views so that getView does not search for them again when a row is
     * reused.
     */
    private class AdItemHolder {
        private ImageView imgVehicle;
        private ImageView imgFlag;
        private ImageView imgGradient;
        private CheckBox chkRemove;
        private TextView txtPlace;
        private TextView txtKm;
        private TextView txtAdId;
        private TextView txtPrice;
        private TextView txtYear;
        private TextView txtMake;
        private TextView txtDescription;
    }
}
