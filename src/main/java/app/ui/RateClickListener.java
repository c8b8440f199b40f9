/*
 * A click stores RATING_READY as true through the given editor, with apply so the write finishes
 * in the background. It then dismisses the dialog and calls AppHelper.rateApp; the rating test
 * expects no further prompt once the flag is set.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import brabelio.runsfast.MyApp;

/** Rate button of the rating prompt: remembers the rating, closes the prompt and opens the store. */
public class RateClickListener implements View.OnClickListener {
	public final SharedPreferences.Editor editor;
	public final Dialog dialog;
	public final MyApp app;

	public RateClickListener(SharedPreferences.Editor editor, Dialog dialog, MyApp app) {
		this.editor = editor;
		this.dialog = dialog;
		this.app = app;
	}

	@Override
	public void onClick(View view) {
		editor.putBoolean("RATING_READY", true);
		editor.apply();
		dialog.dismiss();
		AppHelper.rateApp(app);
	}
}
