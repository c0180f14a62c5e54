/*
 * Shows the details of one data package, passed in through the launching intent's extras, and lets
 * the user buy it. onCreate picks a path by the first character of the subscription code. Codes
 * starting with '*' go to call, which dials the code through a tel: URI. All other codes go to
 * sms, which texts the code. Both paths open a non-cancelable dialog showing the fee with 15%
 * added, and every button there finishes the activity.
 */
package com.telverio.mobidp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

public class DisView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms);

		// The extras must be present: a null bundle, a missing subs_code or an empty one makes
		// onCreate throw.
		String sp = this.getIntent().getExtras()
				.getString("speed"); 
		String dv = this.getIntent().getExtras().getString(
				"data_vol"); 

		String sf = this.getIntent().getExtras().getString(
				"subs_fee"); 
		String uv = this.getIntent().getExtras().getString(
				"usage_val"); 
		
		final String pack = this.getIntent().getExtras()
				.getString("subs_code");
		
		// An empty code has no index 0 and throws here. A missing speed shows as 3.5G on either
		// path.
		if (pack.toCharArray()[0]=='*'){
			
			if (sp == null) {
				sp="3.5G";
			} 
			call(sp, dv, uv, sf, pack);
		}else {
			if (sp == null) {
				sp="3.5G";
			}
			sms(sp, dv, uv, sf, pack);
		}
	}

	private void call(final String sp, final String dv, final String uv,
			final String sf, final String pack) {
		// The fee is split on any character followed by a space, since the dot is a regex
		// wildcard, and the second piece must parse as an int. For example "Tk. 150" gives ["Tk",
		// "150"], so charge is 150 and need is 150 + 22.5 = 172.5.
		String[] tmpsf = sf.split(". ");
		int charge = Integer.parseInt(tmpsf[1]);
		double need = charge + (charge * 0.15); // 15% vat
		// Because the dialog is not cancelable, back-press does nothing, so the screen closes only
		// through Yes or No.
		new AlertDialog.Builder(this)
				.setTitle("Calling")
				.setCancelable(false)

				.setIcon(R.drawable.icon)
				.setMessage(
						"Speed Upto: " + sp + "\n" + "Data Volume: " + dv
								+ "\n" + "Usage Validity: " + uv + "\n"
								+ "Subscription Fee: " + need
								+ " TAKA including vat." + "\n"
								+ "So your account has to more than " + need
								+ " TAKA.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The last character of the code is dropped and replaced by %23, the
							// URL encoding of '#', so that it is not read as the start of a URI
							// fragment. For example "*123#" becomes "tel:*123%23".
							String call = "tel:"
									+ pack.substring(0, pack.length() - 1)
									+ "%23";
							// ACTION_CALL places the call directly instead of opening the dialer.
							// A SecurityException from a missing call permission lands in the
							// catch below.
							Intent myIntent = new Intent(Intent.ACTION_CALL);
							myIntent.setData(Uri.parse(call));
							startActivity(myIntent);
							DisView.this.finish();
						} catch (Exception ex) {
							// The screen is closed after a failure too, once the toast is shown.
							Toast.makeText(getApplicationContext(),
									"Call faild, please try again later!",
									Toast.LENGTH_LONG).show();
							ex.printStackTrace();
							DisView.this.finish();
						}
					}
				})
				.setNeutralButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						DisView.this.finish();
					}
				}).show();
	}

	private void sms(final String sp, final String dv, final String uv,
			final String sf, final String pack) {
		String[] tmpsf = sf.split(". ");
		int charge = Integer.parseInt(tmpsf[1]);
		double need = charge + (charge * 0.15); // 15% vat
		new AlertDialog.Builder(this)
				.setTitle("Send SmS")
				.setCancelable(false)

				.setIcon(R.drawable.icon)
				.setMessage(
						"Speed Upto: " + sp + "\n" + "Data Volume: " + dv
								+ "\n" + "Usage Validity: " + uv + "\n"
								+ "Subscription Fee: " + need
								+ " TAKA including vat." + "\n"
								+ "So your account has to more than " + need
								+ " TAKA.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The subscription code itself is the message body, sent to 111.
							sendSMS("111", pack);
							DisView.this.finish();
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(),
									"SMS faild, please try again later!",
									Toast.LENGTH_LONG).show();
							ex.printStackTrace();
							DisView.this.finish();
						}
					}
				})
				.setNeutralButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						DisView.this.finish();
					}
				}).show();
	}

	/**
	 * Reports the outcome of the send through two broadcasts. The platform fires sentPI once the
	 * radio accepts or rejects the message, and deliveredPI once a delivery report returns.
	 */
	private void sendSMS(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Each PendingIntent carries only an action string, which the matching IntentFilter picks
		// up. With request code 0 and flags 0, a repeat call gets back the existing PendingIntent
		// for that action.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		// --- when the SMS has been sent ---
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// getResultCode is the status attached when sentPI fired. Any code not listed here
				// shows no toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS sent",
							Toast.LENGTH_LONG).show();
					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), "Generic failure",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), "No service",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), "Radio off",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), "Null PDU",
							Toast.LENGTH_SHORT).show();
					break;

				}
			}
		}, new IntentFilter(SENT));

		// ---when the SMS has been delivered---
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS delivered",Toast.LENGTH_LONG)
							.show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(getBaseContext(), "SMS not delivered",Toast.LENGTH_LONG)
							.show();
					break;
				}
			}
		}, new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();
		// Passing null as the service center makes the device use its default one.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

}
