/*
 * Adds nothing to its parent; the activity constructor leaves popupMenu null, so only the reward
 * path applies.
 */
package app.ui;

import android.app.Activity;

/** Reward of a rewarded interstitial: the same bonus as a rewarded ad's. */
public class InterstitialRewardListener extends RewardedRewardListener {
	public InterstitialRewardListener(Activity activity) {
		super(activity);
	}
}
