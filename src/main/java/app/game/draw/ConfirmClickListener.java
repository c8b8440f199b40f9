/*
 * Handles a dialog button and ignores the which argument, so every button it is attached to runs
 * the same steps. The dialog is dismissed first; then the player state is reset with false, and
 * finally the stored app is passed to the rating call.
 */
package app.game.draw;

import android.content.DialogInterface;

import app.ui.AppHelper;
import brabelio.runsfast.MyApp;

/** Dismisses the dialog, resets the player state and calls {@link AppHelper#rateApp}. */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final MyApp app;

    public ConfirmClickListener(MyApp app) {
        this.app = app;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MyApp app = this.app;
        dialog.dismiss();
        PlayerInfo.resetPlayerState(false);
        AppHelper.rateApp(app);
    }
}
