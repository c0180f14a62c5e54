/*
 * Shows one operator's 3G data plans, with name, data_vol, subs_fee, usage_val and subs_code for
 * each plan, from a JSON document that is cached in shared preferences under BL3G after its first
 * download. At startup, a cached document or a live connection starts BGetvol; with neither, a
 * dialog offers settings pages and closes the screen. BGetvol shows a progress dialog, downloads
 * and stores the document only while the cache holds the TAG_PLANS marker, parses it into
 * contactList in the background, then binds the list to a MyAdapter. The update menu item restores
 * the marker and relaunches the activity, which forces a new download.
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

public class BLinkActivity extends Activity {
	/**
	 * Same preferences file name AirtelActivity uses; the two documents are told apart by their
	 * keys.
	 */
	public static final String MyPREFERENCES = "MyPrefs" ;
	/**
	 * Cache key for this activity's document; a stored value equal to TAG_PLANS means nothing is
	 * cached.
	 */
	public static final String BL3G = "BL3g";
	
	// url to make request
    private static String url = "http://plans.example/MobIDP/blink3g.json";
    
    // JSON Node names
    private static final String TAG_PLANS = "3G";
    /**
     * JSON keys of each plan object, reused unchanged as the keys of every row map.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_DATA_VOL = "data_vol";
    private static final String TAG_SUBS_FEE = "subs_fee";
    private static final String TAG_USAGE_VAL = "usage_val";
    private static final String TAG_SUBS_CODE = "subs_code";
 
    // plans JSONArray
    JSONArray vol = null;
    JSONArray plan = null;

    // Hashmap for ListView
    public ArrayList<HashMap<String, String>> contactList;
    
    /**
     * Set by onPreExecute; onDestroy checks it for null because no load may have started.
     */
    private ProgressDialog pDialog;
    
    /**
     * cachjsonStr is the stored document or the marker, jsonStr the last response, tmpjsonStr the
     * text actually parsed.
     */
    String cachjsonStr,jsonStr, tmpjsonStr;
    
    SharedPreferences preferences;
    
    /**
     * Shared by onCreate, the update item and doInBackground; onPostExecute uses the ninfo from
     * doInBackground.
     */
    ConnectivityManager cm;
    NetworkInfo ninfo;
    
	AdView adView;
	AdRequest adRequest;
    
	/**
	 * Preferences are opened and contactList created before BGetvol can run, since the task reads
	 * the first and fills the second.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		adView = (AdView) findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		preferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

		
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
		TextView sp=(TextView)findViewById(R.id.speed);
		TextView dv=(TextView)findViewById(R.id.data_vol);
		TextView sf=(TextView)findViewById(R.id.subs_fee);
		TextView uv=(TextView)findViewById(R.id.usage_val);
		TextView sc=(TextView)findViewById(R.id.subs_code);
		sp.setText("Name");
		sp.setTypeface(tf);
		dv.setTypeface(tf);sf.setTypeface(tf);uv.setTypeface(tf);sc.setTypeface(tf);
		// All header cells, the menu strip and the title use this activity's bar drawable.
		dv.setBackgroundResource(R.drawable.blbar);
		sf.setBackgroundResource(R.drawable.blbar);
		uv.setBackgroundResource(R.drawable.blbar);
		sc.setBackgroundResource(R.drawable.blbar);
		LinearLayout ssmenu = (LinearLayout) findViewById(R.id.ssmenu);
		ssmenu.setBackgroundResource(R.drawable.blbar);
		
		
		TextView title = (TextView)findViewById(R.id.title);
		Typeface ttf = Typeface.createFromAsset(getAssets(), "LONGDON_.TTF");
		title.setTypeface(ttf);title.setText("Banglalink");title.setTextColor(Color. WHITE);
		title.setBackgroundResource(R.drawable.blbar);
		
		// Hashmap for ListView
		contactList = new ArrayList<HashMap<String, String>>();
		

		// "3G" is the marker for "nothing cached yet"
		cachjsonStr = preferences.getString(BL3G, TAG_PLANS);
		
		// With a document cached, loading proceeds without a network check, because doInBackground
		// parses the cache whenever the marker is absent.
		if(!TAG_PLANS.equals(cachjsonStr)){
        new BGetvol().execute();
		} else {
			cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			ninfo = cm.getActiveNetworkInfo();
					
					if (ninfo != null && ninfo.isConnectedOrConnecting()) {
						// Unlike the startup of AirtelActivity, no second ad request is made
						// before the download starts here.
						new BGetvol().execute();
					} else {
						// Offline and nothing cached: the dialog's buttons all end the activity.
						buildAlertMessageNoInternet2();	
					}
		} 		
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.layout.menu, menu);
    	return true;
    }
    
    // Action bar click handling
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // The marker written here empties the cache, and commit stores it synchronously, so the
        // relaunched instance takes the download path.
        case R.id.update:
			cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        ninfo = cm.getActiveNetworkInfo();
			
			if (ninfo != null && ninfo.isConnectedOrConnecting()) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(BL3G, TAG_PLANS);
				editor.commit();
				Intent intents = new Intent(BLinkActivity.this, BLinkActivity.class);
				startActivity(intents);
				finish();
			}else{
				// Without a connection the current list stays; Back in this dialog only dismisses
				// it.
				buildAlertMessageNoInternet();
			}
	        return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	   
		// Dialog when there is no internet access and nothing cached; every choice closes the activity
		private void buildAlertMessageNoInternet2() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("The Internet connection seems to be disabled, you have to enable it.")
	 		       .setCancelable(false)
	 		       .setNegativeButton("WiFi", new DialogInterface.OnClickListener() 
	 		       {
	 		           public void onClick(final DialogInterface dialog, final int id) 
	 		           {
	 		                // Sends the user to Wi-Fi settings and finishes rather than waiting
	 		                // for the connection.
	 		                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	 		                dialog.dismiss();
	 		                finish();
	 		           }
	 		            })
	 		        .setNeutralButton("2G/3G", new DialogInterface.OnClickListener() 
						           {
						                public void onClick(final DialogInterface dialog, final int id) 
						                {
						                	// The data roaming settings page is offered as the
						                	// 2G/3G choice.
						                	startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
						                	dialog.dismiss();
						                	finish();
						                }
						           })
	 		        .setPositiveButton("Back", new DialogInterface.OnClickListener() 
			           {
			                public void onClick(final DialogInterface dialog, final int id) 
			                {
			                	dialog.dismiss();
			                	finish();
			                }
			           });
	 		final AlertDialog alert = builder.create();
	 		alert.show();
	    }
	
	   
	   // Dialog when there is no internet access
	   private void buildAlertMessageNoInternet() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("The Internet connection seems to be disabled, you have to enable it.")
	 		       .setCancelable(false)
	 		       .setNegativeButton("WiFi", new DialogInterface.OnClickListener() 
	 		       {
	 		           public void onClick(final DialogInterface dialog, final int id) 
	 		           {
	 		                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	 		                dialog.dismiss();
	 		                finish();
	 		           }
	 		            })
	 		        .setNeutralButton("2G/3G", new DialogInterface.OnClickListener() 
						           {
						                public void onClick(final DialogInterface dialog, final int id) 
						                {
						                	startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
						                	dialog.dismiss();
						                	finish();
						                }
						           })
	 		        .setPositiveButton("Back", new DialogInterface.OnClickListener() 
			           {
			                public void onClick(final DialogInterface dialog, final int id) 
			                {
			                	// Back here keeps the activity open, unlike the dialog used at
			                	// startup.
			                	dialog.dismiss();
			                }
			           });
	 		final AlertDialog alert = builder.create();
	 		alert.show();
		}
		
    
    //call on 3g or 2g volume 
	private class BGetvol extends AsyncTask<Void, Void, Void> {
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(BLinkActivity.this);
            pDialog.setMessage("Updating...");
            // The user cannot cancel the dialog; onPostExecute or onDestroy removes it.
            pDialog.setCancelable(false);
            pDialog.show();
 
        }
 
        /**
         * Runs on a background thread; it writes cm, ninfo, the JSON strings and contactList for
         * onPostExecute to use.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        ninfo = cm.getActiveNetworkInfo();
			
			// A download happens only when connected and nothing is cached; otherwise cachjsonStr
			// is parsed as is.
			if (ninfo != null && ninfo.isConnectedOrConnecting() && TAG_PLANS.equals(cachjsonStr)) {
				
				// Making a request to url and getting response
		        jsonStr = sh.makeServiceCall(url, 1);
					        tmpjsonStr = jsonStr;
					        
					        // The outer test already required the marker, so control reaches the
					        // else branch and the response is stored under BL3G.
					        if(!TAG_PLANS.equals(cachjsonStr)){
					        	if (tmpjsonStr.equalsIgnoreCase(cachjsonStr)){
					        		// No need to do anything
					        	} else {
					            SharedPreferences.Editor editor = preferences.edit();
								editor.putString(BL3G, jsonStr);
								editor.commit();
					        	}
					        } else {
					            SharedPreferences.Editor editor = preferences.edit();
								editor.putString(BL3G, jsonStr);
								editor.commit();
					        }
			} else {
				// if Cached JSON is available
				tmpjsonStr = cachjsonStr;
			}	
 
	        // A null response skips parsing; the list is then bound with no rows.
	        if (tmpjsonStr != null) {
	            try {
	                // The document must be an object whose "3G" member is an array; an array of
	                // three plan objects yields three row maps in that order.
	                JSONObject jsonObj = new JSONObject(tmpjsonStr);
	 
	                // Getting JSON Array node
	                vol = jsonObj.getJSONArray(TAG_PLANS);
	 
	                // looping through all plans
	                for (int j = 0; j < vol.length(); j++) {
	                    JSONObject c = vol.getJSONObject(j);
	 
	                    // A missing key makes getString throw, which ends the loop at that entry
	                    // and keeps the rows before it.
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
	                // The error is only printed; onPostExecute still binds what was parsed.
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
            
            // Shows the banner only if doInBackground found a connection.
            if(ninfo != null && ninfo.isConnectedOrConnecting()){
            	adView.setVisibility(View.VISIBLE); 
           }
            
            // The header strip and list become visible only after loading ends.
            LinearLayout ll = (LinearLayout) findViewById(R.id.tmenu);
            ListView lv = (ListView) findViewById(R.id.list);
            ll.setVisibility(View.VISIBLE);	
            lv.setVisibility(View.VISIBLE);
            /**
             * Updating parsed JSON data into ListView
             * */
            MyAdapter userAdapter = new MyAdapter(BLinkActivity.this, contactList);
            // The adapter is given this instance's contactList itself.
            lv.setAdapter(userAdapter);
        }
    }
	
//For Ad
	@Override
	public void onDestroy() {
		// A load still running when the screen goes must not leave its dialog behind.
		if (pDialog != null) {
			pDialog.dismiss();
		}
		if (adView != null) {
			// Frees the ad banner before the activity is destroyed.
			adView.destroy();
		}
		super.onDestroy();
	}
}
