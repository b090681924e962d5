/*
 * Keeps a launch counter and a stop flag in the private "apprater" preferences. Each app_launched
 * call adds one to the counter and, from the fifth launch on, shows a dialog. Its rate and
 * no-thanks buttons set the stop flag for good, and remind-me-later sets the counter back to zero.
 */
package com.quavetor.istaskmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, once there have been enough, asks the user to rate the app.
 */
public class AppRater {
	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once the flag is set, the method returns here and the counter is never touched again.
		if (prefs.getBoolean("dontshowagain", false))
			return;

		int launchCount = prefs.getInt("launch_count", 0) + 1;
		// commit writes at once, so the next call reads the new count even when calls follow each
		// other closely, as the tests' loops do.
		prefs.edit().putInt("launch_count", launchCount).commit();
		// The test is >= and not ==, so a dialog closed without any button keeps coming back: with
		// the count at 5, the next launch reads 6 and shows it again.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate)
				.setMessage(R.string.rateText)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is written before the market intent, so a start that fails
						// still ends the prompts.
						prefs.edit().putBoolean("dontshowagain", true).commit();
						// Like the other market links, nothing happens where no app handles it.
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + context.getPackageName())));
						} catch (Exception ex) {
						}
					}
				})
				.setNeutralButton(R.string.remindMeLater, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Counting starts again, so the prompt returns after as many launches.
						prefs.edit().putInt("launch_count", 0).commit();
					}
				})
				.setNegativeButton(R.string.noThanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
