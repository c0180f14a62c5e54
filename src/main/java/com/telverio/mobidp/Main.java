/*
 * Start screen that sends the user to one mobile operator's package list. onCreate requests a
 * banner ad only when a network connection exists, and it registers this activity as the click
 * listener of six operator buttons. onClick maps each button id to the activity for that operator.
 * The options menu opens a social page, the store listing, a share chooser or an about dialog.
 * onDestroy releases the ad view when one was set up.
 */
package com.telverio.mobidp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Implementing View.OnClickListener lets a single onClick serve all six buttons, told apart by
 * view id.
 */
public class Main extends Activity implements View.OnClickListener {

	// For caching
	public static final String MyPREFERENCES = "MyPrefs";
	SharedPreferences preferences;

	AdRequest adRequest;
	AdView adView;
	ConnectivityManager cm;
	NetworkInfo ninfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		preferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		ninfo = cm.getActiveNetworkInfo();
		// Offline, adView stays null and no ad is requested, which is why onDestroy checks it for
		// null.
		if (ninfo != null && ninfo.isConnectedOrConnecting()) {
			adView = (AdView) this.findViewById(R.id.MadView);
			adRequest = new AdRequest.Builder().build();
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(adRequest);
		}
		ImageButton teletalk = (ImageButton) findViewById(R.id.teletalk);
		ImageButton gp = (ImageButton) findViewById(R.id.gp);
		ImageButton blink = (ImageButton) findViewById(R.id.blink);
		ImageButton airtel = (ImageButton) findViewById(R.id.airtel);
		ImageButton robi = (ImageButton) findViewById(R.id.robi);
		ImageButton others = (ImageButton) findViewById(R.id.others);
		
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		ninfo = cm.getActiveNetworkInfo();
		

		teletalk.setOnClickListener(this);
		gp.setOnClickListener(this);
		blink.setOnClickListener(this);
		airtel.setOnClickListener(this);
		robi.setOnClickListener(this);
		others.setOnClickListener(this);
	}

	/**
	 * Each case opens a new activity on top of this one and leaves Main on the back stack. An id
	 * with no case does nothing.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.teletalk:
			Intent inTT = new Intent(this, TeletalkActivity.class);
			startActivity(inTT);

			break;

		case R.id.gp: 
			Intent inGP = new Intent(this, GPActivity.class);
			startActivity(inGP);
			break;
		case R.id.blink:
			Intent inBLink = new Intent(this, BLinkActivity.class);
			startActivity(inBLink);
			  
			break;
		case R.id.airtel:
			Intent inAirtel = new Intent(this, AirtelActivity.class);
			startActivity(inAirtel);
			
			break;
		case R.id.robi: 
			Intent inRobi = new Intent(this, RobiActivity.class);
			startActivity(inRobi);
			break;
		case R.id.others: 
			Intent inOthers = new Intent(this, OthersActivity.class);
			startActivity(inOthers);
			break;

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu from the xml file
		getMenuInflater().inflate(R.layout.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result stays true for the four items handled here, which tells the framework the
		// selection was consumed. Other ids are passed to the superclass.
		boolean result = true;

		switch (item.getItemId()) {

		// menu like
		case R.id.menu_like:
			Intent intentfb = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://social.example/appmakers"));
			startActivity(intentfb);
			break;

			// menu rating
		case R.id.menu_rating:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The market: scheme is opened by the store app rather than a browser.
			intent.setData(Uri.parse("market://details?id=com.telverio.mobidp"));
			startActivity(intent);
			break;

		// menu share
		case R.id.menu_share:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The shared text is the store's web address, so recipients without the store app can
			// still open it.
			String shareBody = "http://play.google.com/store/apps/details?id=com.telverio.mobidp";
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Subject Here");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			// createChooser shows the list of share targets each time instead of using a saved
			// default.
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			break;

		// menu about
		case R.id.menu_about:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					Main.this);

			// set title
			alertDialogBuilder.setTitle("About the app");
			alertDialogBuilder.setIcon(R.drawable.icon);

			// set dialog message
			alertDialogBuilder
					.setMessage(
							"Mobile Internet Data Package\n"
									+ "\nVersion 1.0\n"
									+ "\nHere you can check out the latest 3G internet data packages of any "
									+ "mobile operators of Bangladesh. You can buy the packages, for this "
									+ "just press the button of a packages. Press the update option from "
									+ "the menu of any mobile operators and get the updated packages. In "
									+ "the NEW option you can check the promotional of temporary offered "
									+ "packages of all the operators.\n" + "\n\n"
									+ "A Sample Studio Production\n"
									+ "\nCopyright © 2014, Sample Studio, "
									+ "Bangladesh\n" + "\nAll Right Reserved")
					.setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								// OK only cancels the dialog. Because the dialog is cancelable,
								// back-press or a tap outside it closes it the same way.
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

								}

							});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
