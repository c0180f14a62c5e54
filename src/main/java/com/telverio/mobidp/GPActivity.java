/*
 * Lists Grameen Phone 3G data packages from a JSON document that is fetched over HTTPS and cached
 * as raw text in shared preferences under GP3G. onCreate styles the header and columns, then
 * starts GGetvol, unless nothing is cached and the device is offline, in which case a dialog leads
 * away. GGetvol downloads only while the cache holds the "3G" placeholder, and otherwise reuses
 * the cached text. It flattens every package into contactList, which onPostExecute hands to
 * MyAdapter for the ListView. The Update menu item resets the cache to the placeholder and
 * restarts the activity, so the next load downloads again.
 */
package com.telverio.mobidp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPActivity extends Activity {

	// URL to get the GP 3G packages JSON
	private static String url = "https://data.example/MobIDP/gp3g.json";

	// JSON Node names
	private static final String TAG_PLANS = "3G";
	private static final String TAG_SPEED = "speed";
	private static final String TAG_NAME = "name";
	private static final String TAG_DATA_VOL = "data_vol";
	private static final String TAG_SUBS_FEE = "subs_fee";
	private static final String TAG_USAGE_VAL = "usage_val";
	private static final String TAG_SUBS_CODE = "subs_code";
	/**
	 * Element r of the "3G" array is read under the key at index r. The JSON must therefore list
	 * its plans in this order, with at most two of them.
	 */
	private static final String[] TAG_SUBPLANS = { "512_kbps", "1_mbps" };

	// plan and volume JSONArrays
	JSONArray vol = null;
	/**
	 * Both are reassigned on each pass of the parse loops and used only inside doInBackground.
	 */
	JSONArray plan = null;

	// Hashmap for ListView
	public ArrayList<HashMap<String, String>> contactList;

	// For caching
	public static final String MyPREFERENCES = "MyPrefs";
	/**
	 * Holds only the raw JSON text. The list of packages is rebuilt from it on every load.
	 */
	SharedPreferences preferences;

	/**
	 * jsonStr is the downloaded text and cachjsonStr the value read in onCreate. tmpjsonStr is
	 * whichever of the two doInBackground parses.
	 */
	String jsonStr, tmpjsonStr, cachjsonStr;

	/**
	 * onCreate, the Update item and doInBackground each overwrite these fields. onPostExecute
	 * reads the last value to decide whether to show the ad.
	 */
	ConnectivityManager cm;
	NetworkInfo ninfo;

	AdRequest adRequest;
	AdView adView;

	/**
	 * Preference key of the cached JSON. TAG_PLANS is both its default value and the placeholder
	 * written by Update.
	 */
	public static final String GP3G = "GP3g";

	// Progress Dialog
	private ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The ad is requested on every start, but only onPostExecute makes the view visible, and
		// only when a connection was seen.
		adView = (AdView) this.findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// The file name matches Main's, so both activities open the same preferences.
		preferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Comfortaa-Bold.ttf");

		TextView sp = (TextView) findViewById(R.id.speed);
		TextView nm = (TextView) findViewById(R.id.name);
		TextView dv = (TextView) findViewById(R.id.data_vol);
		TextView sf = (TextView) findViewById(R.id.subs_fee);
		TextView uv = (TextView) findViewById(R.id.usage_val);
		TextView sc = (TextView) findViewById(R.id.subs_code);
		sp.setTypeface(tf);
		nm.setTypeface(tf);
		dv.setTypeface(tf);
		sf.setTypeface(tf);
		uv.setTypeface(tf);
		sc.setTypeface(tf);

		nm.setVisibility(View.VISIBLE);
		dv.setBackgroundResource(R.drawable.gpbar);
		sf.setBackgroundResource(R.drawable.gpbar);
		uv.setBackgroundResource(R.drawable.gpbar);
		sc.setBackgroundResource(R.drawable.gpbar);
		LinearLayout ssmenu = (LinearLayout) findViewById(R.id.ssmenu);
		ssmenu.setBackgroundResource(R.drawable.gpbar);
		TextView title = (TextView) findViewById(R.id.title);
		Typeface ttf = Typeface.createFromAsset(getAssets(),
				"LONGDON_.TTF");
		title.setTypeface(ttf);
		title.setText("Grameen Phone");
		title.setTextColor(Color.WHITE);
		title.setBackgroundResource(R.drawable.gpbar);

		// Each instance runs GGetvol once from onCreate, so this list is filled once. A refresh
		// goes through a new instance, which starts with a new list.
		contactList = new ArrayList<HashMap<String, String>>();

		// "3G" is the placeholder meaning nothing is cached yet
		cachjsonStr = preferences.getString(GP3G, TAG_PLANS);
		// With nothing cached a download is required, so an offline start goes straight to the
		// alert whose Back button also closes the screen. When a cache exists, the task runs
		// whatever the connectivity.
		if (TAG_PLANS.equals(cachjsonStr)) {
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			ninfo = cm.getActiveNetworkInfo();
			if (ninfo != null && ninfo.isConnectedOrConnecting()) {
				new GGetvol().execute();
			} else {
				buildAlertMessageNoInternet2();
			}
		} else {
			new GGetvol().execute();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu from the xml file
		getMenuInflater().inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// update
		case R.id.update:
			// Update proceeds only when online, because clearing the cache offline would leave
			// nothing to show.
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			ninfo = cm.getActiveNetworkInfo();
			if (ninfo != null && ninfo.isConnectedOrConnecting()) {
				SharedPreferences.Editor editor = preferences.edit();
				// The placeholder makes the restarted instance treat the cache as empty and
				// download. commit writes synchronously, so the value is stored before the new
				// activity reads it.
				editor.putString(GP3G, TAG_PLANS);
				editor.commit();
				// A fresh instance of this activity replaces the current one, which finish then
				// closes.
				Intent intents = new Intent(GPActivity.this, GPActivity.class);
				startActivity(intents);
				finish();
			} else {
				buildAlertMessageNoInternet();
			}

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Async task that loads the packages from the cache or the server
	 * */
	private class GGetvol extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			pDialog = new ProgressDialog(GPActivity.this);
			pDialog.setMessage("Updating...");
			// The dialog is non-cancelable, so the screen stays blocked until onPostExecute
			// dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			ninfo = cm.getActiveNetworkInfo();
			if (ninfo != null && ninfo.isConnectedOrConnecting()) {
				if (TAG_PLANS.equals(cachjsonStr)) {
					// The response is written to preferences below, so later starts read the cache
					// instead of downloading.
					jsonStr = sh.makeServiceCall(url, 1);
					tmpjsonStr = jsonStr;
					// Inside this branch cachjsonStr is still the placeholder, so the else branch
					// below is the one taken.
					if (!TAG_PLANS.equals(cachjsonStr)) {
						if (tmpjsonStr.equalsIgnoreCase(cachjsonStr))
							;
						else {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString(GP3G, jsonStr);
							editor.commit();
						}
					} else {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(GP3G, jsonStr);
						editor.commit();
					}
				} else {
					// Online with a real cache, the server is not contacted. Only the Update item
					// forces a new download.
					tmpjsonStr = cachjsonStr;
				}
			} else {
				tmpjsonStr = cachjsonStr;

			}

			// A null download result leaves the list empty, and only the log line below records
			// it.
			if (tmpjsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(tmpjsonStr);

					// Getting JSON Array node
					plan = jsonObj.getJSONArray(TAG_PLANS);
					// looping through all plans
					for (int r = 0; r < plan.length(); r++) {
						JSONObject cplan = plan.getJSONObject(r);

						vol = cplan.getJSONArray(TAG_SUBPLANS[r]);

						// looping through all packages of the plan
						for (int i = 0; i < vol.length(); i++) {
							// Every package must carry all six keys. A missing key makes getString
							// throw, which ends the whole parse while keeping the packages already
							// added.
							JSONObject c = vol.getJSONObject(i);

							String speedno = c.getString(TAG_SPEED);
							String name = c.getString(TAG_NAME);
							String data_vol = c.getString(TAG_DATA_VOL);
							String subs_fee = c.getString(TAG_SUBS_FEE);
							String usage_val = c.getString(TAG_USAGE_VAL);
							String subs_code = c.getString(TAG_SUBS_CODE);

							// tmp hashmap for single contact
							HashMap<String, String> contact = new HashMap<String, String>();

							// adding each child node to HashMap key => value
							contact.put(TAG_SPEED, speedno);
							contact.put(TAG_NAME, name);
							contact.put(TAG_DATA_VOL, data_vol);
							contact.put(TAG_SUBS_FEE, subs_fee);
							contact.put(TAG_USAGE_VAL, usage_val);
							contact.put(TAG_SUBS_CODE, subs_code);
							// adding contact to contact list
							contactList.add(contact);

						}
					}

				} catch (JSONException e) {
					// Parse errors are only printed, and any packages added before the error are
					// still shown.
					e.printStackTrace();
					
				}

			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();
			// This reads the connectivity result stored by doInBackground, so the ad appears only
			// if the device was online at load time.
			if (ninfo != null && ninfo.isConnectedOrConnecting()) {
				adView.setVisibility(View.VISIBLE);
			}
			LinearLayout ll = (LinearLayout) findViewById(R.id.tmenu);
			ListView listView = (ListView) findViewById(R.id.list);
			ll.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			// MyAdapter receives the same list object that was filled on the background thread.
			MyAdapter userAdapter = new MyAdapter(GPActivity.this,
					contactList);
			listView.setAdapter(userAdapter);
		}

	}

	/**
	 * Alert for the Update item. WiFi and 2G/3G open the settings screen and close this activity,
	 * while Back only dismisses the dialog and leaves the current list in place.
	 */
	private void buildAlertMessageNoInternet() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"The Internet connection seems to be disabled, you have to enable it.")
				.setCancelable(false)
				.setNegativeButton("WiFi",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								startActivity(new Intent(
										Settings.ACTION_WIFI_SETTINGS));
								dialog.dismiss();
								GPActivity.this.finish();

							}
						})
				.setNeutralButton("2G/3G",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								startActivity(new Intent(
										Settings.ACTION_DATA_ROAMING_SETTINGS));
								dialog.dismiss();
								GPActivity.this.finish();
							}
						})
				.setPositiveButton("Back",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Alert for a start with no cache. Unlike the Update variant, Back also finishes the activity,
	 * because there is no list to return to.
	 */
	private void buildAlertMessageNoInternet2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"The Internet connection seems to be disabled, you have to enable it.")
				.setCancelable(false)
				.setNegativeButton("WiFi",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								startActivity(new Intent(
										Settings.ACTION_WIFI_SETTINGS));
								dialog.dismiss();
								GPActivity.this.finish();

							}
						})
				.setNeutralButton("2G/3G",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								startActivity(new Intent(
										Settings.ACTION_DATA_ROAMING_SETTINGS));
								dialog.dismiss();
								GPActivity.this.finish();
							}
						})
				.setPositiveButton("Back",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
								GPActivity.this.finish();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		// A load still running when the screen goes must not leave its dialog behind.
		if (pDialog != null) {
			pDialog.dismiss();
		}
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
