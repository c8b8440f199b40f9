/*
 * Load callback for the single rewarded ad. It attaches a kind-2 SlotCallback, whose dismiss
 * clears holder.rewardedAd and starts a fresh load with a new AdLoadCallback.
 */
package app.ui;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/** Keeps the loaded rewarded ad in the holder; its dismiss loads the next one. */
public class AdLoadCallback extends RewardedAdLoadCallback {
	public final AdHolder holder;

	public AdLoadCallback(AdHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onAdLoaded(RewardedAd ad) {
		ad.setFullScreenContentCallback(holder.new SlotCallback(2, 0));
		holder.rewardedAd = ad;
	}
}
