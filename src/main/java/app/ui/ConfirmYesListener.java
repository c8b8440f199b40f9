/*
 * Bound to one AdHolder. On click it hands that holder to AppHelper.releaseAll, then finishes the
 * holder's activity and every activity below it in the same task.
 */
package app.ui;

import android.content.DialogInterface;

/** Quit's Yes: releases speech, sound and ads, then closes the app's activities. */
public class ConfirmYesListener implements DialogInterface.OnClickListener {
	public final AdHolder holder;

	public ConfirmYesListener(AdHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppHelper.releaseAll(holder);
		holder.activity.finishAffinity();
	}
}
