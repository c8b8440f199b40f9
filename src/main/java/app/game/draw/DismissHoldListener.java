package app.game.draw;

import android.content.DialogInterface;

import brabelio.runsfast.MyApp;

/** Dismisses the dialog; when autoPlaying was just switched on, releases all held cards of the current player. */
public final class DismissHoldListener implements DialogInterface.OnClickListener {

    public static final DismissHoldListener INSTANCE = new DismissHoldListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // This runs only while autoPlaying is on and finished is still off. Copying it into finished
        // afterwards makes it fire once per switch-on.
        if (!PlayerInfo.finished && PlayerInfo.autoPlaying) {
            MyApp.HoldAllCards(PlayerInfo.currentPlayer, false);
            if (PlayerInfo.winnerIndex == PlayerInfo.currentPlayer) {
                PlayerInfo.resetPlayerState(false);
            }
        }
        PlayerInfo.finished = PlayerInfo.autoPlaying;
    }
}
