/*
 * Shows Teletalk 3G data plans grouped by speed, read from a JSON document that is fetched over
 * HTTP and cached as a string in shared preferences under the tt3g key. onCreate styles the header
 * and starts an ad. It then runs the TGetvol task if a cached copy exists or a network is up;
 * otherwise it opens a dialog that closes the screen. TGetvol fetches only when nothing is cached,
 * flattens the nested speed groups into one contactList on a background thread, and onPostExecute
 * binds that list to the ListView. The Update menu item resets the cache to the "3G" marker and
 * relaunches the activity, so the next load fetches again.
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
 * The UI thread and TGetvol's worker thread share the fields below: doInBackground writes cm,
 * ninfo, plan, vol and contactList, and onPostExecute reads them once it has finished.
 */
public class TeletalkActivity extends Activity {

    /**
     * Stays null until onPreExecute creates it, which is why onDestroy checks for null before
     * dismissing.
     */
    private ProgressDialog pDialog;
    // URL to get plans JSON
    private static String url = "http://plans-host.example/MobIDP/teletalk.json";
    // JSON Node names
    private static final String TAG_PLANS = "3G",
            TAG_SPEED = "speed", TAG_DATA_VOL = "data_vol", TAG_SUBS_FEE = "subs_fee",
            TAG_USAGE_VAL = "usage_val", TAG_SUBS_CODE = "subs_code";
    // sub-plan node names, one per entry of the plans array
    private static final String[] TAG_SUBPLANS = {"256_kbps","512_kbps", "1_mbps", "2_mbps", "4_mbps"};
    int flag = 0;
    String jsonStr = null;
    String tmpjsonStr = null;
    /**
     * Holds the cached plans JSON or the marker "3G". tmpjsonStr is the string that is actually
     * parsed, either this one or the fresh jsonStr.
     */
    String cachjsonStr = null;
    // plans JSONArray
    JSONArray vol = null;
    JSONArray plan = null;
    // Hashmap for ListView
    public ArrayList<HashMap<String, String>> contactList;
    /**
     * This is the same preferences file name that RobiActivity uses. The two screens stay apart
     * because each uses its own key.
     */
    SharedPreferences preferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Key of the cached JSON. It differs from RobiActivity's R3G, so each screen keeps its own
     * copy in the shared file.
     */
    public static final String TT3G = "tt3g";
    ConnectivityManager cm;
    /**
     * Each connectivity check reloads this. The value set in doInBackground is the one
     * onPostExecute reads to decide on the ad.
     */
    NetworkInfo ninfo;
    AdRequest adRequest;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        TextView title = (TextView) findViewById(R.id.title);
        Typeface ttf = Typeface.createFromAsset(getAssets(), "LONGDON_.TTF");
        title.setTypeface(ttf);
        title.setText("Teletalk");
        title.setBackgroundResource(R.drawable.ttbar);

        TextView sp = (TextView) findViewById(R.id.speed);
        TextView dv = (TextView) findViewById(R.id.data_vol);
        TextView sf = (TextView) findViewById(R.id.subs_fee);
        TextView uv = (TextView) findViewById(R.id.usage_val);
        TextView sc = (TextView) findViewById(R.id.subs_code);

        Typeface tf = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        sp.setTypeface(tf);
        dv.setTypeface(tf);
        sf.setTypeface(tf);
        uv.setTypeface(tf);
        sc.setTypeface(tf);
        dv.setBackgroundResource(R.drawable.ttbar);
        sf.setBackgroundResource(R.drawable.ttbar);
        uv.setBackgroundResource(R.drawable.ttbar);
        sc.setBackgroundResource(R.drawable.ttbar);
        LinearLayout ssmenu = (LinearLayout) findViewById(R.id.ssmenu);
        ssmenu.setBackgroundResource(R.drawable.ttbar);
        // Rebuilt on each onCreate, so a relaunch after Update starts from an empty
        // list instead of adding to the earlier rows.
        contactList = new ArrayList<HashMap<String, String>>();
        // The ad is requested at once, but onPostExecute sets the view visible only when a network
        // was up at load time.
        adView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
        // "3G" marks that no cached plans are stored
        cachjsonStr = preferences.getString(TT3G, "3G");

