package app.game.draw;

import android.view.View;
import android.widget.CheckBox;

/** Updates a boolean player flag backed by a checkbox widget. */
public final class CheckBoxFlagListener implements View.OnClickListener {

    public final CheckBox checkBox;

    public CheckBoxFlagListener(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        // This reads the stored checkbox. The clicked view argument is ignored.
        PlayerInfo.fastDealing = checkBox.isChecked();
    }
}
