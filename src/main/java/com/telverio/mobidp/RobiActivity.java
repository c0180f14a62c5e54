/*
 * Shows a list of Robi 3G data plans, read from a JSON document that is fetched over HTTP and then
 * kept as a string in shared preferences under the R3G key. onCreate styles the header and starts
 * an ad. It then runs the RGetvol task if a cached copy exists or a network is up; otherwise it
 * opens a dialog that closes the screen. RGetvol fetches only when nothing is cached and parses
 * the plans into contactList on a background thread, and onPostExecute binds that list to the
 * ListView. The Update menu item resets the cache to its marker and relaunches the activity, so
 * the next load fetches again.
 */
package com.telverio.mobidp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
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

/**
 * The UI thread and RGetvol's worker thread share the fields below: doInBackground writes cm,
 * ninfo, vol and contactList, and onPostExecute reads them after it finishes.
 */
public class RobiActivity extends Activity {

    /**
     * Stays null until onPreExecute creates it, which is why onDestroy checks for null before
     * dismissing.
     */
    private ProgressDialog pDialog;
    // URL to get plans JSON
    private static String url = "http://plans-host.example/MobIDP/robi3g.json";
    // JSON Node names
    private static final String TAG_PLANS = "3G";
    /**
     * Each name is used twice: as the JSON key read from each plan object, and as the key of that
     * plan's row map handed to MyAdapter.
     */
    private static final String TAG_NAME = "name", TAG_DATA_VOL = "data_vol", TAG_SUBS_FEE = "subs_fee",
            TAG_USAGE_VAL = "usage_val", TAG_SUBS_CODE = "subs_code";
    // plans JSONArray
    JSONArray vol = null;
    JSONArray plan = null;
    // Hashmap for ListView
    public ArrayList<HashMap<String, String>> contactList;
    SharedPreferences preferences;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String R3G = "R3G";
    /**
     * cachjsonStr holds the cached plans JSON or the marker "3G". jsonStr holds the fresh
     * response. tmpjsonStr holds whichever of the two is parsed.
     */
    String jsonStr,tmpjsonStr,cachjsonStr;
    /**
     * Each connectivity check reloads these. The values set in doInBackground are the ones
     * onPostExecute later reads to decide on the ad.
     */
    ConnectivityManager cm;
    NetworkInfo ninfo;
    AdRequest adRequest;
    AdView adView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        TextView sp = (TextView) findViewById(R.id.speed);
        TextView dv = (TextView) findViewById(R.id.data_vol);
        TextView sf = (TextView) findViewById(R.id.subs_fee);
        TextView uv = (TextView) findViewById(R.id.usage_val);
        TextView sc = (TextView) findViewById(R.id.subs_code);
        sp.setTypeface(tf);
        dv.setTypeface(tf);
        sf.setTypeface(tf);
        uv.setTypeface(tf);
        sc.setTypeface(tf);
        dv.setBackgroundResource(R.drawable.rbar);
        sf.setBackgroundResource(R.drawable.rbar);
        uv.setBackgroundResource(R.drawable.rbar);
        sc.setBackgroundResource(R.drawable.rbar);
        LinearLayout ssmenu = (LinearLayout) findViewById(R.id.ssmenu);
        ssmenu.setBackgroundResource(R.drawable.rbar);
        // Rebuilt on each onCreate, so a relaunch after Update starts from an empty
        // list instead of adding to the previous rows.
        contactList = new ArrayList<HashMap<String, String>>();
        TextView title = (TextView) findViewById(R.id.title);
        Typeface ttf = Typeface.createFromAsset(getAssets(), "LONGDON_.TTF");
        // The ad is requested at once, but onPostExecute sets the view visible only when a network
        // was up at load time.
        adView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        title.setTypeface(ttf);
        title.setText("Robi");
        title.setTextColor(Color.WHITE);
        title.setBackgroundResource(R.drawable.rbar);

