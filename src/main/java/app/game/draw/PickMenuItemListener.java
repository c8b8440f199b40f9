/*
 * Handles the pick popup menu, which chooses cards by combination kind. The menu is dismissed
 * first. A single-combination item picks entry 0 of its kind for the current player, then sorts
 * that player's cards and plays sound 15. A multi-part item instead asks the app to build a
 * follow-up list with addPickItems and returns at once, skipping the sort and the sound. An item
 * id that matches no branch still reaches the sort and the sound.
 */
package app.game.draw;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import brabelio.runsfast.MyApp;
import brabelio.runsfast.R;

import java.util.Objects;

/** Handles the pick menu: picks a single combination or opens a sub-menu for multi-part ones. */
public final class PickMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final MyApp app;
    public final PopupMenu popupMenu;
    public final int chainSlot;
    public final int pairsSlot;
    public final int trioSlot;
    public final int boatSlot;
    public final int bombSlot;

    /**
     * The slot values are only forwarded to addPickItems for the matching sub-menu.
     */
    public PickMenuItemListener(MyApp app, PopupMenu popupMenu, int chainSlot, int pairsSlot,
            int trioSlot, int boatSlot, int bombSlot) {
        this.app = app;
        this.popupMenu = popupMenu;
        this.chainSlot = chainSlot;
        this.pairsSlot = pairsSlot;
        this.trioSlot = trioSlot;
        this.boatSlot = boatSlot;
        this.bombSlot = bombSlot;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        MyApp app = this.app;
        PopupMenu popupMenu = this.popupMenu;
        int chainSlot = this.chainSlot;
        int pairsSlot = this.pairsSlot;
        int trioSlot = this.trioSlot;
        int boatSlot = this.boatSlot;
        int bombSlot = this.bombSlot;
        // Throws NullPointerException before the menu is touched if the listener was built without
        // an app.
        Objects.requireNonNull(app);
        popupMenu.dismiss();
        int itemId = item.getItemId();
        // Single entries pick entry 0 of kinds 0, 2, 4, 6 or 9. The multi-part entries use kinds
        // 1, 3, 5, 7 and 8 in addPickItems, with their trailing numbers forwarded unchanged.
        if (itemId == R.id.menu_solo) {
            MyApp.PickPlayerCards(PlayerInfo.currentPlayer, MyApp.GetPickItem(0, 0));
        } else if (itemId == R.id.menu_chain) {
            // Each multi-part call passes a name list, a leading icon, the slot value stored at
            // construction, the kind and a literal trailing number. Chain, for example, passes
            // kind 1 and 5.
            app.addPickItems(app.chainNames, R.drawable.ic_pick_chain1, chainSlot, 1, 5);
            return true;
        } else if (itemId == R.id.menu_pair) {
            MyApp.PickPlayerCards(PlayerInfo.currentPlayer, MyApp.GetPickItem(2, 0));
        } else if (itemId == R.id.menu_pairs) {
            app.addPickItems(app.pairNames, R.drawable.ic_pick_pair1, pairsSlot, 3, 2);
            return true;
        } else if (itemId == R.id.menu_trio) {
            MyApp.PickPlayerCards(PlayerInfo.currentPlayer, MyApp.GetPickItem(4, 0));
        } else if (itemId == R.id.menu_trios) {
            app.addPickItems(app.trioNames, R.drawable.ic_pick_trio1, trioSlot, 5, 2);
            return true;
        } else if (itemId == R.id.menu_boat) {
            MyApp.PickPlayerCards(PlayerInfo.currentPlayer, MyApp.GetPickItem(6, 0));
        } else if (itemId == R.id.menu_boats) {
            app.addPickItems(app.boatNames, R.drawable.ic_pick_boat1, boatSlot, 7, 2);
            return true;
        } else if (itemId == R.id.menu_bomb) {
            // Bomb has no single entry here, so it always opens a follow-up list. Nuke is the
            // reverse and is only ever picked directly.
            app.addPickItems(app.bombNames, R.drawable.ic_pick_bomb1, bombSlot, 8, 4);
            return true;
        } else if (itemId == R.id.menu_nuke) {
            MyApp.PickPlayerCards(PlayerInfo.currentPlayer, MyApp.GetPickItem(9, 0));
        }
        // Reached only after a direct pick or an unmatched id. The player's cards are re-sorted
        // before the sound plays.
        MyApp.SortPlayerCards(PlayerInfo.currentPlayer);
        MyApp.playSfx(15);
        return true;
    }
}
