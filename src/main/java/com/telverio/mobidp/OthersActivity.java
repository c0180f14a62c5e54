/*
 * Shows a list of promotional plans parsed from a JSON document that is either downloaded or read
 * back from a SharedPreferences cache. onCreate styles the header, loads an ad, and starts the
 * OthersGetvol task at once when a cached document exists; otherwise it checks connectivity first
 * and shows a blocking dialog when offline. The task downloads only when the cache is empty,
 * stores the response, and parses its "3G" array into contactList, which onPostExecute binds
 * through MyAdapter. The Update menu item resets the cache and restarts the activity so the next
 * load downloads again.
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

@SuppressWarnings("deprecation")
public class OthersActivity extends Activity {


    // Hashmap for ListView
    public ArrayList<HashMap<String, String>> contactList;
    /**
     * Requested only when nothing is cached.
     */
    private static String url = "http://data.example/MobIDP/others.json";
    // JSON Node names
    private static final String TAG_PLANS = "3G";
    private static final String TAG_NAME = "name";
    private static final String TAG_DATA_VOL = "data_vol";
    private static final String TAG_SUBS_FEE = "subs_fee";
    private static final String TAG_USAGE_VAL = "usage_val";
    private static final String TAG_SUBS_CODE = "subs_code";
    /**
     * Holds the array parsed in doInBackground.
     */
    JSONArray vol = null;
    JSONArray plan = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, or in onDestroy if the screen goes
     * first.
     */
    private ProgressDialog pDialog;
    // Internet detector
    ConnectivityManager cm;
    NetworkInfo ninfo;
    LinearLayout tmenu;
    TextView none;
    AdView adView;
    AdRequest adRequest;
    /**
     * Preferences file and key under which the raw JSON text is kept; the stored value "3G" means
     * no document is cached.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences preferences;
    public static final String OTHER3G = "OTHER3G";
    /**
     * cachjsonStr is the cached text read in onCreate, jsonStr the downloaded response, and
     * tmpjsonStr whichever of them gets parsed.
     */
    String cachjsonStr, jsonStr, tmpjsonStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be opened before the cache check below reads from it.
        preferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        Typeface tf=Typeface.createFromAsset(getAssets(),"Comfortaa-Bold.ttf");
        tmenu = (LinearLayout)findViewById(R.id.tmenu);
        TextView sp = (TextView)findViewById(R.id.speed);
        TextView dv = (TextView)findViewById(R.id.data_vol);
        TextView sf = (TextView)findViewById(R.id.subs_fee);
        TextView uv = (TextView)findViewById(R.id.usage_val);
        TextView sc = (TextView)findViewById(R.id.subs_code);
        none = (TextView)findViewById(R.id.none);
        sp.setTypeface(tf);
        dv.setTypeface(tf);
        sf.setTypeface(tf);
        uv.setTypeface(tf);
        sc.setTypeface(tf);
        none.setTypeface(tf);
        // The first header column is relabelled because rows here carry operator names rather than
        // speeds.
        sp.setText("Names of Operators");
        dv.setBackgroundResource(R.drawable.otherbar);
        sf.setBackgroundResource(R.drawable.otherbar);
        uv.setBackgroundResource(R.drawable.otherbar);
        sc.setBackgroundResource(R.drawable.otherbar);
        none.setBackgroundResource(R.drawable.otherbar);
        LinearLayout ssmenu = (LinearLayout)findViewById(R.id.ssmenu);
        ssmenu.setBackgroundResource(R.drawable.otherbar);

        // A fresh list on each onCreate keeps rows from doubling when Update restarts the
        // activity.
        contactList = new ArrayList<HashMap<String, String>>();
        TextView title = (TextView)findViewById(R.id.title);
        Typeface ttf=Typeface.createFromAsset(getAssets(),"LONGDON_.TTF");

        // The ad is requested at once; onPostExecute makes the AdView visible only when a network
        // was present during the load.
        adView = (AdView)findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        title.setTypeface(ttf);
        title.setText("Promotional Packages of All Operators");
        title.setTextColor(Color.WHITE);
        title.setBackgroundResource(R.drawable.otherbar);
        // Returns "3G" when no document has been stored yet.
        cachjsonStr = preferences.getString(OTHER3G, "3G");
        // A cached document can be parsed without a connection, so no network check is made on
        // this path.
        if (!"3G".equals(cachjsonStr)){
            new OthersGetvol().execute();
        }else {
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            ninfo = cm.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a connection still being set up as online.
            if (ninfo!=null&&ninfo.isConnectedOrConnecting()){
                new OthersGetvol().execute();
            }else {
                // With nothing cached and no network there is nothing to show, so every button of
                // this dialog ends the activity.
                buildAlertMessageNoInternet2();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the menu appear.
        getMenuInflater().inflate(R.layout.menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Runs only when online: writing "3G" empties the cache, and commit writes it before
            // the restart, so the new instance's onCreate sees no cache and downloads again;
            // finish stops the old instance staying behind it.
            case R.id.update:
                cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                ninfo = cm.getActiveNetworkInfo();
                if (ninfo != null && ninfo.isConnectedOrConnecting()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(OTHER3G, "3G");
                    editor.commit();
                    Intent intents = new Intent(this, OthersActivity.class);
                    startActivity(intents);
                    finish();
                }else {
                    // Offline, the cache is left as is and the current list stays on screen.
                    buildAlertMessageNoInternet();
                }
                return true;
            // Items other than Update get the default handling.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Startup dialog for when nothing is cached and there is no network; WiFi and 2G/3G first open
     * the matching system settings screen, then each button closes the dialog and finishes the
     * activity.
     */
    private void buildAlertMessageNoInternet2() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The Internet connection seems to be disabled, you have to enable it.")
                .setCancelable(false)
                .setNegativeButton("WiFi", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNeutralButton("2G/3G", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS));
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton("Back", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * Same dialog for Update while offline; it differs only in Back, which closes the dialog and
     * leaves the activity and its list in place.
     */
    private void buildAlertMessageNoInternet() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The Internet connection seems to be disabled, you have to enable it.")
                .setCancelable(false)
                .setNegativeButton("WiFi", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNeutralButton("2G/3G", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS));
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton("Back", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * Shows the progress dialog on the UI thread, fetches and parses on a worker thread, then
     * binds the list on the UI thread; onCreate starts it once per activity instance.
     */
    private class OthersGetvol extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(OthersActivity.this);
            pDialog.setMessage("Updating...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response

            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Connectivity is checked again on the worker thread; ninfo is kept for the ad
            // decision in onPostExecute.
            ninfo = cm.getActiveNetworkInfo();
            // Downloads only when online and the cache is empty; when a document is cached it is
            // parsed even if a network is available.
            if (ninfo != null && ninfo.isConnectedOrConnecting() && "3G".equals(cachjsonStr)) {
                // A blocking request, made on the worker thread; the null check below decides
                // whether anything gets parsed.
                jsonStr = sh.makeServiceCall(url, 1);
                tmpjsonStr = jsonStr;
                if (!"3G".equals(cachjsonStr)) {
                    if (!tmpjsonStr.equalsIgnoreCase(cachjsonStr)) {
                        none.setVisibility(View.GONE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(OTHER3G, jsonStr);
                        editor.commit();

                    }
                }else {
                    // Saving the response lets later launches parse it without a network.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(OTHER3G, jsonStr);
                    editor.commit();
                }
            }else{
                // If the connection dropped after onCreate's check while the cache is empty, this
                // is "3G", which is not a JSON object, so parsing throws and the none view is
                // shown.
                tmpjsonStr = cachjsonStr;
            }

            if (tmpjsonStr != null) {
                try {
                    // Throws JSONException when the text is not a JSON object; the catch below
                    // handles it.
                    JSONObject jsonObj = new JSONObject(tmpjsonStr);

                    // Getting JSON Array node
                    vol = jsonObj.getJSONArray(TAG_PLANS);


                    // looping through All plans
                    for (int j = 0; j < vol.length(); j++) {
                        // Each element must hold all five keys, since getString throws on a
                        // missing one; with five elements and the third lacking subs_fee, rows one
                        // and two are kept and the rest are dropped.
                        JSONObject c = vol.getJSONObject(j);

                        String name = c.getString(TAG_NAME);
                        String data_vol = c.getString(TAG_DATA_VOL);
                        String subs_fee = c.getString(TAG_SUBS_FEE);
                        String usage_val = c.getString(TAG_USAGE_VAL);
                        String subs_code = c.getString(TAG_SUBS_CODE);

                        // tmp hashmap for single contact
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
                    // Views may only be touched on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The none view shows that the document could not be parsed; the rows
                            // added before the failure are still listed.
                            none.setVisibility(View.VISIBLE);
                        }
                    });
                    e.printStackTrace();

                }

            } else {
                // Only logged; contactList stays empty but is still bound in onPostExecute.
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
            // The AdView is made visible only if a network was present during the load.
            if (ninfo!=null&&ninfo.isConnectedOrConnecting()){adView.setVisibility(View.VISIBLE);}
            /**
             * Updating parsed JSON data into ListView
             * */
            ListView listView = (ListView)findViewById(R.id.list);
            // The header and list are revealed even when contactList is empty.
            tmenu.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            // The adapter wraps contactList itself, so it shows exactly the rows parsed above.
            final MyAdapter userAdapter = new MyAdapter(OthersActivity.this, contactList);
            listView.setAdapter(userAdapter);
        }


    }


    @Override
    public void onDestroy() {
        // A load still running when the screen goes must not leave its dialog behind.
        if (pDialog != null) {
            // pDialog is still null when the offline dialog path kept the task from starting.
            pDialog.dismiss();
        }
        // Destroy the AdView.
        if (adView != null) {
            // Frees the AdView's resources before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }


}
