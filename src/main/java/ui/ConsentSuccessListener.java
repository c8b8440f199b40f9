/*
 * Runs when the consent task succeeds. It initializes MobileAds with the app, then starts a
 * rewarded interstitial load and an interstitial load for every slot index of app.adHolder, and
 * finally one rewarded-ad load. Each load fills its holder field only when its callback fires.
 */
package ui;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.tasks.OnSuccessListener;

import app.ui.AdHolder;
import app.ui.AdLoadCallback;
import brabelio.runsfast.MyApp;

/** Once consent is given, starts the ads and loads every slot of the app's holder. */
public class ConsentSuccessListener implements OnSuccessListener<Void> {
	public final MyApp app;

	public ConsentSuccessListener(MyApp app) {
		this.app = app;
	}

	@Override
	public void onSuccess(Void result) {
		AdHolder holder = app.adHolder;
		MobileAds.initialize(app);
		for (int i = 0; i < holder.slots.length; i++) {
			holder.loadRewardedInterstitial(app, i);
			holder.loadInterstitial(app, i);
		}
		RewardedAd.load(app, holder.adUnitId, holder.adRequest, new AdLoadCallback(holder));
	}
}
