/*
 * Turns a click in the sort popup into a change of the current player's sort settings, then
 * re-sorts that hand and plays sound effect 15; the one shared INSTANCE serves every sort menu.
 */
package app.game.draw;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import brabelio.runsfast.MyApp;
import brabelio.runsfast.R;

/** Handles the sort menu: items 0 to 3 set the sort order, the flip item reverses it; then the hand is sorted. */
public final class SortMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public static final SortMenuItemListener INSTANCE = new SortMenuItemListener();

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int p = PlayerInfo.currentPlayer;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_sort_rank) {
            MyApp.SetSortIndex(p, 0);
        } else if (itemId == R.id.menu_sort_suit) {
            MyApp.SetSortIndex(p, 1);
        } else if (itemId == R.id.menu_sort_count) {
            MyApp.SetSortIndex(p, 2);
        } else if (itemId == R.id.menu_sort_deal) {
            MyApp.SetSortIndex(p, 3);
        } else if (itemId == R.id.menu_sort_flip) {
            // XOR with 4 toggles one bit of the sort mode, so a second flip undoes the first.
            MyApp.SetSortMode(p, MyApp.GetSortMode(p) ^ 4);
        }
        MyApp.SortPlayerCards(p);
        MyApp.playSfx(15);
        return true;
    }
}
