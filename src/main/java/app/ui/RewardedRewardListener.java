/*
 * One class serves two roles, chosen by the constructor. Built with a PopupMenu it handles item
 * clicks; built with an Activity it receives ad rewards; the field it does not use stays null. A
 * menu click picks cards for the current player by the item's order, re-sorts the hand and plays
 * effect 15. A reward stores its amount in AppHelper.adDeadline and posts AppHelper.pendingTask to
 * the UI handler.
 */
package app.ui;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import app.game.draw.PlayerInfo;
import brabelio.runsfast.MyApp;

/** Picks the combination chosen in a pick sub-menu, or takes the reward of a rewarded ad. */
public class RewardedRewardListener implements PopupMenu.OnMenuItemClickListener, OnUserEarnedRewardListener {
	public final PopupMenu popupMenu;
	public final Activity activity;

	public RewardedRewardListener(PopupMenu popupMenu) {
		this.popupMenu = popupMenu;
		this.activity = null;
	}

	public RewardedRewardListener(Activity activity) {
		this.popupMenu = null;
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The item's order is the pick code that addPickItems gave it.
		MyApp.PickPlayerCards(PlayerInfo.currentPlayer, item.getOrder());
		MyApp.SortPlayerCards(PlayerInfo.currentPlayer);
		MyApp.playSfx(15);
		return true;
	}

	@Override
	public void onUserEarnedReward(RewardItem rewardItem) {
		AppHelper.adDeadline = rewardItem.getAmount();
		AppHelper.uiHandler.post(AppHelper.pendingTask);
	}
}
