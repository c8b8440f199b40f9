/*
 * Copies the bound checkbox's checked state into the static AppHelper.soundOn flag on each click,
 * reading the stored box rather than the clicked view.
 */
package app.game.draw;

import android.view.View;
import android.widget.CheckBox;

import app.ui.AppHelper;

/** Stores the checkbox state in {@link AppHelper#soundOn}. */
public final class CheckBoxListener implements View.OnClickListener {

    public final CheckBox checkBox;

    public CheckBoxListener(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        AppHelper.soundOn = checkBox.isChecked();
    }
}
