/*
 * Stateless handler shared through INSTANCE. It closes the dialog whichever button index it
 * receives.
 */
package app.game.draw;

import android.content.DialogInterface;

/** Only dismisses the dialog. */
public final class DismissListener implements DialogInterface.OnClickListener {

    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
