package app.game.draw;

import android.view.View;

import app.ui.AppHelper;

/** Sets the long-press flag when the board is long-clicked. */
public final class LongPressListener implements View.OnLongClickListener {

    public static final LongPressListener INSTANCE = new LongPressListener();

    /**
     * BoardTouchListener clears this flag after its next down or up event. Returning true consumes
     * the long click.
     */
    @Override
    public final boolean onLongClick(View view) {
        AppHelper.speechEnabled = true;
        return true;
    }
}
