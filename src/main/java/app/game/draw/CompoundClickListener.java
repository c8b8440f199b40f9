/*
 * Serves two option widgets, chosen by mode. Mode 0 casts the stored view to a CheckBox and sets
 * the music flag; any other mode casts it to a SwitchMaterial and sets the auto-play flag.
 */
package app.game.draw;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.ui.AppHelper;
import brabelio.runsfast.MyApp;

import com.google.android.material.switchmaterial.SwitchMaterial;

/** Updates boolean options backed by checkbox or switch widgets. */
public final class CompoundClickListener implements View.OnClickListener {

    public final int mode;
    /**
     * The view is kept as Object and cast only on click, so a widget paired with the wrong mode
     * throws ClassCastException at that point.
     */
    public final Object view;

    public CompoundClickListener(CompoundButton view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                AppHelper.musicOn = ((CheckBox) this.view).isChecked();
                break;
            }
            default: {
                PlayerInfo.autoPlaying = ((SwitchMaterial) this.view).isChecked();
                // Only the auto-play switch sends a change notice.
                MyApp.playSfx(10);
                break;
            }
        }
    }
}
