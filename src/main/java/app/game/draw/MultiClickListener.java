/*
 * Serves three option checkboxes and one dialog close button with a single listener class. The
 * mode decides how the stored target is cast and which static flag or action applies.
 */
package app.game.draw;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import app.ui.AppHelper;
import brabelio.runsfast.MyApp;

import java.util.Locale;

/** Dismisses dialogs and toggles simple boolean game options. */
public final class MultiClickListener implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public MultiClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                CheckBox checkBox = (CheckBox) target;
                // Unchecking auto-pick while it was on first releases the current player's held
                // cards through HoldAllCards with false. Checking the box, or clicking while the
                // flag was already off, only stores the flag.
                if (PlayerInfo.autoPicking && !checkBox.isChecked()) {
                    MyApp.HoldAllCards(PlayerInfo.currentPlayer, false);
                }
                PlayerInfo.autoPicking = checkBox.isChecked();
                break;
            }
            case 1: {
                PlayerInfo.naggingBots = ((CheckBox) target).isChecked();
                break;
            }
            case 2: {
                AppHelper.speechOn = ((CheckBox) target).isChecked();
                break;
            }
            // Any mode outside 0..2 expects a Dialog target and closes it. A target of the wrong
            // type throws ClassCastException here or in the cases above.
            default: {
                Locale usLocale = AppHelper.US_LOCALE;
                ((Dialog) target).dismiss();
                break;
            }
        }
    }
}
