/*
 * Counts finished games in the private "apprater" preferences and, on every fifth count, shows a
 * dialog that links to the store listing. app_launched reads the count, raises it and decides
 * whether to show the dialog. showRateDialog builds that dialog, and its rate button sets the
 * "dontshowagain" flag, which makes app_launched return before it counts again.
 */
package com.eldanor.seriea2015;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	/**
	 * Counts the finished games; every fifth one asks the player to rate the app, until the
	 * rate button has been used.
	 */
	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		// commit writes at once, so the next finished game reads the raised count.
		prefs.edit().putLong("launch_count", launch_count).commit();
		// Example: the fifth finished game stores 5, and 5 % 5 == 0 opens the dialog; games 6 to 9
		// do not, and game 10 does.
		if (launch_count % LAUNCHES_UNTIL_PROMPT == 0) {
			showRateDialog(mContext, prefs);
		}
	}

	/**
	 * Built like Home.showErrorMessage, with a rate button above the close button.
	 */
	private static void showRateDialog(final Context mContext, final SharedPreferences prefs) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getResources().getString(R.string.app_name));
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setText(mContext.getResources().getString(R.string.rate_message));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		Button b1 = new Button(mContext);
		b1.setText(mContext.getResources().getString(R.string.rate_now));
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before leaving for the store, so later calls to app_launched neither count
				// nor prompt.
				prefs.edit().putBoolean("dontshowagain", true).commit();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(Home.getStoreUrl())));
				dialog.dismiss();
			}
		});
		ll.addView(b1);
		Button b3 = new Button(mContext);
		b3.setText(mContext.getResources().getString(R.string.dialog_close));
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing leaves the flag unset, so the prompt comes back five games later.
				dialog.dismiss();
			}
		});
		ll.addView(b3);
		dialog.setContentView(ll);
		dialog.show();
	}
}
