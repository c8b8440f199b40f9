/*
 * Runs once the AlertDialog is displayed, when its buttons exist, and replaces the negative
 * button's layout parameters. It is stateless and shared through INSTANCE.
 */
package app.game.draw;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/** Adds a right margin to the dialog's negative button when it is shown. */
public final class DialogShowListener implements DialogInterface.OnShowListener {

    public static final DialogShowListener INSTANCE = new DialogShowListener();

    @Override
    public final void onShow(DialogInterface dialog) {
        // -2 is DialogInterface.BUTTON_NEGATIVE. The cast requires an androidx AlertDialog.
        Button negativeButton = ((AlertDialog) dialog).getButton(-2);
        // -2 is WRAP_CONTENT for width and height. The new params replace whatever layout the
        // button had, keeping only a 40 px right margin.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(-2, -2);
        layoutParams.setMargins(0, 0, 40, 0);
        negativeButton.setLayoutParams(layoutParams);
    }
}
