/*
 * Serves two option checkboxes with one listener class. On each click, the constructor's mode
 * chooses which static PlayerInfo flag receives the stored box's checked state.
 */
package app.game.draw;

import android.view.View;
import android.widget.CheckBox;

/** Updates boolean player flags backed by checkbox widgets. */
public final class CheckBoxSwitchListener implements View.OnClickListener {

    public final int mode;
    public final CheckBox checkBox;

    public CheckBoxSwitchListener(CheckBox checkBox, int mode) {
        this.mode = mode;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 sets autoPassing. Every other mode value, not only 1, sets promptNotes.
        switch (mode) {
            case 0: {
                PlayerInfo.autoPassing = checkBox.isChecked();
                break;
            }
            default: {
                PlayerInfo.promptNotes = checkBox.isChecked();
                break;
            }
        }
    }
}
