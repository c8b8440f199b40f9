/*
 * Handles a button in one dialog by building and showing a second alert that asks the user to
 * confirm exit. The message joins two string resources with a blank line between them, and the
 * icon comes from the theme's alertDialogIcon attribute. The neutral button does nothing; the
 * positive button hands the stored AdHolder to ConfirmYesListener.
 */
package app.game.draw;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.ui.AdHolder;
import app.ui.AppHelper;
import app.ui.ConfirmYesListener;
import app.ui.NoOpListener;
import brabelio.runsfast.MyApp;
import brabelio.runsfast.R;

/** Shows the exit confirmation dialog. */
public final class ExitDialogListener implements DialogInterface.OnClickListener {

    public final MyApp app;
    public final AdHolder parent;

    public ExitDialogListener(MyApp app, AdHolder parent) {
        this.app = app;
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MyApp app = this.app;
        AdHolder parent = this.parent;
        String message = AppHelper.resources.getString(R.string.like_this) + "\n\n"
                + AppHelper.resources.getString(R.string.want_exit);
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        TypedValue typedValue = new TypedValue();
        // Resolving through the builder's context uses the dialog's theme. Passing true follows
        // attribute references, so resourceId holds a drawable resource.
        builder.getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        builder.setIcon(typedValue.resourceId);
        builder.setTitle(R.string.dialog_alert);
        builder.setMessage(message);
        // Neutral button that does nothing.
        builder.setNeutralButton(R.string.button_nope, NoOpListener.INSTANCE);
        builder.setPositiveButton(R.string.button_yes, new ConfirmYesListener(parent));
        AlertDialog dialog2 = builder.create();
        // Buttons exist only after show(), so they are styled afterwards. -3 is BUTTON_NEUTRAL and
        // -1 is BUTTON_POSITIVE.
        dialog2.show();
        Button neutralButton = dialog2.getButton(-3);
        // The background and text values are packed ARGB color ints. Both buttons share the same
        // text color.
        neutralButton.setBackgroundColor(-16711681);
        neutralButton.setTextColor(-16776961);
        Button positiveButton = dialog2.getButton(-1);
        positiveButton.setBackgroundColor(-256);
        positiveButton.setTextColor(-16776961);
    }
}
