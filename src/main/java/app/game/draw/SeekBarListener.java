/*
 * Writes every progress change into the current player's flag word through AppHelper.setBits with
 * 1984 and 6, whether the user or code moved the bar. Starting and stopping tracking do nothing.
 */
package app.game.draw;

import android.widget.SeekBar;

import app.ui.AppHelper;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        PlayerInfo.playerFlags[PlayerInfo.currentPlayer] = AppHelper.setBits(PlayerInfo.playerFlags[PlayerInfo.currentPlayer], 1984, progress, 6);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
