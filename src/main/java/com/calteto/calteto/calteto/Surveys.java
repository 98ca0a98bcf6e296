/*
 * Shows a message board: messages are fetched from a web service on a background task, sorted by
 * publish time, turned into chat balloons, and checked against a set of read message ids kept in
 * shared preferences. Each server action (load, send, delete, call count) runs as an AsyncTask
 * whose onPostExecute either shows a warning dialog or reloads the list through
 * getMessagesFromServer. After each load, updateAlreadyRead marks the visible unread rows, which
 * the adapter then fades once, and carries out any pending scroll held in ScrollToItem or
 * ScrollToBottom. Launch intents and local broadcasts go through one handler, a side drawer links
 * to the other screens, and a help overlay can be laid over the content on resume.
 */
package com.calteto.calteto.calteto;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Surveys extends ActionBarActivity {

    /**
     * Pull-to-refresh container; onPostExecute of each load stops its spinner, and the scroll
     * listener enables it only while the list is at its first row.
     */
    private SwipeRefreshLayout swipeView;

    /**
     * Root view set in onCreate that wraps the inflated layout, so addHelpView can stack the help
     * overlay on top and remove it later.
     */
    private FrameLayout mainFrameLayout;

    private EditText messageText;

    private chatItemsAdapter chatAdapter;

    /**
     * Id of a message to scroll to once the list is loaded; the empty string means no scroll is
     * pending, and scrollToMsg resets it to empty after use.
     */
    private String ScrollToItem = "";
    /**
     * Set after a successful send so that the next updateAlreadyRead pass scrolls to the end of
     * the reloaded list, then cleared.
     */
    private boolean ScrollToBottom = false;

    private ListView msgListView;

    private DrawerLayout mDrawerLayout;

    /**
     * Wires the left drawer: the toggle swaps the action bar title while the drawer is open, and a
     * row click opens another screen. The drawer's adapter is built anew each time the drawer
     * starts to open, so the badge numbers are read from the Launcher counters at that moment.
     */
    private void drawerMenu(final Context context) {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);

        final CharSequence mTitle;
        mTitle = getTitle();

        final CharSequence mDrawerTitle;
        mDrawerTitle = "calteTo";

        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // Restores the title captured when the drawer was set up; onKeyDown relies on the
                // title no longer being "calteTo" once the drawer is closed.
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                // onKeyDown reads this title as the sign that the drawer is open, so the two must
                // stay in sync.
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerStateChanged(final int newState) {
                // STATE_SETTLING while the drawer is not yet open means it is starting to open, so
                // the keyboard is hidden and the rows are refreshed before it appears.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        // Acquire the keyboard input manager service
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hide the keyboard
                        if (getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                        // The first row's badge adds four ad counters together, for example 2 + 0
                        // + 1 + 3 gives 6; the second row uses the message counter, and settings
                        // never shows a badge.
                        final itemsAdapter adapter = new itemsAdapter(context,
                                R.layout.drawer_list_item,
                                new menuItem[]{
                                        new menuItem(getResources().getString(R.string.title_activity_ads), R.drawable.main_ads, Launcher.badgeAllAds + Launcher.badgeMineAds + Launcher.badgePurchasedAds + Launcher.badgeSoldAds),
                                        new menuItem(getResources().getString(R.string.title_activity_surveys), R.drawable.main_surveys, Launcher.badgeMessages),
                                        new menuItem(getResources().getString(R.string.title_activity_settings), R.drawable.main_settings, 0)});

                        mDrawerList.setAdapter(adapter);
                        // Row 1 stays checked because this screen is the second drawer entry.
                        mDrawerList.setItemChecked(1, true);
                    }
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-checks row 1 even for other choices, since those open a separate screen and
                // leave this one behind it.
                mDrawerList.setItemChecked(1, true);
                mDrawerLayout.closeDrawer(mDrawerList);
                switch (position) {
                    case 0:
                        // REORDER_TO_FRONT brings an existing Ads screen forward rather than
                        // stacking a new one, and NO_ANIMATION switches screens without a
                        // transition.
                        Intent i = new Intent(context, Ads.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                        break;

                    // This screen is already showing, so nothing is started.
                    case 1:
                        break;

                    case 2:
                        i = new Intent(context, Settings.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                        break;
                }

            }
        });


    }

    /**
     * Places the call directly with a tel: URI; if no activity can handle it, the exception is
     * swallowed and nothing happens.
     */
    private void callNow(final String phoneNr) {
        Intent i = new Intent(Intent.ACTION_CALL);
        i.setData(Uri.parse("tel:" + phoneNr));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Reports to the server that the number in message msgid was called. The web service returns 1
     * on success; any other value, including the -1 left when the call throws, shows the network
     * error dialog.
     */
    private void updateCallCounter(final String msgid) {
        AsyncTask<Void, Void, Integer> webService = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(Surveys.this);
                Integer wsResult = -1;
                try {
                    wsResult = ws.callPhoneNumberInMessageWithId(msgid);
                } catch (Exception e) {
                }
                return wsResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != 1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Surveys.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                    alertDialog.show();
                }
            }
        };

        webService.execute();
    }

    /**
     * Deletes message msgid on the server; only a result of 1 counts as success, and it triggers a
     * full reload so the removed row disappears.
     */
    private void deleteMessage(final String msgid) {
        AsyncTask<Void, Void, Integer> webService = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(Surveys.this);
                Integer wsResult = -1;
                try {
                    wsResult = ws.deleteMessageWithId(msgid);
                } catch (Exception e) {
                }
                return wsResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != 1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Surveys.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.surveys_delete_problem));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                    alertDialog.show();
                } else {
                    getMessagesFromServer();
                }
            }
        };

        webService.execute();
    }

    /**
     * Posts a new message with the given text; the caller has already trimmed it and skips empty
     * input.
     */
    private void sendMessage(final String text) {
        AsyncTask<Void, Void, Integer> webService = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(Surveys.this);
                Integer wsResult = -1;
                try {
                    wsResult = ws.newMessageWithText(text);
                } catch (Exception e) {
                }
                return wsResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != 1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Surveys.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.surveys_send_problem));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                    alertDialog.show();
                } else {
                    // The keyboard is hidden and the box cleared only on success, so a failed send
                    // keeps the typed text for another try.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hide the keyboard
                    imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
                    messageText.setText("");
                    // The flag must be set before the reload, because updateAlreadyRead, which
                    // runs at the end of that reload, is what reads and clears it.
                    ScrollToBottom = true;
                    getMessagesFromServer();
                }
            }
        };

        webService.execute();
    }

    /**
     * Finds the row whose msgid equals ScrollToItem by a linear search and scrolls there smoothly.
     * If no row matches, the loop stops at getCount(), so with 5 rows the target becomes position
     * 5, one past the last row.
     */
    private void scrollToMsg() {
        if (chatAdapter != null) {
            int i = 0;
            while (i < chatAdapter.getCount() && !chatAdapter.getItem(i).msgid.equals(ScrollToItem)) {
                i++;
            }
            msgListView.smoothScrollToPosition(i);
            ScrollToItem = "";
        }
    }

    /**
     * Marks the rows now on screen as read in preferences and flags them as readingnow so that
     * their next getView plays the fade once; it then carries out any pending scroll.
     */
    private void updateAlreadyRead() {
        // Aggiorniamo gli elementi visibili luppando sulla listView
        if (chatAdapter != null) {

            AsyncTask<Void, Void, Void> webService = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Polls every 100 ms off the UI thread until the adapter reports all items
                    // enabled; interruptions are ignored and polling goes on.
                    while (!chatAdapter.areAllItemsEnabled()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Aggiorniamo silenziosamente nelle preference AlreadyReadMsgs
                    for (int i = msgListView.getFirstVisiblePosition(); i <= msgListView.getLastVisiblePosition(); i++) {
                        if (!chatAdapter.getItem(i).alreadyread) {
                            chatAdapter.getItem(i).readingnow = true;

                            SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
                            Set<String> alreadyReadMsgs = sharedPref.getStringSet("AlreadyReadMsgs", new HashSet<String>());
                            // Only the digits of the id are stored, for example "m42" becomes
                            // "42".
                            alreadyReadMsgs.add(chatAdapter.getItem(i).msgid.replaceAll("[^0-9]+", ""));

                            // Reset the key before saving the new value
                            SharedPreferences.Editor editor;
                            // The key is cleared and committed before the set is written again, so
                            // the second commit stores the edited set as a change rather than as
                            // the same object the preferences already hold.
                            editor = sharedPref.edit();
                            editor.putStringSet("AlreadyReadMsgs", null);
                            editor.commit();

                            editor = sharedPref.edit();
                            editor.putStringSet("AlreadyReadMsgs", alreadyReadMsgs);
                            editor.commit();

                            // Triggers getView for the flagged rows, which switches readingnow to
                            // alreadyread and starts the color fade.
                            chatAdapter.notifyDataSetChanged();
                        }

                    }
                    if (!ScrollToItem.equals("")) {
                        scrollToMsg();
                    }
                    if (ScrollToBottom) {
                        // Uses getCount() as the target, which is one past the last index, to
                        // reach the newest message at the bottom.
                        msgListView.smoothScrollToPosition(chatAdapter.getCount());
                        ScrollToBottom = false;
                    }
                }
            };

            webService.execute();
        }
    }

    /**
     * Called on pull-to-refresh: adds the digits-only id of every row in the adapter, not only the
     * visible ones, to the read set and zeroes the message badge before the reload.
     */
    private void markAllMessagesAsRead() {
        if (chatAdapter != null) {
            SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
            Set<String> alreadyReadMsgs = sharedPref.getStringSet("AlreadyReadMsgs", new HashSet<String>());
            for (int i = 0; i < chatAdapter.getCount(); i++) {
                final String itemId = chatAdapter.getItem(i).msgid.replaceAll("[^0-9]+", "");
                if (!alreadyReadMsgs.contains(itemId)) {
                    alreadyReadMsgs.add(itemId);
                }
            }

            // Save on Preferences
            SharedPreferences.Editor editor = sharedPref.edit();
            // Same clear-then-write sequence as in updateAlreadyRead, so the modified set is
            // stored as a new value.
            editor.putStringSet("AlreadyReadMsgs", null);
            editor.commit();

            editor = sharedPref.edit();
            editor.putStringSet("AlreadyReadMsgs", alreadyReadMsgs);
            editor.commit();

            Launcher.badgeMessages = 0;
        }
    }

    /**
     * Turns a server time stamp in yyyy-MM-dd HH:mm:ss form into the device's short date followed
     * by its medium time. If parsing fails, the trace is printed and the empty string is returned,
     * so the row shows only the label.
     */
    private String convertDate(final String date) {
        String retvalue = "";
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = serverFormat.parse(date);
            // Localize date for current country
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            DateFormat dt = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
            retvalue = df.format(d) + " " + dt.format(d);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retvalue;
    }

    /**
     * Loads all messages in the background, drops read ids that no longer exist, sorts by pubData
     * and builds chatItem rows. A null result means the fetch failed and shows the network error
     * dialog; otherwise the adapter content is replaced and the read marks are refreshed.
     */
    private void getMessagesFromServer() {

        AsyncTask<Void, Void, ArrayList<chatItem>> webService = new AsyncTask<Void, Void, ArrayList<chatItem>>() {
            @Override
            protected ArrayList<chatItem> doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(Surveys.this);
                JSONArray wsResult = null;
                ArrayList<JSONObject> array = new ArrayList<JSONObject>();
                SharedPreferences sharedPref;
                Set<String> alreadyReadMsgs;

                try {
                    wsResult = ws.getMessages();


                    // Sanifica alreadyRead (elimina dalla lista gia letti i messaggi che non ci sono piu)
                    sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
                    // Read ids are pruned against the raw JSON text: id "42" stays only if the
                    // serialized array contains "id":"42" exactly.
                    alreadyReadMsgs = sharedPref.getStringSet("AlreadyReadMsgs", new HashSet<String>());

                    for (Iterator<String> iter = alreadyReadMsgs.iterator(); iter.hasNext(); ) {
                        if (!wsResult.toString().contains("\"id\":\"" + iter.next() + "\"")) {
                            iter.remove();
                        }
                    }

                    // Save on Preferences
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putStringSet("AlreadyReadMsgs", null);
                    editor.commit();

                    editor = sharedPref.edit();
                    editor.putStringSet("AlreadyReadMsgs", alreadyReadMsgs);
                    editor.commit();

                    // Ordina i messaggi per data di pubblicazione
                    for (int i = 0; i < wsResult.length(); i++) {
                        try {
                            array.add(wsResult.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sorts oldest first by comparing pubData as plain strings; in the fixed-width
                    // yyyy-MM-dd HH:mm:ss form, string order is time order. A missing pubData
                    // makes the pair compare equal.
                    Collections.sort(array, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            int retvalue = 0;
                            try {
                                retvalue = lhs.getString("pubData").compareTo(rhs.getString("pubData"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return retvalue;
                        }
                    });

                    // Riporta l'array sulle specifiche originali
                    wsResult = new JSONArray(array);

                } catch (Exception e) {
                }

                // Null is the failure signal that onPostExecute turns into the network error
                // dialog.
                if (wsResult == null) {
                    return null;
                }

                // Rows are built in sorted order, and any entry that lacks a needed field is
                // silently skipped.
                ArrayList<chatItem> msgList = new ArrayList<chatItem>();

                sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
                alreadyReadMsgs = sharedPref.getStringSet("AlreadyReadMsgs", new HashSet<String>());

                for (int i = 0; i < wsResult.length(); i++) {
                    try {
                        JSONObject jsonObject = wsResult.getJSONObject(i);
                        // Approved messages ("enabled" is "1") are shown to everyone. A message
                        // counts as read if it was sent from this phone number or its id is in the
                        // read set, and it can be deleted by its sender's phone or, after a login
                        // result of 1, by the owner of the matching "pi".
                        if (jsonObject.getString("enabled").equals("1")) {
                            msgList.add(new chatItem(
                                            // Testo
                                            jsonObject.getString("text") +
                                                    (jsonObject.getString("pi").equals(Launcher.myVatNumber) ? "\n" + Launcher.getContactName(Surveys.this, jsonObject.getString("mobile")) : ""),
                                            // Publish date
                                            getResources().getString(R.string.surveys_published_on) + ": " + convertDate(jsonObject.getString("pubData")),
                                            // Mine
                                            jsonObject.getString("pi").equals(Launcher.myVatNumber),
                                            // Already read
                                            jsonObject.getString("mobile").equals(Launcher.myPhoneNumber) || alreadyReadMsgs.contains(jsonObject.getString("id")),
                                            // Enabled (a meno che non sia un msg non ancora validato)
                                            true,
                                            // Reading now
                                            false,
                                            jsonObject.getString("mobile"),
                                            // boolean canbedeleted
                                            (Launcher.loginResult == 1 && jsonObject.getString("pi").equals(Launcher.myVatNumber)) || jsonObject.getString("mobile").equals(Launcher.myPhoneNumber),
                                            jsonObject.getString("id"))
                            );
                        } else {
                            // Mostra messaggi non ancora validati (con enabled = 0) SOLO PER I MIEI MSG
                            if (jsonObject.getString("pi").equals(Launcher.myVatNumber)) {
                                // Unapproved messages appear only to their owner, labelled as
                                // pending validation, already read so they never fade, and with
                                // enabled false so getView paints them grey.
                                msgList.add(new chatItem(
                                                // Testo
                                                jsonObject.getString("text") +
                                                        (jsonObject.getString("pi").equals(Launcher.myVatNumber) ? "\n" + Launcher.getContactName(Surveys.this, jsonObject.getString("mobile")) : ""),
                                                // Publish date
                                                getResources().getString(R.string.validation_pending),
                                                // Mine
                                                jsonObject.getString("pi").equals(Launcher.myVatNumber),
                                                // Already read
                                                true,
                                                // Enabled
                                                false,
                                                // Reading now
                                                false,
                                                jsonObject.getString("mobile"),
                                                // boolean canbedeleted
                                                (Launcher.loginResult == 1 && jsonObject.getString("pi").equals(Launcher.myVatNumber)) || jsonObject.getString("mobile").equals(Launcher.myPhoneNumber),
                                                jsonObject.getString("id"))
                                );
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                return msgList;
            }

            @Override
            protected void onPostExecute(ArrayList<chatItem> result) {

                // Stops the spinner in both outcomes, whether the load was started by a swipe or
                // from code.
                swipeView.setRefreshing(false);

                if (result == null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Surveys.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.network_error));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                    alertDialog.show();
                } else {
                    // Replaces the whole list, so rows flagged readingnow that had not yet been
                    // drawn lose their flag.
                    chatAdapter.clear();
                    chatAdapter.addAll(result);

                    // Update badge
                    Launcher.getBadgeCountersFromServer(Surveys.this);

                    // Zeroed after the badge request is sent, so the message count shows zero
                    // while this screen has just been refreshed.
                    Launcher.badgeMessages = 0;
                    updateAlreadyRead();
                }
            }
        };

        webService.execute();
    }

    /**
     * Handles launch intents and local broadcasts by their extras. Only the first key present
     * takes effect, in this order: ScrollToMsg, AdminMsg, UpdateMsgDataSource,
     * UpdateBadgeCounters.
     */
    private void HandleIntents(final Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("ScrollToMsg")) {
                ScrollToItem = intent.getStringExtra("ScrollToMsg");
                // During onCreate the adapter does not exist yet, so updateAlreadyRead does
                // nothing and ScrollToItem stays pending until the first load finishes.
                updateAlreadyRead();
            } else {
                if (intent.getExtras().containsKey("AdminMsg")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("calteTo");
                    alertDialog.setMessage(intent.getStringExtra("AdminMsg"));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
                    alertDialog.show();
                } else {
                    if (intent.getExtras().containsKey("UpdateMsgDataSource")) {
                        final String msg = intent.getStringExtra("UpdateMsgDataSource");
                        // A non-empty text gives three 100 ms buzzes with 100 ms gaps (the leading
                        // 0 means start at once) and shows the text as a toast; an empty text only
                        // reloads.
                        if (!msg.equals("")) {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            long[] pattern = {0, 100, 100, 100, 100, 100};
                            // The '-1' parameter disables repeating
                            v.vibrate(pattern, -1);
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                        Launcher.badgeMessages = 0;
                        getMessagesFromServer();
                    } else {
                        if (intent.getExtras().containsKey("UpdateBadgeCounters")) {
                            Launcher.getBadgeCountersFromServer(getApplicationContext());
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays the help image named imageName over the screen and locks rotation until it is tapped;
     * each tap raises the per-image count stored in preferences.
     */
    private void addHelpView(final String imageName) {

        final SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
        final int helpHitCount = sharedPref.getInt(imageName, 0);

        // The overlay keeps appearing on each resume until the user has dismissed it twice, since
        // the count is stored per image name. One still shown is not stacked on again.
        if (helpHitCount < 2 && mainFrameLayout.findViewById(R.id.help_imageView) == null) {
            // Localize
            final String code = getResources().getConfiguration().locale.getCountry().toLowerCase();
            final Drawable helpImage;

            switch (code) {
                case "it":
                    helpImage = getResources().getDrawable(getResources().getIdentifier(imageName + "_ita", "drawable", getPackageName()));
                    break;
                default:
                    helpImage = getResources().getDrawable(getResources().getIdentifier(imageName + "_eng", "drawable", getPackageName()));
                    break;
            }

            if (helpImage != null) {
                // non permette di ruotare lo schermo mentre l'helpscreen e' attivo
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                // Inflated without a parent and then added to mainFrameLayout, which places it
                // above the main layout.
                final View helpView = getLayoutInflater().inflate(R.layout.custom_help_layout, null);
                final ImageView helpScreenShot = (ImageView) helpView.findViewById(R.id.help_imageView);
                helpScreenShot.setImageDrawable(helpImage);
                helpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The count written is the one read when the overlay was added plus one,
                        // so a count of 0 becomes 1 and the overlay shows once more.
                        mainFrameLayout.removeView(helpView);

                        // Reset the key before saving the new value
                        SharedPreferences.Editor editor;
                        editor = sharedPref.edit();
                        editor.putInt(imageName, 0);
                        editor.commit();

                        editor = sharedPref.edit();
                        editor.putInt(imageName, helpHitCount + 1);
                        editor.commit();

                        // Lets the sensor decide orientation again, undoing the NOSENSOR lock set
                        // while the overlay was up.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                });

                // Aggiungiamo la vista al main
                mainFrameLayout.addView(helpView);
            }
        }
    }

    /**
     * Consumes the back key and does nothing, so back never closes this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                // The title is "calteTo" only while the drawer is open (set in onDrawerOpened), so
                // it acts as the open flag here.
                if (getSupportActionBar().getTitle().equals("calteTo")) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                return true;
        }

        // Other keys go to the default handling.
        return super.onKeyDown(keycode, e);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every resume; the stored count and the check for an existing overlay keep it
        // from showing too often or twice.
        addHelpView("help_05");

        // Only when the app returns from the background are the messages reloaded and the ad and
        // agent screens asked, by local broadcast, to reload with an empty text.
        if (MyLifecycleHandler.wasApplicationInBackground()) {
            getMessagesFromServer();
            Intent k = new Intent("UpdateAdsDataSource");
            k.putExtra("UpdateAdsDataSource", "");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(k);
            k = new Intent("UpdateAgentsDataSource");
            k.putExtra("UpdateAgentsDataSource", "");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(k);
        }

    }

    /**
     * Routes each of the three registered local broadcasts to HandleIntents, which decides what to
     * do from their extras.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            HandleIntents(intent);
        }
    };

    @Override
    protected void onDestroy() {
        // A single unregister removes the receiver for all three filters registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Sets up the views, the receivers and the drawer, then starts the first load. The layout has
     * to be in place before the findViewById calls below, and the adapter before
     * getMessagesFromServer, whose result fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra FrameLayout exists so that addHelpView has a root where it can stack and
        // remove an overlay.
        mainFrameLayout = new FrameLayout(this);
        final View mainView = getLayoutInflater().inflate(R.layout.activity_surveys, null);
        mainFrameLayout.addView(mainView);
        setContentView(mainFrameLayout);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher2);

        // Handled before the adapter exists: a ScrollToMsg extra is only stored here and acted on
        // after the first load.
        HandleIntents(getIntent());

        // Per i broadcast intents locali
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UpdateMsgDataSource"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("AdminMsg"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UpdateBadgeCounters"));

        drawerMenu(this);

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks every current row as read before fetching, so nothing still shown unread
                // in the old list fades again after the refresh.
                markAllMessagesAsRead();
                getMessagesFromServer();
            }
        });

        msgListView = (ListView) findViewById(R.id.surveys_listView);

        chatAdapter = new chatItemsAdapter(this, R.layout.custom_surveys_listview_item, new ArrayList<chatItem>());
        msgListView.setAdapter(chatAdapter);

        msgListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Read marks are updated only once scrolling stops, so rows that only scroll past
                // are not marked.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Update already read value for visible items
                    updateAlreadyRead();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Enable pull to refresh to work only if the list is at first item
                swipeView.setEnabled(firstVisibleItem == 0);
            }
        });

        msgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // Menu entries depend on the row: call for other people's messages, delete for
                // rows that can be deleted, and cancel whenever one of those is shown. For your
                // own message that can't be deleted, all three are hidden.
                final PopupMenu popup = new PopupMenu(Surveys.this, view);
                popup.getMenuInflater().inflate(R.menu.menu_popup_surveys, popup.getMenu());

                popup.getMenu().findItem(R.id.call_survey_sender).setVisible(!chatAdapter.getItem(position).mine);
                popup.getMenu().findItem(R.id.delete_survey).setVisible(chatAdapter.getItem(position).canbedeleted);
                popup.getMenu().findItem(R.id.action_cancel).setVisible(chatAdapter.getItem(position).canbedeleted || !chatAdapter.getItem(position).mine);


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.call_survey_sender:
                                // The call is counted on the server before the dialer opens; the
                                // count runs on its own background task and does not wait for the
                                // call.
                                updateCallCounter(chatAdapter.getItem(position).msgid);
                                callNow(chatAdapter.getItem(position).phonenumber);
                                break;
                            case R.id.delete_survey:
                                deleteMessage(chatAdapter.getItem(position).msgid);
                                break;
                            case R.id.action_cancel:
                                break;
                        }

                        return true;
                    }
                });

                popup.show();
                return true;
            }
        });

        messageText = (EditText) findViewById(R.id.message_editText);
        messageText.clearFocus();

        final Button sendmessage = (Button) findViewById(R.id.send_message_button);
        sendmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input sends nothing, and the text is trimmed before it is sent.
                if (!messageText.getText().toString().trim().equals("")) {
                    sendMessage(messageText.getText().toString().trim());
                }
            }
        });

        // Zeroes the badge because the messages are about to be shown.
        Launcher.badgeMessages = 0;
        getMessagesFromServer();
    }

    /**
     * One drawer row: its label, icon resource and the badge number shown beside it.
     */
    private class menuItem {
        private String text;
        private int resImage;
        private int badgeCounter;

        private menuItem() {
        }

        private menuItem(final String text, final int resImage, final int badgeCounter) {
            this.text = text;
            this.resImage = resImage;
            this.badgeCounter = badgeCounter;
        }
    }

    /**
     * Caches a drawer row's views in the row's tag so that recycled rows skip findViewById.
     */
    private class menuItemHolder {
        private TextView text;
        private ImageView icon;
        private BadgeView badge;
    }

    /**
     * Draws drawer rows from a fixed array, reusing recycled rows through menuItemHolder.
     */
    private class itemsAdapter extends ArrayAdapter<menuItem> {
        private Context context;
        private int layoutResourceId;
        private menuItem data[] = null;

        private itemsAdapter(final Context context, final int layoutResourceId, final menuItem[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            menuItemHolder holder;

            if (row == null) {
                final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new menuItemHolder();
                holder.icon = (ImageView) row.findViewById(R.id.row_image);
                holder.text = (TextView) row.findViewById(R.id.row_text);
                // The badge is attached to the text view once when the row is created and reused
                // afterwards.
                holder.badge = new BadgeView(context, holder.text);

                row.setTag(holder);
            } else {
                holder = (menuItemHolder) row.getTag();
            }

            final menuItem menuitem = data[position];
            holder.text.setText(menuitem.text);
            holder.icon.setImageResource(menuitem.resImage);
            holder.badge.setText(String.valueOf(menuitem.badgeCounter));
            // A zero or negative count hides the badge, so the settings row, built with 0, never
            // shows one.
            if (menuitem.badgeCounter > 0) {
                holder.badge.show();
            } else {
                holder.badge.hide();
            }

            return row;
        }
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every item is reported as handled without doing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;
    }

    /**
     * One message row. readingnow is a one-shot flag set by updateAlreadyRead and cleared by
     * getView when the fade starts; enabled false marks a message still awaiting approval.
     */
    private class chatItem {
        private String text;
        private String publish;
        private boolean mine;
        private boolean alreadyread;
        private boolean enabled;
        private boolean readingnow;
        private String phonenumber;
        private boolean canbedeleted;
        private String msgid;

        private chatItem() {
        }

        private chatItem(final String text,
                         final String publish,
                         final boolean mine,
                         final boolean alreadyread,
                         final boolean enabled,
                         final boolean readingnow,
                         final String phonenumber,
                         final boolean canbedeleted,
                         final String msgid) {

            this.text = text;
            this.publish = publish;
            this.mine = mine;
            this.alreadyread = alreadyread;
            this.enabled = enabled;
            this.readingnow = readingnow;
            this.phonenumber = phonenumber;
            this.canbedeleted = canbedeleted;
            this.msgid = msgid;
        }
    }

    /**
     * Cached views for a message row; gradient is the strip whose color shows read or unread.
     */
    private class chatItemHolder {
        private TextView text;
        private TextView publish;
        private ImageView gradient;
    }

    /**
     * Draws message balloons: blue for your approved messages, grey for your pending ones, orange
     * for everyone else's, aligned right if yours and left otherwise.
     */
    private class chatItemsAdapter extends ArrayAdapter<chatItem> {
        private Context context;
        private int layoutResourceId;
        private ArrayList<chatItem> data = null;

        private chatItemsAdapter(final Context context, final int layoutResourceId, final ArrayList<chatItem> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            chatItemHolder holder;

            if (row == null) {
                final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new chatItemHolder();

                holder.text = (TextView) row.findViewById(R.id.msg_text_textview);
                holder.publish = (TextView) row.findViewById(R.id.msg_publish_date_textview);
                holder.gradient = (ImageView) row.findViewById(R.id.msg_gradient_imageview);

                row.setTag(holder);
            } else {
                holder = (chatItemHolder) row.getTag();
            }

            // Reads from the list passed in the constructor, which is the same list that clear and
            // addAll in getMessagesFromServer change.
            final chatItem chatitem = data.get(position);
            holder.publish.setText(chatitem.publish);
            holder.text.setText(chatitem.text);
            holder.text.setBackgroundResource(chatitem.mine ? (chatitem.enabled ? R.drawable.survey_balloon_blue : R.drawable.survey_balloon_grey) : R.drawable.survey_balloon_orange);

            // Se ancora non è stato letto
            if (!chatitem.alreadyread) {
                // E lo si sta leggendo ora
                if (chatitem.readingnow) {
                    // Flipping both flags here makes the fade run only once; later redraws of the
                    // row take the already-read branch.
                    chatitem.readingnow = false;
                    chatitem.alreadyread = true;
                    final int colorFrom = getResources().getColor(R.color.custom_ads_listview_gradient_color_notread);
                    final int colorTo = getResources().getColor(R.color.custom_ads_listview_gradient_color_normal);
                    final int duration = 2000;
                    // Animates the strip from the unread color to the normal color over 2000 ms, 2
                    // seconds.
                    ObjectAnimator.ofObject(holder.gradient, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo).setDuration(duration).start();
                } else {
                    holder.gradient.setBackgroundColor(getResources().getColor(R.color.custom_ads_listview_gradient_color_notread));
                }
            } else {
                holder.gradient.setBackgroundColor(getResources().getColor(R.color.custom_ads_listview_gradient_color_normal));
            }

            RelativeLayout.LayoutParams paramsPublish = (RelativeLayout.LayoutParams) holder.publish.getLayoutParams();
            // Both alignment rules are cleared first because a recycled row may still carry the
            // opposite side from the message it showed before.
            paramsPublish.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            paramsPublish.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            paramsPublish.addRule(chatitem.mine ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            holder.publish.setLayoutParams(paramsPublish);

            RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams) holder.text.getLayoutParams();
            paramsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            paramsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            paramsText.addRule(chatitem.mine ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            holder.text.setLayoutParams(paramsText);

            return row;
        }
    }

}
