/*
 * Holds two unrelated static helpers. The method of wraps a string in a new StringBuilder for
 * appending, and holdMenuListener serves the hold popup, one instance shared by every such menu.
 */
package util;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.game.draw.PlayerInfo;
import brabelio.runsfast.MyApp;
import brabelio.runsfast.R;

/** Text building for messages, and the listener of the hold menu. */
public final class HtmlBuilder {

    public static StringBuilder of(String s) {
        return new StringBuilder(s);
    }

    /** menu_hold: holds or releases all cards of the current player, then sorts the hand. */
    public static final PopupMenu.OnMenuItemClickListener holdMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            // Any other item id skips both branches but still re-sorts the hand and plays effect
            // 15; returning true marks the click as consumed.
            if (itemId == R.id.menu_hold_all) {
                MyApp.HoldAllCards(PlayerInfo.currentPlayer, true);
            } else if (itemId == R.id.menu_hold_none) {
                MyApp.HoldAllCards(PlayerInfo.currentPlayer, false);
            }
            MyApp.SortPlayerCards(PlayerInfo.currentPlayer);
            MyApp.playSfx(15);
            return true;
        }
    };
}
