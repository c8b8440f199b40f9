/*
 * Acts only while AppHelper.adDeadline is positive. It sets the deadline to 10, adds that 10 to
 * the score slot chosen by getFaceIndex for the current player, saves the settings, and plays
 * sound 14.
 */
package app.game.draw;

import app.ui.AppHelper;
import brabelio.runsfast.MyApp;

import java.util.Objects;

/** Adds a bonus to the current player's score and saves the settings. */
public final class ResetBonusRunnable implements Runnable {

    public final MyApp app;

    public ResetBonusRunnable(MyApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        MyApp app = this.app;
        Objects.requireNonNull(app);
        if (AppHelper.adDeadline > 0) {
            AppHelper.adDeadline = 10L;
            PlayerInfo.scores[PlayerInfo.getFaceIndex(PlayerInfo.currentPlayer)] += (int) AppHelper.adDeadline;
            PlayerInfo.saveSettings(app, AppHelper.prefs);
            MyApp.playSfx(14);
        }
    }
}