        // A cached copy is enough to show plans offline, so the network is checked only when
        // nothing is cached. Example: a first launch offline finds "3G", sees a null ninfo and
        // opens the dialog.
        if (!"3G".equals(cachjsonStr)) {
            new TGetvol().execute();
        } else {

            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            ninfo = cm.getActiveNetworkInfo();

            if (ninfo != null && ninfo.isConnectedOrConnecting()) {
                new TGetvol().execute();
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

                cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                ninfo = cm.getActiveNetworkInfo();

                // Update is allowed only with a network. Resetting tt3g to "3G" makes the
                // relaunched instance fetch. Done offline, that instance would find no cache and
                // no network and close.
                if (ninfo != null && ninfo.isConnectedOrConnecting()) {
                    Editor editor = preferences.edit();
                    editor.putString(TT3G, "3G");
                    // commit writes synchronously, so the marker is stored before the new instance
                    // reads tt3g in its onCreate.
                    editor.commit();
                    Intent intents = new Intent(TeletalkActivity.this, TeletalkActivity.class);
                    startActivity(intents);
                    // Finishing leaves only the relaunched instance, whose onCreate starts from an
                    // empty contactList.
                    finish();
                } else {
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
     * Used from the Update item while plans are already shown. Only the two settings buttons end
     * the activity.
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

    /**
     * Used from onCreate when nothing can be shown. All three buttons end the activity, and two of
     * them open the system settings first.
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

    @Override
    public void onDestroy() {
        // A load still running when the screen goes must not leave its dialog behind.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        if (adView != null) {
            // Releases the ad view together with the activity.
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
     * worker. The background step completes before onPostExecute, so contactList is full when it
     * is bound.
     */
    private class TGetvol extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(TeletalkActivity.this);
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
                        Editor editor = preferences.edit();
                        editor.putString(TT3G, jsonStr);
                        editor.commit();
                    }

                } else {
                    // The response becomes the cache, so later launches parse it without any
                    // request.
                    Editor editor = preferences.edit();
                    editor.putString(TT3G, jsonStr);
                    editor.commit();
                }
            } else {
                //show only cached plans here
                tmpjsonStr = cachjsonStr;
            }

            // A null string leaves the list empty. Without a cache, if the network dropped after
            // onCreate's check, the string is the marker "3G". new JSONObject then throws a
            // JSONException, and the list again stays empty.
            if (tmpjsonStr != null) {
                try {
                    // The text must be an object whose "3G" key holds an array of groups, each a
                    // one-key object wrapping a row array, such as
                    // {"3G":[{"256_kbps":[{...}]},{"512_kbps":[...]},...]}.
                    JSONObject jsonObj = new JSONObject(tmpjsonStr);

                    // Getting JSON Array node
                    plan = jsonObj.getJSONArray(TAG_PLANS);

                    // looping through All Plans
                    for (int i = 0; i < plan.length(); i++) {

                        JSONObject cplan = plan.getJSONObject(i);
                        // Group i is read by the i-th name in TAG_SUBPLANS, so groups must come in
                        // that order and number at most five. Example: element 2 must hold
                        // "1_mbps"; any other key there throws a JSONException.
                        vol = cplan.getJSONArray(TAG_SUBPLANS[i]);

                        // looping through All subPlans

                        for (int j = 0; j < vol.length(); j++) {
                            // getString throws when a key is missing, which ends both loops and
                            // keeps the rows already added. Example: if the second row of
                            // "512_kbps" lacks subs_fee, only the rows before it are listed.
                            JSONObject c = vol.getJSONObject(j);
                            // Rows carry the speed key in place of the name key that RobiActivity
                            // uses. All rows from every group go into one flat list, in group
                            // order.
                            String speedno = c.getString(TAG_SPEED);
                            String data_vol = c.getString(TAG_DATA_VOL);
                            String subs_fee = c.getString(TAG_SUBS_FEE);
                            String usage_val = c.getString(TAG_USAGE_VAL);
                            String subs_code = c.getString(TAG_SUBS_CODE);
                            // tmp hashmap for single plan
                            HashMap<String, String> contact = new HashMap<String, String>();

                            // adding each child node to HashMap key => value
                            contact.put(TAG_SPEED, speedno);
                            contact.put(TAG_DATA_VOL, data_vol);
                            contact.put(TAG_SUBS_FEE, subs_fee);
                            contact.put(TAG_USAGE_VAL, usage_val);
                            contact.put(TAG_SUBS_CODE, subs_code);

                            // adding contact to contact list
                            contactList.add(contact);
                        }
                    }

                } catch (JSONException e) {
                    // The exception is only printed, so a malformed document shows as a partial or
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
                // ninfo comes from doInBackground, so the ad shows only if a network was up while
                // the plans loaded.
                adView.setVisibility(View.VISIBLE);
            }
            LinearLayout ll = (LinearLayout) findViewById(R.id.tmenu);
            ListView listView = (ListView) findViewById(R.id.list);
            ll.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            // The adapter gets the list that doInBackground filled. No later load adds to it,
            // because Update relaunches the activity.
            MyAdapter userAdapter = new MyAdapter(TeletalkActivity.this, contactList);
            listView.setAdapter(userAdapter);

        }

    }


}
