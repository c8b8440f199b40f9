/*
 * Keeps the app's full-screen ads: one interstitial and one rewarded interstitial per slot, plus a
 * single rewarded ad, each reloaded as soon as it is dismissed. Loads are asynchronous, so the
 * load callbacks fill the arrays only when an ad arrives, and a slot stays null until then. Each
 * loaded ad gets a SlotCallback carrying its kind (0 interstitial, 1 rewarded interstitial, 2
 * rewarded) and its slot. On dismiss that callback clears the slot and starts the next load with
 * the same unit id and request.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Resources;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

/** Holds the ads of the activity: one slot of each full-screen kind per entry of slots. */
public class AdHolder {
	public final Activity activity;
	public final Resources resources;
	public final int[] slots;
	public AdView bannerAd;
	public InterstitialAd[] interstitials;
	public RewardedInterstitialAd[] rewardedInterstitials;
	public RewardedAd rewardedAd;
	public final String adUnitId;
	public final AdRequest adRequest;

	public AdHolder(Activity activity, Resources resources, int[] slots) {
		this.activity = activity;
		this.resources = resources;
		this.slots = slots;
		// Both arrays are sized from slots, one entry for each slot index i that the load methods
		// take.
		interstitials = new InterstitialAd[slots.length];
		rewardedInterstitials = new RewardedInterstitialAd[slots.length];
		adUnitId = "rewarded";
		adRequest = new AdRequest.Builder().build();
	}

	public void loadInterstitial(Activity activity, final int i) {
		InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				// The callback is attached before the ad is stored, so any ad taken from the array
				// already knows its kind and slot.
				ad.setFullScreenContentCallback(new SlotCallback(0, i));
				interstitials[i] = ad;
			}
		});
	}

	public void loadRewardedInterstitial(Activity activity, final int i) {
		RewardedInterstitialAd.load(activity, adUnitId, adRequest, new RewardedInterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(RewardedInterstitialAd ad) {
				ad.setFullScreenContentCallback(new SlotCallback(1, i));
				rewardedInterstitials[i] = ad;
			}
		});
	}

	/** A shown ad is spent: its dismiss ends the ad and loads slot i of its kind again. */
	public final class SlotCallback extends FullScreenContentCallback {
		public final int kind;
		public final int slot;

		public SlotCallback(int kind, int slot) {
			this.kind = kind;
			this.slot = slot;
		}

		@Override
		public void onAdDismissedFullScreenContent() {
			// Any dismiss clears the ready flag, whichever kind of ad ended.
			AppHelper.adReady = false;
			if (kind == 0) {
				interstitials[slot] = null;
				loadInterstitial(activity, slot);
			} else if (kind == 1) {
				rewardedInterstitials[slot] = null;
				loadRewardedInterstitial(activity, slot);
			} else {
				rewardedAd = null;
				RewardedAd.load(activity, adUnitId, adRequest, new AdLoadCallback(AdHolder.this));
			}
		}
	}
}
