package app.ui;

import android.app.Activity;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/** Reward of a rewarded interstitial: posts the bonus task. */
public class InterstitialRewardListener implements OnUserEarnedRewardListener {
	public final Activity activity;

	public InterstitialRewardListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onUserEarnedReward(RewardItem rewardItem) {
		AppHelper.adDeadline = rewardItem.getAmount();
		AppHelper.uiHandler.post(AppHelper.pendingTask);
	}
}
