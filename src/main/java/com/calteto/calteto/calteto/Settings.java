/*
 * Settings screen activity: it builds a navigation drawer and a tutorial/terms list, and for a
 * signed-in user (Launcher.loginResult == 1) push checkboxes and an agents list. The push settings
 * and the agents list are kept in step with WebService through AsyncTasks. Each server call runs
 * in doInBackground and its result is applied to the views in onPostExecute. A failed load shows a
 * dialog whose OK closes the screen. Launch intents, onNewIntent and local broadcasts all go
 * through HandleIntents, which refreshes agents or badges or shows messages. The two status
 * booleans hold the last server-confirmed push states, so a failed update can roll the checkboxes
 * back.
 */
package com.calteto.calteto.calteto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends ActionBarActivity {

	/**
	 * Looked up only for a signed-in user; otherwise they stay null and their layout is removed,
	 * so getPushStatus and setPushStatus must run only on that path.
	 */
	private CheckBox newAdsCheckBox;
	private CheckBox newSurveysCheckBox;
	private ListView agentslistview;
	/**
	 * Kept as a field because onKeyDown opens and closes the drawer through it; assigned in
	 * drawerMenu.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * Last push states confirmed by the server, set first by getPushStatus and then by each
	 * successful setPushStatus; a failed update restores the checkboxes from them.
	 */
	private boolean newAdsCheckBoxStatus;
	private boolean newSurveysCheckBoxStatus;

	private void setupAgents() {
		// Only a CEO's screen keeps the agents list; onCreate removes it for anyone else, and a
		// screen created before the sign-in stays without it.
		if (Launcher.loginResult != 1 || findViewById(R.id.agents_layout) == null)
			return;

		// Fetches the agents off the main thread; onPostExecute rebuilds the whole list and
		// adapter each time, so repeated calls from intents or onResume replace the earlier data.
		new AsyncTask<Void, Void, JSONArray>() {

			protected JSONArray doInBackground(Void... args) {
				WebService ws = new WebService();
				ws.Context(Settings.this);
				return ws.getAgents();

			}

			protected void onPostExecute(final JSONArray result) {
				// A null result is treated as a network failure; pressing OK in the dialog
				// finishes this activity.
				if(result == null) {
					// Network error
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							Settings.this); // Dialog for server loading error
					alertDialog.setTitle(getResources().getString(R.string.warning));
					alertDialog.setMessage(getResources().getString(R.string.network_error));
					alertDialog.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					// Showing Alert Message
					alertDialog.show();
				} else {

					try {

						ArrayList<agentslistViewItem> agents = new ArrayList<agentslistViewItem> ();

						// Every key except "result" is taken as an agent's phone number, and its
						// value as a numeric status where nonzero means active. For example,
						// {"result":"1","K":"0","M":"empty"} yields one unchecked item for K,
						// shown under Launcher.getContactName(this, K), and M is skipped.
						for (int i = 0; i < result.length(); i++) {
							JSONObject jsonObject = result.getJSONObject(i);
							@SuppressWarnings("rawtypes")
							Iterator iter = jsonObject.keys();
							while (iter.hasNext()) {
								String key = (String) iter.next();
								try {
									String value = jsonObject.getString(key);
									if (!key.equals("result"))
										// Skip "result" field
										if (!value.equals("empty"))
											// Skip agents marked as "empty"
											agents.add(new agentslistViewItem(Launcher.getContactName(Settings.this, key),(Integer.parseInt(value) != 0),key));
								} catch (JSONException e) {}
							}
						}
						// The same array backs the adapter and the click handler, so a clicked
						// position indexes the same agent in both.
						final agentslistViewItem[] agentlistview_data = agents.toArray(new agentslistViewItem[agents.size()]);
						final agentslistViewitemsAdapter lstagentsAdapter = new agentslistViewitemsAdapter(Settings.this,R.layout.custom_agents_listview_item,agentlistview_data);
						agentslistview = (ListView) findViewById(R.id.agents_listView);
						agentslistview.setAdapter(lstagentsAdapter);
						agentslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
								// The request asks for the opposite of the shown state: a checked
								// agent (true) is sent "0" and an unchecked one "1".
								final String agentphonenr =  agentlistview_data[position].phonenr;
								final String agentnewstatus = Integer.toString(agentlistview_data[position].status ? 0 : 1);
								final int curposition = position;
								new AsyncTask<Void, Void, Integer>() {

									protected Integer doInBackground(Void... args) {
										WebService ws = new WebService();
										ws.Context(Settings.this);
										return ws.setAgentStatus(agentphonenr, agentnewstatus);
									}

									protected void onPostExecute(final Integer result) {
										// Only a result of 1 counts as success; on any other
										// result the item keeps its old state, and the warning's
										// OK leaves the screen open.
										if(result != 1) {
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(Settings.this); // Dialog for agent status error
											alertDialog.setTitle(getResources().getString(R.string.warning));
											alertDialog.setMessage(getResources().getString(R.string.agents_problem));
											alertDialog.setPositiveButton(getResources().getString(R.string.ok),null);
											// Showing Alert Message
											alertDialog.show();
										} else {
											// The local flip mirrors what was sent, so the
											// checkbox changes only after the server confirms;
											// notifyDataSetChanged then redraws the row.
											lstagentsAdapter.getItem(curposition).status = !lstagentsAdapter.getItem(curposition).status;
											lstagentsAdapter.notifyDataSetChanged();
										}
									}
								}.execute();
							}
						});
					} catch (JSONException e) {}
				}
			}
		}.execute();
	}

	/**
	 * One drawer entry: its label, its icon resource and the count drawn in its badge.
	 */
	private class menuItem {
		private String text;
		private int resImage;
		private int badgeCounter;

		private menuItem(){}

		private menuItem(String text1,int image1,int counter1) {
			text=text1;
			resImage=image1;
			badgeCounter = counter1;
		}

	}

	/**
	 * One row of the tutorial/terms list: its label and icon resource.
	 */
	private class listViewItem {
		private String text;
		private int resImage;

		private listViewItem() {}

		private listViewItem(String text1,int image1) {
			text = text1;
			resImage=image1;
		}

	}

	/**
	 * One agent row: its display name, its active status and the phone number key that is sent
	 * back to the server when the row is toggled.
	 */
	private class agentslistViewItem {
		private String text;
		private boolean status;
		private String phonenr;

		private agentslistViewItem() {}

		private agentslistViewItem(String text1,boolean status1,String phonenr1) {
			text = text1;
			status=status1;
			phonenr=phonenr1;
		}

	}

	/**
	 * Views of one row, stored in the row's tag so that findViewById and BadgeView creation happen
	 * only when the row is first inflated.
	 */
	private class menuItemHolder {
		private ImageView icon;
		private TextView text;
		private BadgeView badge;

	}

	private class listViewItemHolder {
		private ImageView icon;
		private TextView text;

	}

	private class agentslistViewItemHolder {
		private CheckBox status;
		private TextView text;

	}

	/**
	 * Drawer adapter; getView reads from its own array, so each position must index the same
	 * menu_data array that was passed in.
	 */
	private class itemsAdapter extends ArrayAdapter<menuItem> {
		private Context context; 
		private int layoutResourceId;   
		private menuItem[] data = null;

		private itemsAdapter(Context context1, int layoutResourceId1, menuItem[] data1) {
			super(context1, layoutResourceId1, data1);
			layoutResourceId = layoutResourceId1;
			context = context1;
			data = data1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			menuItemHolder holder = null;

			// A row is inflated only when no recycled view is given; its holder and badge are then
			// reused for whatever position the row shows later.
			if(row == null)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new menuItemHolder();
				holder.icon = (ImageView)row.findViewById(R.id.row_image);
				holder.text = (TextView)row.findViewById(R.id.row_text);
				holder.badge = new BadgeView(context, holder.text);
				row.setTag(holder);
			}
			else {
				holder = (menuItemHolder)row.getTag();
			}

			menuItem menuitem = data[position];        
			holder.text.setText(menuitem.text);
			holder.icon.setImageResource(menuitem.resImage);
			// The badge text is always set because a recycled row may still carry another entry's
			// count. A count above 0 shows the badge and 0 hides it; for example, 3 shows "3" and
			// 0 hides it.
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
	 * Adapter for the tutorial/terms list, using the same recycling pattern with only an icon and
	 * a label.
	 */
	private class listViewitemsAdapter extends ArrayAdapter<listViewItem> {
		private Context context; 
		private int layoutResourceId;   
		private listViewItem[] data = null;

		private listViewitemsAdapter(Context context1, int layoutResourceId1, listViewItem[] data1) {
			super(context1, layoutResourceId1, data1);
			layoutResourceId = layoutResourceId1;
			context = context1;
			data = data1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			listViewItemHolder holder = null;

			if(row == null)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new listViewItemHolder();
				holder.icon = (ImageView)row.findViewById(R.id.settings_listview_item_imageView);
				holder.text = (TextView)row.findViewById(R.id.settings_listview_item_textView);
				row.setTag(holder);
			}
			else {
				holder = (listViewItemHolder)row.getTag();
			}

			listViewItem listviewitem = data[position];        
			holder.text.setText(listviewitem.text);
			holder.icon.setImageResource(listviewitem.resImage);
			return row;
		}
	}

	/**
	 * Adapter for agents; the checkbox only displays the stored status, and changes go through the
	 * item click handler in setupAgents.
	 */
	private class agentslistViewitemsAdapter extends ArrayAdapter<agentslistViewItem> {
		private Context context; 
		private int layoutResourceId;   
		private agentslistViewItem[] data = null;

		private agentslistViewitemsAdapter(Context context1, int layoutResourceId1, agentslistViewItem[] data1) {
			super(context1, layoutResourceId1, data1);
			layoutResourceId = layoutResourceId1;
			context = context1;
			data = data1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			agentslistViewItemHolder holder = null;

			if(row == null)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new agentslistViewItemHolder();
				holder.status = (CheckBox)row.findViewById(R.id.agent_status_checkBox);
				holder.text = (TextView)row.findViewById(R.id.agent_name_textView);
				row.setTag(holder);
			}
			else {
				holder = (agentslistViewItemHolder)row.getTag();
			}

			agentslistViewItem agentslistviewitem = data[position];        
			holder.text.setText(agentslistviewitem.text);
			holder.status.setChecked(agentslistviewitem.status);
			return row;
		}
	}

	/**
	 * The toggle sets the action bar title to "calteTo" while the drawer is open and back to the
	 * activity title when it closes; onKeyDown relies on that title. Item clicks move to the other
	 * screens.
	 */
	private void drawerMenu(final Context context1) {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final ListView mDrawerList = (ListView)findViewById(R.id.left_drawer);
		//Title bar of this activity
		final CharSequence mTitle = getTitle();
		final CharSequence mDrawerTitle = "calteTo";
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {

			/** Called when a drawer has settled in a completely open state. */

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {

				getSupportActionBar().setTitle(mTitle);

				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerStateChanged(int newState) {

				// The menu is rebuilt whenever the drawer starts settling while not yet open. The
				// badges therefore read the current Launcher counters each time it slides out, and
				// the keyboard is hidden first.
				if (newState == DrawerLayout.STATE_SETTLING &&
						!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {

					// Hide keyboard
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

					// The ads badge sums four counters, so 2 + 0 + 1 + 0 shows 3; the settings
					// entry is given 0 and so never shows a badge.
					menuItem[] menu_data = new menuItem[]{
							new menuItem(getResources().getString(R.string.title_activity_ads), R.drawable.main_ads,Launcher.badgeAllAds + Launcher.badgeMineAds + Launcher.badgePurchasedAds + Launcher.badgeSoldAds),
							new menuItem(getResources().getString(R.string.title_activity_surveys), R.drawable.main_surveys,Launcher.badgeMessages),
							new menuItem(getResources().getString(R.string.title_activity_settings), R.drawable.main_settings,0)
					};        

					itemsAdapter menuAdapter = new itemsAdapter(context1,R.layout.drawer_list_item,menu_data);
					mDrawerList.setAdapter(menuAdapter);
					// Index 2 is this screen's own entry, so it is highlighted.
					mDrawerList.setItemChecked(2, true);

				}
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				// Re-checking index 2 keeps this screen highlighted whatever was tapped; position
				// 2 has no case, so choosing Settings only closes the drawer.
				mDrawerList.setItemChecked(2, true);
				mDrawerLayout.closeDrawer(mDrawerList);
				switch (position) {
				case (0):
					Intent adsIntent = new Intent(context1,Ads.class);
					// REORDER_TO_FRONT brings an existing instance of the target forward instead
					// of stacking a new one, and NO_ANIMATION skips the transition.
					adsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(adsIntent);
					break;
				case (1):
					Intent surveysIntent = new Intent(context1,Surveys.class);
					surveysIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(surveysIntent);
					break;
				} // end switch()
			} // end onItemClick()
		});     
	}

	/**
	 * Loads the current push settings; onCreate calls it once, and only for a signed-in user.
	 */
	private void getPushStatus() {

		new AsyncTask<Void, Void, JSONArray>() {

			protected JSONArray doInBackground(Void... args) {
				// Requesting push settings from the server
				WebService ws = new WebService();
				ws.Context(Settings.this);
				return ws.getPushStatus();
			}


			protected void onPostExecute(final JSONArray result) {
				if(result == null) {
					// Network error
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							Settings.this); // Dialog for server loading error
					alertDialog.setTitle(getResources().getString(R.string.warning));
					alertDialog.setMessage(getResources().getString(R.string.network_error));
					alertDialog.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					// Showing Alert Message
					alertDialog.show();
				} else {
					try {
						// Only the first object is read; each field is a numeric string where
						// nonzero means enabled, so "1" checks a box and "0" clears it.
						JSONObject jsonObject = result.getJSONObject(0);

						newAdsCheckBox.setChecked(Integer.parseInt(jsonObject.getString("pushLimitAdv")) != 0);
						newSurveysCheckBox.setChecked(Integer.parseInt(jsonObject.getString("pushLimitMsg")) != 0);

						// The loaded states become the rollback point that setPushStatus restores
						// after a failure.
						newAdsCheckBoxStatus =  newAdsCheckBox.isChecked();
						newSurveysCheckBoxStatus =  newSurveysCheckBox.isChecked();

					} catch (JSONException e) {}
				}
			}
		}.execute();
	}

	/**
	 * Either checkbox's click calls this; by then the box has already toggled, and both current
	 * states are sent together.
	 */
	private void setPushStatus() {

		new AsyncTask<Void, Void, Integer>() {

			protected Integer doInBackground(Void... args) {
				WebService ws = new WebService();
				ws.Context(Settings.this);
				// A checked box is sent as "1" and an unchecked one as "0", with the ads flag
				// first.
				return ws.setPushStatus(Integer.toString(newAdsCheckBox.isChecked() ? 1 : 0),Integer.toString(newSurveysCheckBox.isChecked() ? 1 : 0));

			}

			protected void onPostExecute(final Integer result) {
				if(result != 1) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(Settings.this); // Dialog for push settings error
					alertDialog.setTitle(getResources().getString(R.string.warning));
					alertDialog.setMessage(getResources().getString(R.string.push_problem));
					// On failure, OK restores both boxes to the last confirmed states; for
					// example, a box the user cleared is checked again if the server rejected the
					// change.
					alertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							newAdsCheckBox.setChecked(newAdsCheckBoxStatus);
							newSurveysCheckBox.setChecked(newSurveysCheckBoxStatus);
						}
					});
					// Showing Alert Message
					alertDialog.show();
				} else {
					// On success the sent states become the rollback point for the next change.
					newAdsCheckBoxStatus =  newAdsCheckBox.isChecked();
					newSurveysCheckBoxStatus =  newSurveysCheckBox.isChecked();
				}
			}
		}.execute();
	}

	/**
	 * Acts on one extra per intent. The keys are tested in a fixed order, so an intent carrying
	 * "AdminMsg" and another key only shows the admin message. Intents without extras are ignored.
	 */
	private void HandleIntents(Intent msg) {
		if (msg.getExtras() != null) {
			if (msg.getExtras().containsKey("AdminMsg")) {
				// Dialog with message from admin to user
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Settings.this);
				alertDialog.setTitle("calteTo");
				alertDialog.setMessage(msg.getStringExtra("AdminMsg"));
				alertDialog.setPositiveButton(getResources().getString(R.string.ok),null);
				// Showing Alert Message
				alertDialog.show();
			} else
			if(msg.getExtras().containsKey("UpdateAgentsDataSource")) {
				// Inform user about agents update
				String message = msg.getStringExtra("UpdateAgentsDataSource");
				// An empty message refreshes the list silently. Otherwise the pattern (0 ms delay,
				// then 100 ms on and off alternating) gives three pulses, and -1 stops it from
				// repeating.
				if (!message.equals("")) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(new long[] { 0, 100, 100, 100, 100, 100}, -1);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				setupAgents();
			} else if(msg.getExtras().containsKey("NewAgent")) {
				// Update agents list
				setupAgents();
			} else if (msg.getExtras().containsKey("UpdateBadgeCounters")) {
				// Only the counters are refreshed here; the drawer shows them the next time it
				// starts opening.
				Launcher.getBadgeCountersFromServer(getApplicationContext());
			}
		}
	}

	/**
	 * Registered from onCreate to onDestroy for three broadcast actions. "NewAgent" is not among
	 * them, so it is handled only when it arrives as the launch intent or through onNewIntent.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HandleIntents(intent);
		}
	};

	/**
	 * The empty body consumes the Back key, so Back does not finish this activity.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:

			// The title equals "calteTo" only while the drawer is open (set in onDrawerOpened), so
			// the menu key toggles the drawer.
			if (getSupportActionBar().getTitle().equals("calteTo")) {
				mDrawerLayout.closeDrawers();
			} else {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}

			break;
		default:
			// Every other key keeps the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_launcher2);

		// The launch intent is handled right after the layout is set and before the drawer and
		// lists are wired; setupAgents looks up its own views, so an agents refresh from here
		// still works.
		HandleIntents(this.getIntent());

		// All three actions share one receiver, and HandleIntents dispatches on extras, so each
		// broadcast must carry an extra named like its action or it is ignored.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("UpdateAgentsDataSource"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("AdminMsg"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("UpdateBadgeCounters"));

		drawerMenu(this);
		TextView version = (TextView)findViewById(R.id.version_textView); 
		version.setText("calteTo version 1.0 (" + Integer.toString(36) + ")");
		ListView listview1 = (ListView) findViewById(R.id.settings_listView1);      
		// Position 0 opens the tutorial and position 1 fetches the terms, so this array's order
		// must match the click handler below.
		listViewItem[] listview1_data = new listViewItem[]{
				new listViewItem(getResources().getString(R.string.title_activity_tutorial), R.drawable.settings_tutorial),
				new listViewItem(getResources().getString(R.string.title_activity_terms_and_conditions), R.drawable.settings_terms)
		};        

		listViewitemsAdapter lst1Adapter = new listViewitemsAdapter(this,R.layout.custom_settings_listview_item,listview1_data);
		listview1.setAdapter(lst1Adapter);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (position == 0) {
					Intent k = new Intent(Settings.this,Tutorial.class);
					startActivity(k);
				} else if (position == 1) {
					// Request the "Terms and conditions" from server
					new AsyncTask<Void, Void, JSONArray>() {

						protected JSONArray doInBackground(Void... args) {
							WebService ws = new WebService();
							ws.Context(Settings.this);
							// The terms are requested for the locale's country code in lower case,
							// so "DE" is sent as "de".
							return ws.getTermsAndConditionsInfos(getResources().getConfiguration().locale.getCountry().toLowerCase());
						}
						protected void onPostExecute(final JSONArray result) {
							if(result == null) {
								// Network error
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(
										Settings.this); // Dialog for server loading error
								alertDialog.setTitle(getResources().getString(R.string.warning));
								alertDialog.setMessage(getResources().getString(R.string.network_error));
								alertDialog.setPositiveButton(
										getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												finish();
											}
										});
								// Showing Alert Message
								alertDialog.show();
							} else {
								try {	
									// Only the first object is read; its url and version are
									// passed to the terms screen with alreadyAccepted set to true.
									JSONObject jsonObject = result.getJSONObject(0);
									String TeCUrl = jsonObject.getString("url");
									String remoteTeCVersion = jsonObject.getString("version");
									Intent k = new Intent(Settings.this,TermsAndConditions.class);
									k.putExtra("url", TeCUrl);
									k.putExtra("version", remoteTeCVersion);
									k.putExtra("alreadyAccepted", true);
									startActivity(k);	
								} catch (JSONException e) {}
							}
						}
					}.execute();
				}
			}
		});

		// Both checkboxes share setPushStatus, which always sends the pair of states rather than
		// only the box that was clicked.
		if (Launcher.loginResult==1) {
			// User logged in
			newAdsCheckBox = (CheckBox)findViewById(R.id.push_new_ads_checkBox);
			newSurveysCheckBox = (CheckBox)findViewById(R.id.push_new_surveys_checkBox);
			getPushStatus();
			newAdsCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setPushStatus();
				}
			});

			newSurveysCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setPushStatus();
				}
			});

			setupAgents();
		} else {
			// Hide layouts, user had not entered a valid phone number yet
			RelativeLayout pushlayout = (RelativeLayout) findViewById(R.id.push_layout);
			RelativeLayout agentslayout = (RelativeLayout) findViewById(R.id.agents_layout);
			((ViewManager)pushlayout.getParent()).removeView(pushlayout);
			((ViewManager)agentslayout.getParent()).removeView(agentslayout);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the one receiver registered for all three actions, so broadcasts no longer reach
		// this instance after it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the options menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection is reported as handled, and nothing else happens.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a return from the background, the badges and agents are refreshed. Two local
		// broadcasts, each with an empty extra named like its action, then go to any receivers of
		// the ads and messages reload actions.
		if (MyLifecycleHandler.wasApplicationInBackground()) {
			Launcher.getBadgeCountersFromServer(this);
			setupAgents();

			Intent k = new Intent("UpdateAdsDataSource");
			k.putExtra("UpdateAdsDataSource", "");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(k);

			Intent k1 = new Intent("UpdateMsgDataSource");
			k1.putExtra("UpdateMsgDataSource", "");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(k1);
		}
	}

	@Override
	protected void onNewIntent(Intent msg) {
		super.onNewIntent(msg);
		// When the activity is already running, a new intent takes the same path as the launch
		// intent and the broadcasts.
		HandleIntents(msg);
	}
}
