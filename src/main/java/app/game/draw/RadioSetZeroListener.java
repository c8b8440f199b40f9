/*
 * Companion to the value-1 radio listener with the same setBits arguments 4 and 2, but it writes
 * value 0. When its button is checked, the player's flag word at index changes; the info refresh
 * and sound 4 follow.
 */
package app.game.draw;

import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import app.ui.AppHelper;
import brabelio.runsfast.MyApp;

/** Sets the player's flag bits to 0 when checked and refreshes the player info. */
public final class RadioSetZeroListener implements View.OnClickListener {

    public final RadioButton radioButton;
    public final int index;
    public final AlertDialog dialog;

    public RadioSetZeroListener(RadioButton radioButton, int index, AlertDialog dialog) {
        this.radioButton = radioButton;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        RadioButton radioButton = this.radioButton;
        int index = this.index;
        AlertDialog dialog = this.dialog;
        // Only a checked button writes the flag. The dialog is refreshed and the sound plays on
        // every click.
        if (radioButton.isChecked()) {
            PlayerInfo.playerFlags[index] = AppHelper.setBits(PlayerInfo.playerFlags[index], 4, 0, 2);
        }
        PlayerInfo.showPlayerInfo(dialog, index);
        MyApp.playSfx(4);
    }
}