        // "3G" marks that no cached plans are stored
        cachjsonStr = preferences.getString(R3G, "3G");
        // A cached copy is enough to show plans offline, so the network is checked only when
        // nothing is cached. Example: a first launch with no connection finds "3G", sees a null
        // ninfo and opens the dialog.
        if(!"3G".equals(cachjsonStr)){
            new RGetvol().execute();
        }else {
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            ninfo = cm.getActiveNetworkInfo();

            if (ninfo != null && ninfo.isConnectedOrConnecting()) {
                new RGetvol().execute();
            } else {
                // Every button of this dialog finishes the activity, because with no cache and no
                // network there is nothing to list.
                buildAlertMessageNoInternet2();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.layout.menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.update:
                cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                ninfo = cm.getActiveNetworkInfo();

                // Update is allowed only with a network. Resetting R3G to "3G" makes the
                // relaunched instance fetch. Done offline, that instance would find no cache and
                // no network and close.
                if (ninfo != null && ninfo.isConnectedOrConnecting()) {
                    Editor editor = preferences.edit();
                    editor.putString(R3G, "3G");
                    // commit writes synchronously, so the marker is stored before the new instance
                    // reads R3G in its onCreate.
                    editor.commit();
                    Intent intents= new Intent(RobiActivity.this, RobiActivity.class);
                    startActivity(intents);
                    // Finishing leaves only the relaunched instance, whose onCreate builds an
                    // empty contactList and loads again.
                    finish();
                }else {
                    // This dialog's Back button only dismisses it, so the plans already listed
                    // stay on screen.
                    buildAlertMessageNoInternet();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Used from onCreate when there is nothing to show. All three buttons end the activity, and
     * two of them open the system settings first.
     */
    private void buildAlertMessageNoInternet2() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The Internet connection seems to be disabled, you have to enable it.")
                .setCancelable(false)
                .setNegativeButton("WiFi",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNeutralButton("2G/3G",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                                dialog.dismiss();
                                finish();
                            }
                        })

                .setPositiveButton("Back",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Used from the Update item while plans are already shown. Only the settings buttons end the
     * activity.
     */
    private void buildAlertMessageNoInternet() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The Internet connection seems to be disabled, you have to enable it.")
                .setCancelable(false)
                .setNegativeButton("WiFi",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNeutralButton("2G/3G",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                                dialog.dismiss();
                                finish();
                            }
                        })

                .setPositiveButton("Back",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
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
        // Releases the ad view together with the activity.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
     * worker. The background step completes before onPostExecute, so contactList is full when it
     * is bound.
     */
    private class RGetvol extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(RobiActivity.this);
            pDialog.setMessage("Updating...");
            // The user cannot cancel the dialog. onPostExecute or onDestroy dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @SuppressWarnings("deprecation")
		@Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Connectivity is read again here because onCreate skips the check when a cache
            // exists. The ninfo set here also drives the ad in onPostExecute.
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            ninfo = cm.getActiveNetworkInfo();
            // A fetch happens only with a network and no cache. When a cache exists, the stored
            // string is parsed even online, so changed plans appear only after Update.
            if (ninfo != null && ninfo.isConnectedOrConnecting() && "3G".equals(cachjsonStr)) {
                // Making a request to url and getting response
                jsonStr = sh.makeServiceCall(url, 1);
                tmpjsonStr = jsonStr;
                if (!"3G".equals(cachjsonStr)) {
                    if (!tmpjsonStr.equalsIgnoreCase(cachjsonStr)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(R3G, jsonStr);
                        editor.commit();
                    }

                } else {
                    // The response becomes the cache, so later launches parse it without any
                    // request.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(R3G, jsonStr);
                    editor.commit();
                }

            } else {
                // Reached with a cache, or with no network. If the network dropped after
                // onCreate's check, this is the marker "3G". new JSONObject rejects it with a
                // JSONException, and the list stays empty.
                tmpjsonStr = cachjsonStr;
            }

            // A null string leaves the list empty. onPostExecute still runs and shows the empty
            // list.
            if (tmpjsonStr != null) {
                try {
                    // The text must be an object whose "3G" key holds an array of plan objects,
                    // such as {"3G":[{"name":...,"data_vol":...},...]}.
                    JSONObject jsonObj = new JSONObject(tmpjsonStr);

                    // Getting JSON Array node
                    vol = jsonObj.getJSONArray(TAG_PLANS);

                    // looping through All Plans
                    for (int j = 0; j < vol.length(); j++) {
                        // getString throws when a key is missing, which ends the loop and keeps
                        // the rows already added. Example: if the third plan lacks subs_code, two
                        // rows are shown.
                        JSONObject c = vol.getJSONObject(j);
                        String name = c.getString(TAG_NAME);
                        String data_vol = c.getString(TAG_DATA_VOL);
                        String subs_fee = c.getString(TAG_SUBS_FEE);
                        String usage_val = c.getString(TAG_USAGE_VAL);
                        String subs_code = c.getString(TAG_SUBS_CODE);
                        // tmp hashmap for single plan
                        HashMap<String, String> contact = new HashMap<String, String>();

                        // adding each child node to HashMap key => value

                        contact.put(TAG_NAME, name);
                        contact.put(TAG_DATA_VOL, data_vol);
                        contact.put(TAG_SUBS_FEE, subs_fee);
                        contact.put(TAG_USAGE_VAL, usage_val);
                        contact.put(TAG_SUBS_CODE, subs_code);

                        // adding contact to contact list
                        contactList.add(contact);
                    }
                } catch (JSONException e) {
                    // The exception is only printed, so a broken document shows as a short or
                    // empty list rather than an error.
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            // Updating parsed JSON data into ListView
            if (ninfo != null && ninfo.isConnectedOrConnecting()) {
                adView.setVisibility(View.VISIBLE);
            }
            LinearLayout ll = (LinearLayout)findViewById(R.id.tmenu);
            ListView listView = (ListView) findViewById(R.id.list);
            ll.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            // The adapter gets the list that doInBackground filled. No later load adds to it,
            // because Update relaunches the activity.
            MyAdapter userAdapter = new MyAdapter(RobiActivity.this, contactList);
            listView.setAdapter(userAdapter);
        }

    }


}
