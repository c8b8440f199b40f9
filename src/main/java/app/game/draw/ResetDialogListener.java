/*
 * Handles a dialog button and ignores which button fired. After dismissing the dialog, it resets
 * the player state with false, saves settings to AppHelper.prefs, and plays sound 5. The reset
 * runs before the save, so the stored settings include it.
 */
package app.game.draw;

import android.content.DialogInterface;

import app.ui.AppHelper;
import brabelio.runsfast.MyApp;

/** Dismisses the dialog, resets the player state and saves the settings. */
public final class ResetDialogListener implements DialogInterface.OnClickListener {

    public final MyApp app;

    public ResetDialogListener(MyApp app) {
        this.app = app;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MyApp app = this.app;
        dialog.dismiss();
        PlayerInfo.resetPlayerState(false);
        PlayerInfo.saveSettings(app, AppHelper.prefs);
        MyApp.playSfx(5);
    }
}
